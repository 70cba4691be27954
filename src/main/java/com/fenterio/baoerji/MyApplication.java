/*
 * Application class that starts MusicService when the process starts and also binds to it, then
 * publishes the bound instance in the static field service for other code to use. The service is
 * started as well as bound, so it keeps running regardless of the binding. onTerminate stops
 * playback, unbinds and stops the service.
 */
package com.fenterio.baoerji;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.fenterio.baoerji.utils.music.MusicService;

public class MyApplication extends Application implements ServiceConnection {

    /**
     * Stays null until onServiceConnected runs; binding is asynchronous, so this is not set when
     * onCreate returns.
     */
    public static  MusicService service;
    @Override
    public void onCreate() {
        super.onCreate();
        startMainService();
        bindMainService();
    }

    public void startMainService(){
        Intent it = new Intent(this, MusicService.class);
        startService(it);
    }

    public void stopMainService(){
        Intent it = new Intent(this, MusicService.class);
        stopService(it);
    }

    private void bindMainService(){
        Intent it = new Intent(this, MusicService.class);
        bindService(it, this, Context.BIND_AUTO_CREATE);
    }

    private void unbindMainService(){
        unbindService(this);
    }

    //表示绑定服务成功
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // Only a binder of the expected type is accepted; any other binder leaves service
        // unchanged.
        if (iBinder instanceof MusicService.ServiceBinder) {
            MusicService.ServiceBinder binder = (MusicService.ServiceBinder) iBinder;
            service=binder.getMservice();
        }
    }

    //绑定触发 取消绑定
    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        Log.e("Musicservice","Application:onServiceDisconnected name="+componentName);
    }
    @Override
    public void onTerminate() {
        super.onTerminate();
        service.stop();
        unbindMainService();
        stopMainService();
    }




}
