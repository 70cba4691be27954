/*
 * Runs one ErjiEntity session: buttons start, pause or stop playback through MusicplayManager,
 * while a CicleView reports elapsed seconds and the stored row is updated through BJsqlDBmanager.
 * CicleView calls onchange, which posts message 1 so the handler writes the time into ertime as
 * mm:ss. bjoperation, bjexit, onPause and onDestroy all read that text back to get the session's
 * elapsed time, so ertime is the state they share. onResume loads the entity through initOper and
 * starts bjinfo, whose fetched strings the handler shows in turn every ten seconds.
 */
package com.fenterio.baoerji.baoji;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenterio.baoerji.R;
import com.fenterio.baoerji.db.BJsqlDBmanager;
import com.fenterio.baoerji.entity.ErjiEntity;
import com.fenterio.baoerji.utils.AcManager;
import com.fenterio.baoerji.utils.BaojiUtils;
import com.fenterio.baoerji.utils.StringUtils;
import com.fenterio.baoerji.utils.SystemTool;
import com.fenterio.baoerji.utils.Total;
import com.fenterio.baoerji.utils.ViewInject;
import com.fenterio.baoerji.utils.XHttp;
import com.fenterio.baoerji.utils.music.MusicplayManager;
import com.fenterio.baoerji.views.CicleView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BjdetailActivity extends AppCompatActivity implements View.OnClickListener, CicleView.TimeUpdateListener {
    private ImageView back, ask, bjmodel, bjgo, bjstop;
    private TextView ername, ertime, show;
    private CicleView bjprogress;
    private String erjiname;
    private ErjiEntity erjiEntity;
    /**
     * titletime is the millisecond duration given to CicleView.startCicle: 1000*60*240 is
     * 14,400,000 ms, which is 240 minutes. bjtime holds the entity's stored bjtime total, parsed
     * in initOper and used by the handler's stop check.
     */
    private int titletime=1000*60*240,bjtime;
    private ArrayList<String> listinfo;
    /**
     * Index of the next entry of listinfo to show; the handler resets it to 0 once it passes the
     * end.
     */
    private int infoindex;
    /**
     * Created during activity construction on the main thread, so it posts to the main looper;
     * both CicleView updates and the fetch thread reach the views through it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // obj holds seconds; 754 gives m=12, s=34 and shows "12:34", 65 shows "01:05".
                    int titlesecond = (Integer) msg.obj;
                    int m = titlesecond / 60;
                    int s = titlesecond % 60;
                    String s1 = m >= 10 ? (m + "") : "0" + m;
                    ertime.setText(s1 + ":" + (s >= 10 ? (s + "") : "0" + s));
                    // Stops the session when the minutes reach 240, or when they reach 10800 minus
                    // the stored total; with bjtime 10790 it stops at m == 10.
                    if (m == 240||m==(10800-bjtime)) {
                        bjexit();
                    }
                    break;
                case 2:

                    // Each message 2 shows one string and schedules the next one 10,000 ms later;
                    // with three strings the indexes run 0, 1, 2, 0, and so on.
                    if (infoindex >= listinfo.size()) {
                        infoindex = 0;
                    }
                    show.setText(listinfo.get(infoindex));
                    infoindex++;
                    handler.sendEmptyMessageDelayed(2,10000);
                    break;

            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bjdetail);
        findViews();
        initViews();
        Total.uploadPageshow("2","1","","","","");
    }

    /**
     * Runs on every onResume. The entry is read from the database once: the stored minutes read then
     * stay the base that the elapsed time on screen is added to, though onPause stores their sum.
     */
    private void initOper() {
        bjinfo();
        if (getIntent() != null) {
            erjiname = getIntent().getStringExtra("ERJINAME");
            ername.setText(erjiname);
        }
        if (erjiname != null) {
            if (erjiEntity == null) {
                erjiEntity = BJsqlDBmanager.getIntance(getBaseContext()).queryfrDBerji(getBaseContext(), erjiname);
            }
            // getBjtime must hold a numeric string, or parseInt throws NumberFormatException here.
            bjtime=Integer.parseInt(erjiEntity.getBjtime());
            if(MusicplayManager.checkUI()) {
                if (MusicplayManager.checkUI()) {
                    // Shows the stored minutes with zero seconds, so "37" appears as "37:00" until
                    // CicleView's first report replaces it.
                    ertime.setText(erjiEntity.getBjnowtime() + ":00");
                    bjprogress.setProgress(Integer.parseInt(erjiEntity.getBjnowtime()), Integer.parseInt(erjiEntity.getBjmodlenow()));
                    if ("1".equals(erjiEntity.getBjmodlenow())) {
                        titletime = 1000 * 60 * 150;//150是代表两个半小时
                    } else {
                        titletime = 1000 * 60 * 450;//450是代表7个半小时
                    }
                    titletime=1000*60*240;
                    bjprogress.startCicle(titletime);
                    baojiUIcg(true);
                } else {
                    bjprogress.setIswork(false, 1000);
                    baojiUIcg(false);
                }
            }
        }
    }

    private void initViews() {
        back.setOnClickListener(this);
        ask.setOnClickListener(this);
        bjmodel.setOnClickListener(this);
        bjgo.setOnClickListener(this);
        bjstop.setOnClickListener(this);
        bjprogress.settimeUpdateListener(this);
    }

    private void findViews() {
        back = (ImageView) findViewById(R.id.iv_back);
        ask = (ImageView) findViewById(R.id.iv_ask);
        bjmodel = (ImageView) findViewById(R.id.iv_bjmodel);
        bjgo = (ImageView) findViewById(R.id.iv_bjgo);
        bjstop = (ImageView) findViewById(R.id.iv_bjstop);
        ername = (TextView) findViewById(R.id.tv_name);
        ertime = (TextView) findViewById(R.id.tv_time);
        show = (TextView) findViewById(R.id.tv_show);
        bjprogress = (CicleView) findViewById(R.id.bjprogress);
    }

    @Override
    protected void onResume() {
        super.onResume();
        initOper();
        // Paired with settag(true) in onDestroy, which is called only while
        // MusicplayManager.checkUI() is true.
        BaojiUtils.settag(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // When playback is active at destruction, BaojiUtils.init receives the elapsed time from
        // ertime plus the stored total, and the stored total as a separate value.
        if(MusicplayManager.checkUI()) {
            BaojiUtils.settag(true);
            String time = ertime.getText().toString();
            int nowtime = StringUtils.subTotwoTime(time);
            int oktime = StringUtils.toInt(erjiEntity.getBjtime());
            BaojiUtils.init(getBaseContext(), erjiname,nowtime+oktime,oktime);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_ask:
                startActivity(new Intent(BjdetailActivity.this, BjpaceActivity.class));
                // Adds this activity to AcManager.list so that AcManager.finishall, called from
                // BjpaceActivity's home button, can reach it.
                AcManager.list.add(this);
                break;
            case R.id.iv_bjmodel:
                // The mode can be switched only while CicleView is idle. It toggles between "1"
                // and "3" on the in-memory entity only. The database gets the new value later,
                // when bjoperation, bjexit or onPause writes bjmodlenow.
                if (bjprogress.getIswork()) {
                    ViewInject.toast(getBaseContext(), "正在煲机，请停止后再切换煲机模式");
                } else {
                    if ("1".equals(erjiEntity.getBjmodlenow())) {
                        titletime = 1000 * 60 * 240;
                        bjmodel.setImageResource(R.mipmap.bj_m3);
                        erjiEntity.setBjmodlenow("3");
                    } else {
                        titletime = 1000 * 60 * 240;
                        bjmodel.setImageResource(R.mipmap.bj_m1);
                        erjiEntity.setBjmodlenow("1");
                    }
                }
                break;
            case R.id.iv_bjgo:
                if (erjiEntity == null) {
                    ViewInject.toast(getBaseContext(), "当前无煲机任务");
                } else {
                    // Playback starts only when an entity is loaded and SystemTool.checkErjiplug
                    // returns true; otherwise a toast is shown.
                    if (SystemTool.checkErjiplug(getBaseContext())) {
                        bjoperation();
                    } else {
                        ViewInject.toast(getBaseContext(), "当前未连接耳机");
                    }
                }
                break;
            case R.id.iv_bjstop:
                bjexit();
                break;
        }
    }

    /**
     * Acts as a toggle on MusicplayManager.checkUI(). When it is false, playback starts and only
     * isbj=1 is saved. When it is true, playback pauses and the elapsed time is added to the
     * stored total: with stored "100" and 25 from ertime, bjtime becomes "125" and bjnowtime "25".
     */
    private void bjoperation() {
        if (!MusicplayManager.checkUI()) {
            MusicplayManager manager = MusicplayManager.getInstance(null);
            manager.start();
            bjprogress.setIswork(true, 1000);
            erjiEntity.setIsbj(1);
            bjprogress.startCicle(titletime);
            baojiUIcg(true);
            ContentValues values = new ContentValues();
            values.put("isbj", 1);
            BJsqlDBmanager.getIntance(getBaseContext()).updataeErji(erjiEntity, values);
        } else {
            MusicplayManager manager = MusicplayManager.getInstance(null);
            manager.pause();
            bjprogress.setIswork(false, 1000);
            erjiEntity.setIsbj(0);
            String time = ertime.getText().toString();
            int nowtime = StringUtils.subTotwoTime(time);
            int oktime = StringUtils.toInt(erjiEntity.getBjtime());
            ContentValues values = new ContentValues();
            values.put("isbj", 0);
            values.put("bjtime", (oktime + nowtime) + "");
            values.put("bjmodlenow",  erjiEntity.getBjmodlenow());
            values.put("bjnowtime",  nowtime+"");
            BJsqlDBmanager.getIntance(getBaseContext()).updataeErji(erjiEntity, values);
            baojiUIcg(false);
        }
    }

    /**
     * Writes the same values as the pause branch of bjoperation, but calls stop() instead of
     * pause(). It is reached from the stop button and from the handler's time limit.
     */
    private void bjexit() {
        MusicplayManager manager = MusicplayManager.getInstance(null);
        manager.stop();
        bjprogress.setIswork(false, 1000);
        erjiEntity.setIsbj(0);
        String time = ertime.getText().toString();
        int nowtime = StringUtils.subTotwoTime(time);
        int oktime = StringUtils.toInt(erjiEntity.getBjtime());
        ContentValues values = new ContentValues();
        values.put("isbj", 0);
        values.put("bjtime", (oktime + nowtime) + "");
        values.put("bjmodlenow",  erjiEntity.getBjmodlenow());
        values.put("bjnowtime",  nowtime+"");
        BJsqlDBmanager.getIntance(getBaseContext()).updataeErji(erjiEntity, values);
        baojiUIcg(false);
    }

    /**
     * Chooses the mode from titletime rather than from the entity. Only 150 minutes (9,000,000 ms)
     * gives mode "1" and its icon. Any other value, including the 240 minutes set in this class,
     * gives "3", and the choice is written back to the entity.
     */
    private void baojiUIcg(boolean working) {
        if (titletime == 1000 * 60 * 150) {
            bjmodel.setImageResource(R.mipmap.bj_m1);
            erjiEntity.setBjmodlenow("1");
        } else {
            bjmodel.setImageResource(R.mipmap.bj_m3);
            erjiEntity.setBjmodlenow("3");
        }

        if (working) {
            bjgo.setImageResource(R.mipmap.bjgo2);
        } else {
            bjgo.setImageResource(R.mipmap.bjgo);
        }
    }

    @Override
    public void onchange(int uptomin) {
        Message msg = handler.obtainMessage();
        msg.what = 1;
        msg.obj = uptomin;
        handler.sendMessage(msg);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Needs ertime to hold "mm:ss"; "12:34" gives 12*60+34 = 754 seconds for uploadBJtime.
        String time = ertime.getText().toString();
        String [] ts=time.split(":");
        int second=Integer.parseInt(ts[0])*60+Integer.parseInt(ts[1]);
        Total.uploadBJtime(second);
        if(erjiEntity!=null){
            int time1=Integer.parseInt(erjiEntity.getBjtime());
            int time2=Integer.parseInt(ts[0]);
            ContentValues values = new ContentValues();
            values.put("isbj", 0);
            // Only whole minutes are added to bjtime, and seconds are dropped: a stored 100 with
            // "12:34" saves 112. isbj is saved as 0 whatever the playback state.
            values.put("bjtime", (time1+time2));
            values.put("bjmodlenow",  erjiEntity.getBjmodlenow());
            values.put("bjnowtime",  time2+"");
            BJsqlDBmanager.getIntance(getBaseContext()).updataeErji(erjiEntity, values);
            // Shown again on resume; the entry's stored minutes stay the base (see initOper).
            erjiEntity.setBjnowtime(time2+"");
        }
    }

    /**
     * A background thread fetches a JSON array of objects and collects each object's "name" into a
     * new listinfo. It then schedules message 2 after 10,000 ms. On any exception the stack trace
     * is printed and this call schedules no message 2.
     */
    private void bjinfo() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    String info = XHttp.get("http://www.tips-server.example/api/config/tips");
                    JSONArray jsonArray=new JSONArray(info);
                    listinfo = new ArrayList<>();
                    for(int i=0; i<jsonArray.length(); i++){
                        JSONObject jsonObject=(JSONObject)jsonArray.get(i);
                        listinfo.add(jsonObject.getString("name"));
                    }
                    handler.sendEmptyMessageDelayed(2,10000);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }).start();

    }
}
