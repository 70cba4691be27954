/*
 * Singleton front end that forwards playback commands to the music service in
 * MyApplication.service and keeps the song list and the last song duration reported to it. The
 * first getInstance(list) call creates it and hands the list to the service; later calls return
 * the same instance. A static receiver for audio becoming noisy, such as headphones being
 * unplugged, pauses playback and saves data through BaojiUtils. MyApplication.service must be set
 * before any method here runs.
 */
package com.fenterio.baoerji.utils.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.fenterio.baoerji.MyApplication;
import com.fenterio.baoerji.utils.BaojiUtils;

import java.util.ArrayList;

//播放方法全部由它来处理
public class MusicplayManager implements MusicService
        .backobjectListener {

    private ArrayList<Audio> list;
    private int index;
    /**
     * Duration from the song's own metadata, set by backaudio when it is called.
     */
    private int duration;

    private static MusicplayManager manager;

    //初始化播放器，参数列表
    private MusicplayManager(ArrayList<Audio> list) {
        init(list);
    }

    //传递列表，生产单例封装播放器
    public static MusicplayManager getInstance(ArrayList<Audio> list) {
        if (manager != null)
            return manager;
        manager = new MusicplayManager(list);
        return manager;
    }

    //提供单例给开关伴奏使用
    public static MusicplayManager getInstance() {
        // Returns null until getInstance(list) has run once.
        return manager;
    }

    /**
     * 判断是否正在播放
     *
     * @return
     */
    public static boolean checkUI() {
        return MyApplication.service.isplaying();
    }

    /**
     * 开启伴奏，关闭伴奏
     *
     * @param isbj
     */
    public static void startBJ(boolean isbj, Context context) {

        MyApplication.service.setBJmodel(isbj);
        // Registers the noisy receiver on the application context on each call, whether
        // accompaniment is being turned on or off.
        registerHeadsetPlugReceiver(context.getApplicationContext());
        if (!isbj)
            BaojiUtils.keepdata(context);
    }

    //初始化播放列表
    public void init(ArrayList<Audio> list) {
        this.list = list;
        MyApplication.service.initlist(list);
    }

    //获得播放列表
    public ArrayList<Audio> getList() {
        return list;
    }

    //启动音乐,启动其他的入口有notification
    public void start(int index) {
        if (list != null) {
            // index must be within the list; the service then finds the song's position by
            // equality.
            Audio audio = list.get(index);
            MyApplication.service.start(audio);
        }
    }

    //播放暂停的音乐
    public void start() {
        // For a null song the service takes its resume path when its state is PAUSED.
        MyApplication.service.start(null);
    }

    //暂停音乐
    public void pause() {
        MyApplication.service.pause();
    }

    //停止音乐
    public void stop() {
        MyApplication.service.stop();
    }

    /**
     * 下一首
     */
    public void next() {
        MyApplication.service.next();
    }

    /**
     * 切换模式
     *
     * @param type
     */
    public void chType(int type) {
        MyApplication.service.chModel(type);
    }

    /**
     * 返回当前模式
     *
     * @return
     */
    public int getType() {
        return MyApplication.service.getModel();
    }

    /**
     * 上一首
     */
    public void forward() {
        MyApplication.service.forward();
    }

    /**
     * 获取当前总时长，取播放器时长与歌曲信息时长中的较大值
     *
     * @return
     */

    public int getduration() {
        // For example, a player duration of 0 before preparing and a metadata duration of 215000
        // give 215000.
        return Math.max(MyApplication.service.backdurtation(), duration) ;
    }

    /**
     * 获得当前进度
     *
     * @return
     */
    public int getprogress() {

        return MyApplication.service.backcurention();
    }

    /**
     * 当前进度
     *
     * @param progress
     */
    public void setprogress(double progress) {
        // Scales by 1000 because seekTo takes milliseconds, so 12.5 seeks to 12500 ms.
        int pb = (int) (1000.0 * progress);
        MyApplication.service.setprogress(pb);
    }

    @Override
    public void backaudio(Audio audio) {
        // audio must not be null here, since its duration is read at once.
        duration = audio.getDuration();
    }

    //注册广播对耳机插拔时进行数据保留

    public static void registerHeadsetPlugReceiver(Context context) {
        IntentFilter intentFilter = new IntentFilter(AudioManager
                .ACTION_AUDIO_BECOMING_NOISY);
        context.registerReceiver(headsetPlugReceiver, intentFilter);
    }

    private static BroadcastReceiver headsetPlugReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (AudioManager
                    .ACTION_AUDIO_BECOMING_NOISY.equals(action) && checkUI()) {
                manager.pause();
                BaojiUtils.keepdata(context);
            }
        }

    };
}
