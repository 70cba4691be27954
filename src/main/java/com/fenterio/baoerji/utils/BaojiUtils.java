/*
 * Counts burn-in minutes for one earphone record that is loaded from the database, and writes them
 * back to it. init loads the record, sets both counters and restarts the single Timer. Each tick
 * adds one to both counters while isgo, taken from MusicplayManager.checkUI() at init, and coover,
 * set through settag, are both true. When a counter hits its limit, the player is stopped and
 * keepdata updates the record. All state is static, so only one earphone is tracked at a time.
 */
package com.fenterio.baoerji.utils;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.fenterio.baoerji.db.BJsqlDBmanager;
import com.fenterio.baoerji.entity.ErjiEntity;
import com.fenterio.baoerji.utils.music.MusicplayManager;

import java.util.Timer;
import java.util.TimerTask;

public class BaojiUtils {
    public static ErjiEntity erjiEntity;
    private static int totalbjtime;  //总煲机时间
    private static int nowbjtime;   //当前煲机时间
    private static boolean coover=false;  //是否继续
    private static boolean isgo;
    private static Context cont;
    private static Timer timer;

    public static void init(Context con,String name,int time,int intNowtime){
        cont=con;
        erjiEntity= BJsqlDBmanager.getIntance(con).queryfrDBerji(con,name);

        nowbjtime=intNowtime;

        if(time>0){
            totalbjtime=time;
        }else {
            // When no positive total is passed, the stored bjtime string is parsed; a non-numeric
            // value throws NumberFormatException.
            totalbjtime=Integer.parseInt(erjiEntity.getBjtime());
        }

        isgo= MusicplayManager.checkUI();
        timegoing();
    }

    public static void timegoing(){
        TimerTask task=new TimerTask() {
            @Override
            public void run() {
                //正在播放
                if(isgo&&coover){
                    totalbjtime++;
                    nowbjtime++;
                    Log.e("BaojiUtils","+++++++++++++");
                }
                //播放完毕
                if(totalbjtime==10800||nowbjtime==240){
                    //让音乐停止；
                    MusicplayManager manager = MusicplayManager.getInstance(null);
                    manager.stop();
                    //保存数据。
                    BaojiUtils.keepdata(cont);
                }

            }
        };
        // 只留一个计时器：再次init时先停掉上一个
        if (timer != null) {
            timer.cancel();
        }
        timer=new Timer();
        // The first tick comes after 5 s, then one every 60 s, so each counter step is one minute.
        timer.schedule(task,5000,60*1000);
    }

    public static void keepdata(Context con){
        // Returns without writing if either counter is 0; for example, init with intNowtime 0
        // saves nothing until the first counted tick.
        if(totalbjtime==0||nowbjtime==0){
            return;
        }
        //保存数据  修改数据库里面的数据。
        ContentValues cv = new ContentValues();
        cv.put("isbj", 0);
        cv.put("bjtime", totalbjtime+"");
        cv.put("bjmodlenow",erjiEntity.getBjmodlenow());
        cv.put("bjnowtime",nowbjtime+"");
        BJsqlDBmanager.getIntance(con).updataeErji(erjiEntity, cv);
    }

    /**
     * false: a burn-in screen is shown again and counts from the stored time itself; minutes counted
     * here since init are stored first, then this count ends, so it writes nothing later.
     */
    public static void settag(boolean seta){
        if (!seta && coover) {
            keepdata(cont);
        }
        if (!seta && timer != null) {
            timer.cancel();
            // Zeroing the counters makes any later keepdata return early until init runs again.
            totalbjtime = 0;
            nowbjtime = 0;
        }
        coover=seta;
    }
}
