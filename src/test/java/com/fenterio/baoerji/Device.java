package com.fenterio.baoerji;

import android.content.ComponentName;

import com.fenterio.baoerji.config.UserConfig;
import com.fenterio.baoerji.utils.music.MusicService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/** The phone's part in the tests and the start: the stand-in server is up, and the system binds MusicService. */
public final class Device {

    private Device() {
    }

    /**
     * Starts the stand-in server (once) and hands MyApplication its bound MusicService, as the system would.
     * The member in memory is read again from this start's preferences, as a new process would.
     */
    public static MusicService start() {
        StandInServer.start();
        MusicService service = Robolectric.buildService(MusicService.class).create().startCommand(0, 1).get();
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        app.onServiceConnected(new ComponentName(app, MusicService.class), service.onBind(null));
        UserConfig.read(app);
        return service;
    }
}
