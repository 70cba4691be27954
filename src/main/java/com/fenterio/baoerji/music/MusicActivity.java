/*
 * Screen for the local music library plus a mini player bar. onResume loads saved songs from
 * BJsqlDBmanager into list and loads them into the MusicplayManager singleton while checkUI
 * reports false. It also restores the current song's title and artist from preferences and
 * registers a listener on the shared MusicService so reported tracks update the bar. onPause
 * removes that listener. A scan button rebuilds the library through MediaUtils and writes it back
 * to the database. The play controls and a popup play list all drive the MusicplayManager
 * singleton with the screen's list.
 */
package com.fenterio.baoerji.music;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenterio.baoerji.MyApplication;
import com.fenterio.baoerji.R;
import com.fenterio.baoerji.adapter.SPmusicAdapter;
import com.fenterio.baoerji.db.BJsqlDBmanager;
import com.fenterio.baoerji.utils.AcManager;
import com.fenterio.baoerji.utils.PreferenceHelper;
import com.fenterio.baoerji.utils.Total;
import com.fenterio.baoerji.utils.ViewInject;
import com.fenterio.baoerji.utils.music.Audio;
import com.fenterio.baoerji.utils.music.MediaUtils;
import com.fenterio.baoerji.utils.music.MplayState;
import com.fenterio.baoerji.utils.music.MusicService;
import com.fenterio.baoerji.utils.music.MusicplayManager;

import java.util.ArrayList;

public class MusicActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private ImageView back, home;
    private RelativeLayout re_lastermu, re_bdmu, re_loadmu;
    private TextView tv_munum;
    private ArrayList<Audio> list;
    private TextView spsname, spsartist;
    /**
     * spmodel stays null until the popup is first built, because it is the mode button inside the
     * popup layout.
     */
    private ImageView spic, splist, spstsp, spnext, spmodel;
    private RelativeLayout spcot;
    /**
     * Index of the current song as saved under the SPCNOWINDEX preference; -1 means none. The
     * detail screen and the play button only act when it is 0 or more.
     */
    private int indexnow = -1;
    private TextView tvspnum;
    /**
     * A new popup is built each time the list is opened while none is showing; the field is kept
     * so that a second tap can dismiss it.
     */
    private PopupWindow popspnow;
    /**
     * Points at the same ArrayList as list when the popup opens, so removing rows in the popup
     * also shrinks list until list is replaced.
     */
    private ArrayList<Audio> pmlist;
    private SPmusicAdapter spadapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music);
        findViews();
        initViews();
        initOper();
        // Reports the page view with the same arguments that onPause passes to uploadPagetime; the
        // timer for that is started in onResume by Total.startTime.
        Total.uploadPageshow("3","1","","","","");
    }

    private void initOper() {
        // Clears AcManager.list, to which the navigation cases in onClick append this activity
        // before starting another screen.
        AcManager.list.clear();
        MusicplayManager.startBJ(false, getBaseContext());
    }

    private void initViews() {
        re_bdmu.setOnClickListener(this);
        re_lastermu.setOnClickListener(this);
        re_loadmu.setOnClickListener(this);
        back.setOnClickListener(this);
        home.setOnClickListener(this);

        spstsp.setOnClickListener(this);
        spnext.setOnClickListener(this);
        splist.setOnClickListener(this);
        spic.setOnClickListener(this);
    }

    private void findViews() {
        re_bdmu = (RelativeLayout) findViewById(R.id.re_bdmusic);
        re_lastermu = (RelativeLayout) findViewById(R.id.re_lastermusic);
        re_loadmu = (RelativeLayout) findViewById(R.id.re_loadmu);
        tv_munum = (TextView) findViewById(R.id.tv_munum);

        spsname = (TextView) findViewById(R.id.tv_sname);
        spsartist = (TextView) findViewById(R.id.tv_sartist);

        back = (ImageView) findViewById(R.id.iv_back);
        home = (ImageView) findViewById(R.id.iv_home);

        spstsp = (ImageView) findViewById(R.id.iv_spstsp);
        spnext = (ImageView) findViewById(R.id.iv_spnext);
        splist = (ImageView) findViewById(R.id.iv_splist);
        spic = (ImageView) findViewById(R.id.iv_spic);

        spcot = (RelativeLayout) findViewById(R.id.re_playbtm);
    }

    @Override
    protected void onResume() {
        Total.startTime();
        BJsqlDBmanager audiodb = BJsqlDBmanager.getIntance(getApplicationContext());
        // When queryAll returns null, the count label, the bar text and the service listener are
        // all left unchanged.
        list = audiodb.queryAll(getApplicationContext());
        if (list != null) {
            tv_munum.setText("本地歌曲（" + list.size() + "）");
            // While checkUI is true, the manager keeps the list it already holds, and the bar
            // shows the pause icon further down.
            if (!MusicplayManager.checkUI()) {
                MusicplayManager mp = MusicplayManager.getInstance(list);
                mp.init(list);
            }

            indexnow = PreferenceHelper.readInt(getBaseContext(), "config", "SPCNOWINDEX", -1);
            // When nothing is saved, the bar shows the placeholder labels for song name and
            // singer.
            String songname = PreferenceHelper.readString(getBaseContext(), "config", "SPCNOWMNAME", "歌名");
            String songauthor = PreferenceHelper.readString(getBaseContext(), "config", "SPCNOWMAUTHOR", "歌手");
            if (!MusicplayManager.checkUI()) {
                spstsp.setImageResource(R.mipmap.bjplay);
            } else {
                spstsp.setImageResource(R.mipmap.bjpause);
            }
            spsname.setText(songname);
            spsartist.setText(songauthor);
            // MyApplication.service is a shared static, and this callback refers to this
            // activity's views, so it routes each reported Audio to spCgUI.
            MyApplication.service.setbackobjectListener(new MusicService.backobjectListener() {
                @Override
                public void backaudio(Audio audio) {
                    spCgUI(audio);
                }
            });

        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onResume sets the listener again.
        MyApplication.service.setbackobjectListener(null);
        Total.uploadPagetime("3","1","","","","");
    }

    private void spCgUI(Audio audio) {
        spsname.setText(audio.getTitle());
        if (audio.getArtist() == null) {
            spsartist.setText("");
        } else {
            spsartist.setText(audio.getArtist());
        }
    }

    @Override
    public void onClick(View v) {
        // Back and home both only finish this activity.
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_home:
                finish();
                break;
            case R.id.re_bdmusic:
                // The local-song and recent-song screens open only when list holds songs. This
                // activity is then appended to AcManager.list, which initOper clears on the next
                // create.
                if (list != null && !list.isEmpty()) {
                    Intent intent = new Intent(this, PlayActivity.class);
                    startActivity(intent);
                    AcManager.list.add(this);
                } else {
                    Toast.makeText(this,"请先加载本地歌曲",Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.re_lastermusic:
                if (list != null && !list.isEmpty()) {
                    Intent intent2 = new Intent(this, MusicplastActivity.class);
                    startActivity(intent2);
                    AcManager.list.add(this);
                } else {
                    Toast.makeText(this,"请先加载本地歌曲",Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.re_loadmu:
                final ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage("正在扫描歌曲...");
                progress.show();
                progress.setCanceledOnTouchOutside(false);
                // The scan runs on a worker thread, so the dialog shows; its result is used on the
                // main thread. It sorts by "NAME" and replaces list even when it finds nothing. In
                // that case the database keeps its previous songs.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final ArrayList<Audio> found = MediaUtils.getAudioList(MusicActivity.this, "NAME");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                list = found;
                                if (list.size() > 0) {
                                    progress.dismiss();
                                    tv_munum.setText("本地歌曲（" + list.size() + "）");
                                    Toast.makeText(MusicActivity.this, "共扫描出" + list.size() + "首歌曲", Toast.LENGTH_SHORT).show();
                                    BJsqlDBmanager audiodb1 = BJsqlDBmanager.getIntance(getApplicationContext());
                                    // deleteAll followed by addAll swaps the stored library for
                                    // the scan result, and uploadsong then sends every scanned
                                    // title.
                                    audiodb1.deleteAll();
                                    audiodb1.addAll(getBaseContext(), list);
                                    uploadsong();
                                } else {
                                    progress.dismiss();
                                    Toast.makeText(MusicActivity.this, "未扫描到歌曲", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                }).start();
                break;
            case R.id.iv_spic:
                // Reads the saved index fresh instead of trusting the field set in onResume.
                indexnow = PreferenceHelper.readInt(getBaseContext(), "config", "SPCNOWINDEX", -1);
                if (indexnow >= 0) {
                    startActivity(new Intent(this, MusicSpnowActivity.class));
                    AcManager.list.add(this);
                }
                break;
            case R.id.iv_splist:
                if (list != null && !list.isEmpty()) {
                    // A tap while the popup is showing closes it; otherwise a fresh popup is
                    // built.
                    if (popspnow != null) {
                        if (popspnow.isShowing()) {
                            popspnow.dismiss();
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
            case R.id.iv_spnext:
                MusicplayManager sp = MusicplayManager.getInstance(list);
                sp.next();
                break;
            case R.id.iv_spstsp:
                // When checkUI is false, play starts at the saved SPCNOWINDEX and the button
                // switches to the pause icon; with no saved index nothing happens. Otherwise the
                // manager pauses and the button shows the play icon.
                if (!MusicplayManager.checkUI()) {
                    indexnow = PreferenceHelper.readInt(getBaseContext(), "config", "SPCNOWINDEX", -1);
                    if (indexnow >= 0) {
                        MusicplayManager sp1 = MusicplayManager.getInstance(list);
                        sp1.start(indexnow);
                        spstsp.setImageResource(R.mipmap.bjpause);
                    }
                } else {
                    MusicplayManager sp1 = MusicplayManager.getInstance(list);
                    sp1.pause();
                    spstsp.setImageResource(R.mipmap.bjplay);
                }
                break;
            // Reachable only from the mode button inside the popup. The mode steps up by one, and
            // a value past RECICLEONE wraps back to RECYLE. RECICLEONE and RECYLE each get their
            // own icon and toast, and any other value becomes SPRANDOM.
            case R.id.spmodel:
                MusicplayManager db = MusicplayManager.getInstance(list);
                int type = db.getType();
                if (++type > MplayState.RECICLEONE) {
                    type = MplayState.RECYLE;
                }
                if (type == MplayState.RECICLEONE) {
                    spmodel.setImageResource(R.mipmap.spone);
                    db.chType(MplayState.RECICLEONE);
                    ViewInject.toast(getBaseContext(), "单曲循环");
                } else if (type == MplayState.RECYLE) {
                    spmodel.setImageResource(R.mipmap.sporder);
                    db.chType(MplayState.RECYLE);
                    ViewInject.toast(getBaseContext(), "顺序播放");
                } else {
                    spmodel.setImageResource(R.mipmap.spmess);
                    db.chType(MplayState.SPRANDOM);
                    ViewInject.toast(getBaseContext(), "随机播放");
                }
                break;
        }
    }

    private void popSpnowInit() {

        // Dims the whole window to 70% opacity while the popup is open; the dismiss listener below
        // restores it to 1.0.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 0.7f;
        getWindow().setAttributes(lp);

        View view = LayoutInflater.from(getBaseContext()).inflate(R.layout.popmulist, null);

        spmodel = (ImageView) view.findViewById(R.id.spmodel);
        tvspnum = (TextView) view.findViewById(R.id.tvspnum);
        ListView lvnpnow = (ListView) view.findViewById(R.id.lvspnow);

        spmodel.setOnClickListener(this);
        lvnpnow.setOnItemClickListener(this);

        // popOpera writes to tvspnum, so the view lookups above must run before it.
        popOpera(spmodel, lvnpnow);

        // The popup is 650 pixels tall and is placed so its bottom edge meets the top of the
        // player bar spcot. For example, a bar at screen y 1700 puts the popup at y 1050.
        popspnow = new PopupWindow(view, WindowManager.LayoutParams.MATCH_PARENT, 650, true);
        // A background drawable is set so that touches outside the popup can dismiss it.
        popspnow.setBackgroundDrawable(new BitmapDrawable());
        int[] location = new int[2];
        spcot.getLocationOnScreen(location);
        popspnow.showAtLocation(spcot, Gravity.NO_GRAVITY, location[0], location[1] - popspnow.getHeight());
        popspnow.setOutsideTouchable(true);
        popspnow.setTouchable(true);
        popspnow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1.0f;
                getWindow().setAttributes(lp);
            }
        });
    }

    private void popOpera(ImageView spmodel, ListView lvnpnow) {
        // Reloads list into the manager each time the popup opens, then picks the icon for the
        // manager's current mode.
        MusicplayManager mp = MusicplayManager.getInstance(list);
        mp.init(list);
        int type = mp.getType();
        if (type == MplayState.RECICLEONE) {
            spmodel.setImageResource(R.mipmap.spone);
        } else if (type == MplayState.RECYLE) {
            spmodel.setImageResource(R.mipmap.sporder);
        } else {
            spmodel.setImageResource(R.mipmap.spmess);
        }
        pmlist = list;
        spadapter = new SPmusicAdapter(getBaseContext(), pmlist);
        tvspnum.setText("播放列表（" + pmlist.size() + "）");
        lvnpnow.setAdapter(spadapter);

        // ids is an int, so remove deletes by position, and because pmlist is list the screen's
        // list shrinks too. This callback does not touch the database; it only reloads the
        // shortened list into the manager.
        spadapter.setIndexCurrentClickListener(new SPmusicAdapter.IndexCurrentClickListener() {
            @Override
            public void indexcurrent(int ids) {

                pmlist.remove(ids);
                spadapter.notifyDataSetChanged();
                tvspnum.setText("播放列表（" + pmlist.size() + "）");
                MusicplayManager mp1 = MusicplayManager.getInstance();
                mp1.init(pmlist);
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Loads pmlist into the manager before starting, so the tapped position indexes the same
        // list the popup displays.
        MusicplayManager sp = MusicplayManager.getInstance(pmlist);
        sp.init(pmlist);
        sp.start(position);
        spstsp.setImageResource(R.mipmap.bjpause);
    }

    /**
     * Collects the titles in list order for Total.uploadSong; it is called only after a scan that
     * found songs.
     */
    private void uploadsong() {
        ArrayList<String> listname = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            listname.add(list.get(i).getTitle());
        }
        Log.e("TOTAL","========"+listname.size()+"=============");
        Total.uploadSong(listname);

    }
}
