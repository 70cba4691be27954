/*
 * Uploads usage statistics: page views, time spent on a page, shares, songs and burn-in time. Each
 * map-based upload refills params, copies it and posts the copy on a new thread; an exception is
 * only printed and the request is not retried. Page time comes from a seconds counter driven by
 * mhand: startTime zeroes it and queues message 222 each second until endTimeUp clears isrefresh.
 * uploadPagetime and uploadBJtime both stop the counter before sending. savetype stores page
 * arguments so that upSaveType can upload the time later.
 */
package com.fenterio.baoerji.utils;

import android.os.Handler;
import android.os.Message;

import com.fenterio.baoerji.config.UserConfig;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Sends usage statistics on background threads. All calls share the static params map and keep the
 * last module in lastModule.
 */
public class Total {
    /**
     * While true, each 222 message adds one second and queues the next one.
     */
    private static boolean isrefresh;
    /**
     * Seconds counted since the last startTime.
     */
    private static int time=0;
    private static int id=0;
    private static String lastModule="";
    private static HashMap<String, String> params = new HashMap<String, String>();
    /**
     * Sends the list as given on a new thread; errors are only printed.
     */
    public static void uploadSong(final ArrayList<String> array){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    XHttp.postback("http://www.app-host.example//api/member/song", array);
                } catch (Exception e) {
                    e.printStackTrace();

                }
            }
        }).start();
    }
    public static void uploadShare(String newsId,String newsName,String type){
        params.clear();
        params.put("userId", "" + UserConfig.userId);
        params.put("newsId",newsId);
        params.put("newsName",newsName);
        params.put("type",type);
        // 复制一份，避免后台线程发送时被下一次调用修改
        final HashMap<String, String> data = new HashMap<String, String>(params);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    XHttp.post("http://www.app-host.example//api/statistics/share", data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
    public static void uploadPageshow(String module,String wpage,String newsCatalogId,String newsCatalog,String newsId,String newsName){
        params.clear();
        params.put("userId", "" + UserConfig.userId);
        // Either branch leaves lastModule equal to module, so the module sent is always the argument.
        if(lastModule.equals(module)){
        }else {
            lastModule=module;
        }
        params.put("module",lastModule);
        // Only module "1" sends the news fields. Any other module sends wpage "1" whatever was
        // passed, so ("5","1",...) yields userId, module=5 and wpage=1.
        if("1".equals(module)){
            params.put("wpage",wpage);
            params.put("newsCatalogId",newsCatalogId);
            params.put("newsCatalog",newsCatalog);
            params.put("newsId",newsId);
            params.put("newsName",newsName);
        }else{
            params.put("wpage","1");
        }
        final HashMap<String, String> data = new HashMap<String, String>(params);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    XHttp.post("http://www.app-host.example//api/statistics/pv", data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
    public static void uploadPagetime(String module,String wpage,String newsCatalogId,String newsCatalog,String newsId,String newsName){
        // Stops the counter first so that stime is fixed; a 222 message already queued then sees
        // isrefresh false and ends the chain.
        endTimeUp();
        params.clear();
        params.put("id", "" + id);
        params.put("userId", "" + UserConfig.userId);
        // Example: startTime in onResume, then 42 ticks later onPause sends stime "42".
        params.put("stime", "" + time);
        if(lastModule.equals(module)){
        }else {
            lastModule=module;
        }
        params.put("module",lastModule);
        if("1".equals(module)){
            params.put("wpage",wpage);
            params.put("newsCatalogId",newsCatalogId);
            params.put("newsCatalog",newsCatalog);
            params.put("newsId",newsId);
            params.put("newsName",newsName);
        }else{
            params.put("wpage","1");
        }
        final HashMap<String, String> data = new HashMap<String, String>(params);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    XHttp.post("http://www.app-host.example//api/statistics/time", data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
    private static String Smodule,Swpage,SnewsCatalogId,SnewsCatalog,SnewsId,SnewsName;
    /**
     * Keeps page arguments for a later upSaveType. Calling that first sends a null module with
     * wpage "1".
     */
    public static void savetype(String module,String wpage,String newsCatalogId,String newsCatalog,String newsId,String newsName){
        Smodule=module;
        Swpage=wpage;
        SnewsCatalogId=newsCatalogId;
        SnewsCatalog=newsCatalog;
        SnewsId=newsId;
        SnewsName=newsName;
    }
    public static void upSaveType(){
        uploadPagetime(Smodule,Swpage,SnewsCatalogId,SnewsCatalog,SnewsId,SnewsName);
    }
    //煲机时间
    public static void uploadBJtime(int bjtime) {
        // Stops the page counter even though stime comes from bjtime, so any page timing running
        // at that moment stops counting; the upload uses fixed module "2" and wpage "2".
        endTimeUp();
        params.clear();
        params.put("id", "" + id);
        params.put("userId", "" + UserConfig.userId);
        params.put("stime", "" + bjtime);
        params.put("module", "2");
        params.put("wpage", "2");
        final HashMap<String, String> data = new HashMap<String, String>(params);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    XHttp.post("http://www.app-host.example//api/statistics/time", data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
    public static void startTime(){
        time=0;
        isrefresh=true;
        // 222 only tags these messages; the first second is added after 1000 ms.
        mhand.sendEmptyMessageDelayed(222,1000);
    }
    public static void endTimeUp(){
        isrefresh=false;
    }
    /**
     * Built with new Handler(), so it uses the looper of the thread that first loads Total.
     */
    private static Handler mhand=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 222:
                    // Once isrefresh is false, no next message is queued, so counting stays
                    // stopped until startTime.
                    if(isrefresh){
                        time++;
                        mhand.sendEmptyMessageDelayed(222,1000);
                    }
                    break;
            }
        }
    };
}
