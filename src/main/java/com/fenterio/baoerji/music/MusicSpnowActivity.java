/*
 * Runs the now-playing screen for the shared MusicplayManager. It reads the saved current index
 * and builds the title, mode icon, times and seek bar in updateUI, then reruns updateUI whenever
 * the listener set on MyApplication.service reports an audio. Buttons send previous, next,
 * play/pause and mode changes to the manager singleton. A popup lists the queue, lets a row be
 * played or removed, and gives the manager the edited list again. Between reports a Handler tick
 * moves the elapsed text and seek bar on by one second while checkUI() is true, and a drag on the
 * bar is turned into a seconds value that is sent to the manager on release.
 */
package com.fenterio.baoerji.music;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenterio.baoerji.MyApplication;
import com.fenterio.baoerji.R;
import com.fenterio.baoerji.adapter.SPmusicAdapter;
import com.fenterio.baoerji.db.BJsqlDBmanager;
import com.fenterio.baoerji.utils.PreferenceHelper;
import com.fenterio.baoerji.utils.Total;
import com.fenterio.baoerji.utils.ViewInject;
import com.fenterio.baoerji.utils.music.Audio;
import com.fenterio.baoerji.utils.music.MplayState;
import com.fenterio.baoerji.utils.music.MusicService;
import com.fenterio.baoerji.utils.music.MusicplayManager;

import java.util.ArrayList;

/*
 * 播放界面
 * */
public class MusicSpnowActivity extends AppCompatActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, AdapterView.OnItemClickListener {

    private ImageView spforward;
    private ImageView back;
    private ImageView spstsp;
    private ImageView spnext;
    private ImageView splist;
    private TextView title;
    //播放列表
    private ArrayList<Audio> list;
    //播放列表上得模式按钮
    private ImageView spmodel;
    //播放界面左下角得模式
    private ImageView spmodelb;
    //当前播放得歌曲下标
    private int indexnow;
    //值歌曲那个列表
    private SPmusicAdapter spadapter;
    //播放列表歌曲数量
    private TextView tvspnum;
    //popwindow
    private PopupWindow popspnow;
    //seekbar进度
    private SeekBar pbseeksp;
    /**
     * Elapsed time is shown as "m:ss" and the handler parses this same text back each tick, so any
     * other format written here breaks the tick.
     */
    private TextView tvtstart;
    private TextView tvsend;
    //播放进度
    private int pbgress;
    //播放条布局，弹窗依此定位
    private RelativeLayout spcot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_spnow);
        // Views are looked up before listeners are attached and before initOper, because updateUI
        // writes to these fields straight away.
        findViews();
        initViews();
        initOper();
        //添加页面统计1
        Total.uploadPageshow("3", "1", "", "", "", "");
    }

    private void initViews() {
        back.setOnClickListener(this);
        spstsp.setOnClickListener(this);
        spnext.setOnClickListener(this);
        spforward.setOnClickListener(this);
        splist.setOnClickListener(this);
        spmodelb.setOnClickListener(this);
        pbseeksp.setOnSeekBarChangeListener(this);
    }

    private void findViews() {
        title = (TextView) findViewById(R.id.songtitle);
        tvtstart = (TextView) findViewById(R.id.tvtstart);
        tvsend = (TextView) findViewById(R.id.tvtend);
        back = (ImageView) findViewById(R.id.iv_back);
        spstsp = (ImageView) findViewById(R.id.iv_spstsp);
        spforward = (ImageView) findViewById(R.id.iv_spforward);
        spnext = (ImageView) findViewById(R.id.iv_spnext);
        splist = (ImageView) findViewById(R.id.iv_splist);
        spmodelb = (ImageView) findViewById(R.id.spmodel2);
        pbseeksp = (SeekBar) findViewById(R.id.spseekgress);
        spcot = (RelativeLayout) findViewById(R.id.re_playbtm);
    }

    private void initOper() {
        //开始界面是从列表点击进来的，之前服务已经创建，进度条，播放时间，字，暂停按钮已经在播放条里面显示,当前onCreat()主要进行进度条，播放时间，显示歌名，播放暂停图片显示
        //需要当前播放下标
        indexnow = PreferenceHelper.readInt(getBaseContext(),"config","SPCNOWINDEX",0);
        //更新UI
        updateUI(null);
        //播放状态监听
        MyApplication.service.setbackobjectListener(new MusicService.backobjectListener() {
            @Override
            public void backaudio(Audio audio) {
                updateUI(audio);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_splist:
                // The list button toggles the popup: a showing popup is dismissed, otherwise
                // popSpnowInit builds a new one, which replaces any earlier instance in popspnow.
                if (popspnow != null) {
                    if (popspnow.isShowing()) {
                        popspnow.dismiss();
                    } else {
                        popSpnowInit();
                    }
                } else {
                    popSpnowInit();
                }
                break;
            case R.id.iv_spnext:
                //下面方案为提供给界面使用得单例模式
                MusicplayManager manager = MusicplayManager.getInstance(list);
                //下一首
                manager.next();
                break;
            case R.id.iv_spstsp:
                // checkUI() being true is treated as playing, so the press pauses and shows the
                // play icon; otherwise playback starts at indexnow.
                if (MusicplayManager.checkUI()) {
                    manager = MusicplayManager.getInstance(list);
                    //暂停状态
                    manager.pause();
                    spstsp.setImageResource(R.mipmap.bjplay);
                } else {
                    //为了确保所有条目可以播放
                    if (indexnow >= 0) {
                        manager = MusicplayManager.getInstance(list);
                        manager.start(indexnow);
                        spstsp.setImageResource(R.mipmap.bjpause);
                        // Any pending tick is dropped before the new one is posted, so a repeated
                        // start never runs two one-second chains at once.
                        handler.removeMessages(1);
                        handler.sendEmptyMessageDelayed(1, 1000);
                    }
                }
                break;
            case R.id.spmodel:
                //播放列表上得播放模式
                spmodelUI(spmodel);
                break;
            case R.id.spmodel2:
                //播放界面左下角的播放模式
                spmodelUI(spmodelb);
                break;
            case R.id.iv_spforward:
                manager = MusicplayManager.getInstance(list);
                //上一首
                manager.forward();
                break;
        }
    }

    /*播放模式转变*/
    private void spmodelUI(ImageView iv) {
        //播放模式状态监听
        MusicplayManager manager = MusicplayManager.getInstance(list);
        // The mode cycles by adding one to the manager's current type. Once the value passes
        // RECICLEONE it wraps back to RECYLE, and any other value is applied as SPRANDOM. The
        // tapped icon and a toast are updated to match the mode.
        int model = manager.getType();
        model = model + 1;
        if (model > MplayState.RECICLEONE) {
            model = MplayState.RECYLE;
        }
        //更改图片
        if (model == MplayState.RECICLEONE) {
            iv.setImageResource(R.mipmap.spone);
            manager.chType(MplayState.RECICLEONE);
            ViewInject.toast(getBaseContext(), "单曲循环");
        } else if (model == MplayState.RECYLE) {
            iv.setImageResource(R.mipmap.sporder);
            manager.chType(MplayState.RECYLE);
            ViewInject.toast(getBaseContext(), "顺序播放");
        } else {
            iv.setImageResource(R.mipmap.spmess);
            manager.chType(MplayState.SPRANDOM);
            ViewInject.toast(getBaseContext(), "随机播放");
        }
    }

    private void popSpnowInit() {

        // The activity window is dimmed to 0.7 alpha while the popup is open, and the dismiss
        // listener below puts it back to 1.0.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.alpha = 0.7f;
        getWindow().setAttributes(params);
        //获取视图
        View view = LayoutInflater.from(getBaseContext()).inflate(R.layout.popmulist, null);
        spmodel = (ImageView) view.findViewById(R.id.spmodel);
        tvspnum = (TextView) view.findViewById(R.id.tvspnum);
        ListView lvnpnow = (ListView) view.findViewById(R.id.lvspnow);
        spmodel.setOnClickListener(this);
        lvnpnow.setOnItemClickListener(this);
        // popOpera has to run after tvspnum is found, because it writes the song count into that
        // view.
        popOpera(spmodel, lvnpnow);
        // The popup is full width, 650 pixels tall and focusable.
        popspnow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, 650, true);
        popspnow.setBackgroundDrawable(new BitmapDrawable());
        // The y position is the bar's top on screen minus the popup height, so the popup's bottom
        // edge sits on the bar. For example, a bar at y=1500 puts the popup's top at 850.
        int[] location = new int[2];
        spcot.getLocationOnScreen(location);
        //显示在播放条上方
        popspnow.showAtLocation(spcot, Gravity.NO_GRAVITY, location[0], location[1] - popspnow.getHeight());
        popspnow.setOutsideTouchable(true);
        popspnow.setTouchable(true);
        popspnow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams params = getWindow().getAttributes();
                params.alpha = 1.0f;
                getWindow().setAttributes(params);
            }
        });
    }

    private void popOpera(final ImageView spmodel, ListView lvnpnow) {
        //获取播放模式
        MusicplayManager manager = MusicplayManager.getInstance(list);
        //初始化
        manager.init(list);
        int type = manager.getType();
        if (type == MplayState.RECICLEONE) {
            //单曲循环
            spmodel.setImageResource(R.mipmap.spone);
        } else if (type == MplayState.RECYLE) {
            //顺序播放
            spmodel.setImageResource(R.mipmap.sporder);
        } else {
            spmodel.setImageResource(R.mipmap.spmess);
        }
        // The adapter holds the same list object as the activity, so list.remove in the callback
        // below appears in the list once notifyDataSetChanged is called.
        spadapter = new SPmusicAdapter(getBaseContext(), list);

        tvspnum.setText("播放列表（" + list.size() + "）");
        //设置
        lvnpnow.setAdapter(spadapter);
        spadapter.setIndexCurrentClickListener(new SPmusicAdapter.IndexCurrentClickListener() {
            @Override
            public void indexcurrent(int index) {
                // Removing an item shifts later indices. The manager is given the list again so
                // its indices match the adapter, and the current song's index moves with it.
                list.remove(index);
                // For example, with indexnow 5, removing row 2 gives 4, while removing row 7
                // leaves it at 5.
                if (index < indexnow) indexnow--;
                spadapter.notifyDataSetChanged();
                tvspnum.setText("播放列表（" + list.size() + "）");
                //更新Manager得列表
                MusicplayManager manager = MusicplayManager.getInstance();
                manager.init(list);
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MusicplayManager manager = MusicplayManager.getInstance(list);
        // The list is passed again before start(position), so the row position and the manager's
        // index refer to the same entry even after removals.
        manager.init(list);
        //播放当前item
        manager.start(position);
        //更改按钮状态
        spstsp.setImageResource(R.mipmap.bjpause);
    }

    //后台进度
    private double sprogress;
    //后台总进度
    private double sduration;

    /*更新播放界面*/
    private void updateUI(Audio audio) {
        //更新开始暂停按钮
        if (MusicplayManager.checkUI()) {
            // Only the pause icon is set here; when nothing is playing the icon keeps whatever it
            // last showed.
            spstsp.setImageResource(R.mipmap.bjpause);
        }
        //获取playmanager当前得列表
        MusicplayManager manager = MusicplayManager.getInstance();
        // The no-argument getInstance() may return null, which this code checks for. When it does
        // not, the activity adopts the manager's list so that both work on the same entries.
        if (manager != null) {
            list = manager.getList();
        }
        //如果当前列表为null，重新在创建列表
        if (list == null) {
            // With no list from the manager, the full set of entries is loaded from the database
            // instead.
            list = BJsqlDBmanager.getIntance(getBaseContext()).queryAll(getBaseContext());
        }
        // A null audio keeps indexnow, either the saved preference or the last value. Otherwise
        // the index is taken from where the reported audio sits in list.
        indexnow = audio == null ? indexnow : list.indexOf(audio);
        //当前正在播放得
        String titlesong = list.get(indexnow).getTitle();
        //上一首或者下一首得时候，广播音频为null，按照原来得播放
        if (audio == null) {
            audio = list.get(indexnow);
        }
        Log.e("CHECK", "===" + audio.getTitle() + "=====" + titlesong + "=====");
        //更新标题
        title.setText(titlesong);

        /*获取播放模式*/
        manager = MusicplayManager.getInstance(list);
        //获取当前播放模式，更改按钮状态
        int type = manager.getType();
        if (type == MplayState.RECICLEONE) {
            //单曲循环
            spmodelb.setImageResource(R.mipmap.spone);
        } else if (type == MplayState.RECYLE) {
            //顺序播放
            spmodelb.setImageResource(R.mipmap.sporder);
        } else {
            spmodelb.setImageResource(R.mipmap.spmess);
        }
        /*两个时间不同*/
        Log.e("TIME", "==111====" + manager.getduration() + "=========" + manager.getprogress() + "==========");
        // The larger of the manager's and the audio's duration, divided by 1000, becomes
        // sduration. Progress uses the same divisor, so the two stay on one scale, which doittime
        // formats as seconds.
        sduration = Math.max(manager.getduration(), audio.getDuration()) / 1000;
        sprogress = manager.getprogress() / 1000;
        Log.e("TIME", "==222====" + sduration + "=========" + sprogress + "==========");
        //状态改变，显示进度条与时间，否则不显示
        if (sduration != 0) {
            //状态改变，更新状态::::::::::::::::::::::::进度条初始化
            pbgress = (int) (sprogress / sduration * 100);
            //显示播放总时间
            tvsend.setText(doittime(sduration));
            //显示当前时长
            tvtstart.setText(doittime(sprogress));
            //控制跳转
            pbseeksp.setProgress(pbgress);
        }
        if (MusicplayManager.checkUI()) {

            // This tick runs only while playing. The handler below posts the next tick itself and
            // stops once checkUI() is false; a tick already waiting is dropped, so one chain runs.
            handler.removeMessages(1);
            // Scheduling happens only when playing, so a paused screen shows static times until
            // something calls updateUI again.
            handler.sendEmptyMessageDelayed(1,1000);
        }
    }

    //******************时间换算*******************//
    private String doittime(double time) {
        //秒数
        int second = (int) (time % 60);
        //分钟数
        int miniute = (int) (time / 60);
        String s = "";
        if (second < 10) {
            String t = "0" + String.valueOf(second);
            s = miniute + ":" + t;
        } else {
            s = miniute + ":" + second;
        }
        return s;
    }

    //定时更新UI
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The next tick is posted before the views are updated, so the chain keeps going while
            // checkUI() is true and stops at the first tick where it is false.
            switch (msg.what) {
                case 1:
                    //当前进度，由进度条控制
                    if (MusicplayManager.checkUI()) {
                        //一秒后执行
                        handler.sendEmptyMessageDelayed(1,1000);
                        String value = tvtstart.getText().toString().trim();
                       //当前分钟
                        int m = Integer.parseInt(value.substring(0,value.indexOf(':')));
                        //当前秒数
                        int s = Integer.parseInt(value.substring(value.length()-2,value.length()));
                        //秒数加1
                        s++;
                        String tt;
                        if(s>=60){
                            //分钟加一，秒数归零
                            m++;
                            tt="00";
                        }else{
                            if(s<10){
                                tt="0"+String.valueOf(s);
                            }else{
                               tt=String.valueOf(s);
                            }
                        }
                        tvtstart.setText(m+":"+tt);
                        //进度条控制
                        sprogress += 1;
                        // The bar percentage is worked out again from the one-second increment,
                        // for example sprogress 91 of sduration 182 gives 50.
                        pbgress = (int) (sprogress / sduration * 100);
                        Log.e("MUSIC","===="+sprogress+"===="+pbgress+"==========");
                        //更新进度条
                        pbseeksp.setProgress(pbgress);
                        // Once the elapsed text reaches the total text, only the displayed time is
                        // reset to "0:00".
                        if(tvtstart.getText().toString().equals(tvsend.getText().toString())){
                            tvtstart.setText("0:00");
                        }
                    }
                    break;
            }
        }
    };

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only drags by the user change sprogress, since setProgress calls from the code also
        // arrive here. The progress is treated as a percentage of sduration and clamped to the
        // range from 0 to sduration. For example, 50 of 200 gives 100, shown as "1:40".
        if (fromUser) {
            //更新进度
            pbseeksp.setProgress(progress);
            //更新时间
            sprogress = progress / 100.0 * sduration;
            if (sprogress <= 0) {
                sprogress = 0;
            } else if (sprogress >= sduration) {
                sprogress = sduration;
            }
            tvtstart.setText(doittime(sprogress));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The seek is sent to the manager only when the finger lifts, using the sprogress from the
        // last drag update, so intermediate positions only change the displayed time.
        MusicplayManager manager = MusicplayManager.getInstance();
        //控制服务
        manager.setprogress(sprogress);
    }

    /*添加页面统计*/
    //进入时间
    @Override
    protected void onResume() {
        super.onResume();
        // Total.startTime on resume and uploadPagetime on pause come in pairs, so each visible
        // period of the screen is recorded once.
        Total.startTime();
    }

    //退出并统计
    @Override
    protected void onPause() {
        super.onPause();
        //添加页面统计2
        Total.uploadPagetime("3", "1", "", "", "", "");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The pending tick is removed so that the handler stops posting and no longer writes to
        // this activity's views after it is destroyed.
        handler.removeMessages(1);
    }
}
