/*
 * Screen listing the recently played songs read from the local database, with a bottom bar that
 * plays, pauses and skips through MusicplayManager, and a popup showing the play queue and play
 * mode. onCreate looks up the views first, then attaches listeners, then loads data, because the
 * later steps use the fields the lookup fills. The recent list and the popup list share one
 * ArrayList, and the manager is handed that list before a song is started from a tap. Song changes
 * come back from MyApplication.service through a listener that rewrites the bottom bar. Typing in
 * the search box swaps the recent list for database results until the manage button swaps it back.
 */
package com.fenterio.baoerji.music;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenterio.baoerji.MyApplication;
import com.fenterio.baoerji.R;
import com.fenterio.baoerji.adapter.QueryshowAdapter;
import com.fenterio.baoerji.adapter.SPmusicAdapter;
import com.fenterio.baoerji.db.BJsqlDBmanager;
import com.fenterio.baoerji.utils.AcManager;
import com.fenterio.baoerji.utils.PreferenceHelper;
import com.fenterio.baoerji.utils.Total;
import com.fenterio.baoerji.utils.ViewInject;
import com.fenterio.baoerji.utils.music.Audio;
import com.fenterio.baoerji.utils.music.MplayState;
import com.fenterio.baoerji.utils.music.MusicService;
import com.fenterio.baoerji.utils.music.MusicplayManager;

import java.util.ArrayList;

/**
 * One click handler serves the bar buttons, the search and manage buttons and the popup's mode
 * image; one item handler serves all three lists. Both tell the source apart by view id.
 */
public class MusicplastActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private String TAG = "MusicplastActivity";
    //播放和暂停
    private ImageView spstsp;
    //下一首
    private ImageView spnext;
    //播放列表
    private ImageView splist;
    private RelativeLayout review;
    private ListView lvsplast, lvlastsearch;
    private SPmusicAdapter lstadapter;

    //播放模式  单曲，列表，随机，
    private ImageView spmodel;
    //当前播放列表的总数
    private TextView tvspnum;
    //装载播放列表，用于当前播放的popupwindow
    private PopupWindow popspnow;

    private SPmusicAdapter spadapter;

    private ImageView back, home;//返回，首页
    private RelativeLayout spcot;
    //搜索
    private EditText search;
    private ImageView ico_search;
    private TextView mang;
    private LinearLayout ll_search;
    private TextView splnow;
    /**
     * Filled once in initOper; both delete callbacks shrink this same object, and every
     * getInstance call here is given it.
     */
    private ArrayList<Audio> list;
    /**
     * Only ever assigned from preferences, never from taps on this screen.
     */
    private int indexnow;

    /**
     * Null until the popup first opens; from then on it is the same object as list.
     */
    private ArrayList<Audio> pmlist;
    private TextView spsname, spsartist;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_musicplast);
        findViews();
        initViews();
        initOper();
        Total.uploadPageshow("3","1","","","","");
    }

    private void findViews() {
        ll_search = (LinearLayout) findViewById(R.id.ll_search);
        spcot = (RelativeLayout) findViewById(R.id.re_playbtm);
        splnow = (TextView) findViewById(R.id.splnow);
        mang = (TextView) findViewById(R.id.btn_mugl);
        spsname = (TextView) findViewById(R.id.tv_sname);
        spsartist = (TextView) findViewById(R.id.tv_sartist);

        //搜索
        search = (EditText) findViewById(R.id.et_search);
        ico_search = (ImageView) findViewById(R.id.mu_search);

        //返回，首页
        back = (ImageView) findViewById(R.id.iv_back);
        home = (ImageView) findViewById(R.id.iv_home);

        //底部播放按钮，控制
        spstsp = (ImageView) findViewById(R.id.iv_spstsp);
        spnext = (ImageView) findViewById(R.id.iv_spnext);
        splist = (ImageView) findViewById(R.id.iv_splist);
        //最近播放列表
        lvsplast = (ListView) findViewById(R.id.lv_splast);
        lvlastsearch = (ListView) findViewById(R.id.lv_splastsearch);
    }

    private void initViews() {
        //音乐操作监听
        ico_search.setOnClickListener(this);
        mang.setOnClickListener(this);
        back.setOnClickListener(this);//返回
        home.setOnClickListener(this);//首页
        spstsp.setOnClickListener(this);
        spnext.setOnClickListener(this);
        splist.setOnClickListener(this);
        lvsplast.setOnItemClickListener(this);
        lvlastsearch.setOnItemClickListener(this);


    }

    private void initOper() {
        //搜索监听
        search.addTextChangedListener(new TextChangeListener());
        //播放列表适配器
        list = BJsqlDBmanager.getIntance(getBaseContext()).queryAll(getBaseContext());
        // The recent list shows the database rows directly, so removing from list removes the row
        // on the next notify.
        lstadapter = new SPmusicAdapter(this, list);
        lvsplast.setAdapter(lstadapter);
        // With 12 songs this shows "共12首"; both delete callbacks rewrite it after a removal.
        splnow.setText("共" + list.size() + "首");
        //播放列表中删除
        lstadapter.setIndexCurrentClickListener(new SPmusicAdapter.IndexCurrentClickListener() {
            @Override
            public void indexcurrent(int positon) {
                // Unlike the popup delete, this one leaves the manager as it was.
                list.remove(positon);
                lstadapter.notifyDataSetChanged();
                splnow.setText("共" + list.size() + "首");
            }
        });


        MusicplayManager playManager;
        /**
         * 判断播放器，默认播放状态显示
         */
        if (!MusicplayManager.checkUI()) {
            Log.e(TAG,"========init=====");
            playManager = MusicplayManager.getInstance(list);
            playManager.init(list);
        }
        // Defaults to 0. The play button reads the saved index again, so songs chosen later on
        // this screen count.
        indexnow = PreferenceHelper.readInt(getBaseContext(), "config", "SPCNOWINDEX", 0);
        // The placeholders "歌名" and "歌手" show until a song has been saved.
        String songname = PreferenceHelper.readString(getBaseContext(), "config", "SPCNOWMNAME", "歌名");
        String songauthor = PreferenceHelper.readString(getBaseContext(), "config", "SPCNOWMAUTHOR", "歌手");
        if (MusicplayManager.checkUI()) {
            spstsp.setImageResource(R.mipmap.bjpause);
        }
        spsname.setText(songname);
        spsartist.setText(songauthor);
        // Until the service reports a song change, the bar keeps the saved name and artist read
        // above.
        MyApplication.service.setbackobjectListener(new MusicService.backobjectListener() {
            @Override
            public void backaudio(Audio audioBean) {
              spCgUI(audioBean);
            }
        });
    }

    //切换歌曲时，底部播放栏UI改变
    private void spCgUI(Audio audioBean) {
        spsname.setText(audioBean.getTitle());
        // A missing artist clears the text rather than passing null to the view.
        if(audioBean.getArtist()==null){
            spsartist.setText("");
        }else{
            spsartist.setText(audioBean.getArtist());
        }
        Log.e(TAG,"========="+audioBean.getAlbum()+"==="+audioBean.getArtistKey()+"="+audioBean.getComposer()+"="+audioBean.getMimeType()+"="+audioBean.getDisplayName()+"=="+audioBean.getAlbumKey()+"==="+audioBean.getTitleKey()+"==");

    }

    //点击事件

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //返回
            case R.id.iv_back:
                finish();
                break;
            //首页
            case R.id.iv_home:
                // The screen adds itself first, so finishall closes it together with the others.
                AcManager.list.add(this);
                AcManager.finishall();
                break;
            case R.id.iv_splist://播放列表
                // A null or empty list gives a toast instead of a popup.
                if (list != null && !list.isEmpty()) {
                    // A tap while the popup shows closes it. Otherwise a fresh popup is built,
                    // reloading the mode and the list.
                    if (popspnow != null) {
                        if (popspnow.isShowing()) {
                            popspnow.dismiss();
                            return;
                        } else {
                            popSpnowInit();
                        }
                    } else {
                        popSpnowInit();
                    }
                } else {
                    ViewInject.toast(getBaseContext(), "当前无播放列表");
                }
                break;
            //下一首
            case R.id.iv_spnext:
                MusicplayManager playManager1 = MusicplayManager.getInstance(list);
                playManager1.next();
                break;
            case R.id.iv_spstsp:
                //播放暂停
                if (MusicplayManager.checkUI()) {
                    //暂停
                    MusicplayManager playmanager = MusicplayManager.getInstance(list);
                    playmanager.pause();
                    spstsp.setImageResource(R.mipmap.bjplay);
                } else {
                    //开始，在原来上面继续播放
                    indexnow = PreferenceHelper.readInt(getBaseContext(), "config", "SPCNOWINDEX", 0);
                    // A negative saved index starts nothing and leaves the play image.
                    if (indexnow >= 0) {
                        MusicplayManager playmanager = MusicplayManager.getInstance(list);

                        playmanager.start(indexnow);
                        spstsp.setImageResource(R.mipmap.bjpause);
                    }
                }
                break;
            case R.id.mu_search:
                //歌曲搜索
                splnow.setVisibility(View.GONE);
                ico_search.setVisibility(View.GONE);
                ll_search.setVisibility(View.VISIBLE);
                mang.setText("取消");
                break;
            case R.id.btn_mugl://管理
                magerAudiolist();
                break;
            case R.id.spmodel://播放模式：顺序 → 随机 → 单曲循环 → 顺序
                MusicplayManager modelManager = MusicplayManager.getInstance(list);
                // Modes wrap within 0 to 2: a type of 2 becomes (2 + 1) % 3 = 0, and a type of 0
                // becomes 1.
                int model = (modelManager.getType() + 1) % 3;
                modelManager.chType(model);
                // spmodel is assigned only in popSpnowInit, so this case comes only from the
                // popup's image.
                spmodel.setImageResource(model == MplayState.RECICLEONE ? R.mipmap.spone : model == MplayState.RECYLE ? R.mipmap.sporder : R.mipmap.spmess);
                ViewInject.toast(getBaseContext(), model == MplayState.RECICLEONE ? "单曲循环" : model == MplayState.RECYLE ? "顺序播放" : "随机播放");
                break;
            default:
                break;
        }
    }

    //当前播放，popupwindow
    private void popSpnowInit() {
        //透明度
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Dims the activity while the popup is up; the dismiss listener sets it back to fully
        // opaque.
        lp.alpha = 0.7f;
        getWindow().setAttributes(lp);
        //获取popupwindow
        View view = LayoutInflater.from(getBaseContext()).inflate(R.layout.popmulist, null);
        //播放模式
        spmodel = (ImageView) view.findViewById(R.id.spmodel);
        //当前播放列表的总数
        tvspnum = (TextView) view.findViewById(R.id.tvspnum);
        //播放列表
        ListView lvnpnow = (ListView) view.findViewById(R.id.lvspnow);
        //设置点击事件
        spmodel.setOnClickListener(this);
        lvnpnow.setOnItemClickListener(this);
        // Has to come after tvspnum is found, since popOpera writes the count into it.
        popOpera(spmodel, lvnpnow);
        // Fixed height of 650 pixels; the last argument makes the popup focusable.
        popspnow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, 650, true);
        popspnow.setBackgroundDrawable(new BitmapDrawable());

        int[] location = new int[2];
        //获取在整个屏幕内的绝对坐标
        spcot.getLocationOnScreen(location);
        // The popup's top is placed its own height above the bar. With the bar at y = 1700 it
        // opens at y = 1050, so its bottom edge meets the bar.
        popspnow.showAtLocation(spcot, Gravity.NO_GRAVITY, location[0], location[1] - popspnow.getHeight());

        popspnow.setOutsideTouchable(true);
        popspnow.setTouchable(true);
        // Runs however the popup closes, whether by a second list tap or a touch outside.
        popspnow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                //popupwindow消失
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1f;
                getWindow().setAttributes(lp);
            }
        });

    }

    //播放模式
    private void popOpera(ImageView spmodel, ListView lvspnow) {
        /**
         * 播放模式
         */
        MusicplayManager playManager = MusicplayManager.getInstance(list);
        // The manager is re-given list each time the popup opens, before its mode is read.
        playManager.init(list);
        int result = playManager.getType();
        if (result == MplayState.RECICLEONE) {
            // 播发模式 单曲
            spmodel.setImageResource(R.mipmap.spone);
        } else if (result == MplayState.RECYLE) {
            // 播发模式 顺序播放
            spmodel.setImageResource(R.mipmap.sporder);
        } else {
            // 播发模式 随机播放
            spmodel.setImageResource(R.mipmap.spmess);
        }
        /**
         * 播放列表
         */
        pmlist = list;
        // The popup gets its own adapter over the same list, so both adapters are notified after a
        // removal.
        spadapter = new SPmusicAdapter(getBaseContext(), pmlist);
        tvspnum.setText("播放列表（" + pmlist.size() + "）");
        lvspnow.setAdapter(spadapter);
        //populist的删除
        spadapter.setIndexCurrentClickListener(new SPmusicAdapter.IndexCurrentClickListener() {
            @Override
            public void indexcurrent(int positon) {
                // positon comes from the popup adapter. After removing it, the manager is
                // re-initialised so playback uses the shortened list; pmlist is list, so the
                // recent list and its count follow.
                pmlist.remove(positon);
                spadapter.notifyDataSetChanged();
                lstadapter.notifyDataSetChanged();
                splnow.setText("共" + list.size() + "首");
                tvspnum.setText("播放列表（" + pmlist.size() + "）");
                MusicplayManager playManager = MusicplayManager.getInstance();
                playManager.init(pmlist);
            }
        });
    }

    //播放列表
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

        // Shared by the recent list, the search results and the popup list. A search result is
        // first turned into its position in list (none once removed from it); position i is then
        // started on the manager, given list first.
        if (adapterView.getId() == R.id.lv_splastsearch) i = list.indexOf(adapterView.getItemAtPosition(i));
        // A search hit no longer in list gives -1 here and is ignored.
        if (i < 0) return;
        MusicplayManager playManager = MusicplayManager.getInstance(list);
        // The manager is given list before start, so position i refers to the list shown on this
        // screen.
        playManager.init(list);
        playManager.start(i);
        // The button shows pause once any list item starts playing.
        spstsp.setImageResource(R.mipmap.bjpause);

    }

    //音乐列表管理
    private void magerAudiolist() {
        // The button text acts as the state. "清空" switches to "取消" and hides the count and search
        // icon. Any other text, such as "取消" after a search, restores the normal bar and the
        // recent list.
        if ("清空".equals(mang.getText().toString())) {
            ico_search.setVisibility(View.GONE);
            splnow.setVisibility(View.GONE);
            mang.setText("取消");
        } else {
            splnow.setVisibility(View.VISIBLE);
            ll_search.setVisibility(View.GONE);
            ico_search.setVisibility(View.VISIBLE);
            mang.setText("清空");
            contorlvUI(false);
        }
    }

    //搜索歌曲的列表，和播放列表显示
    private void contorlvUI(boolean isSearch) {
        // The two lists are never visible together; true shows search results, false shows recent
        // songs.
        if (isSearch) {
            lvlastsearch.setVisibility(View.VISIBLE);
            lvsplast.setVisibility(View.GONE);

        } else {
            lvlastsearch.setVisibility(View.GONE);
            lvsplast.setVisibility(View.VISIBLE);
        }
    }

    //搜索的监听
    class TextChangeListener implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            //搜索监听
            BJsqlDBmanager audioDB = BJsqlDBmanager.getIntance(getApplicationContext());
            // Each change queries the database with the whole current text and builds a new
            // adapter for the result.
            ArrayList<Audio> alist = audioDB.queryfrDB(getApplicationContext(), s.toString());
            QueryshowAdapter queryshowAdapter = new QueryshowAdapter(getBaseContext(), alist);
            lvlastsearch.setAdapter(queryshowAdapter);
            // Any change, even clearing the box, keeps the search list showing; only the manage
            // button brings back the recent list.
            contorlvUI(true);
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts the timing for this visit; onPause reports it.
        Total.startTime();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Sends the time for this visit with the same arguments onCreate passes to uploadPageshow.
        Total.uploadPagetime("3","1","","","","");
    }
}
