/*
 * Integer constants for the music service: codes for the tracked player state, and three play-mode
 * codes that are saved as the playback mode.
 */
package com.fenterio.baoerji.utils.music;

//播放状态对象
public class MplayState {

    public static final int END = -1;
    public static final int ERROR = -2;
    public static final int IDLE = 0;
    public static final int INITIALIZED = 1;

    public static final int PREPARING = 3;
    public static final int PREPARED = 2;
    public static final int STARTED = 4;
    public static final int PAUSED = 5;
    public static final int STOPPED = 6;
    public static final int COMPLETED = 7;

    /**
     * Play-mode codes are kept apart from the state codes but reuse the values 0 to 2.
     */
    public static final int RECYLE = 0;
    public static final int SPRANDOM = 1;
    public static final int RECICLEONE = 2;

}
