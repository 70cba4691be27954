/*
 * Android bound service that uses one MediaPlayer to play a song list from file paths or, in
 * accompaniment mode, two bundled raw tracks in turn. Callers reach the service through the
 * binder, hand it the list with initlist, then call start, pause, stop, next and forward. When a
 * track ends, the completion callback picks the next one by the saved play mode. A private state
 * code mirrors the MediaPlayer lifecycle and decides which player calls each method may make.
 * Audio focus is requested before bjplay and resume start playback, and it is released on pause,
 * stop, error and destroy.
 */
package com.fenterio.baoerji.utils.music;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.fenterio.baoerji.R;
import com.fenterio.baoerji.utils.PreferenceHelper;
import com.fenterio.baoerji.utils.ViewInject;

import java.io.IOException;
import java.util.ArrayList;

public class MusicService extends Service implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener,
        AudioManager.OnAudioFocusChangeListener {

    private MediaPlayer mplayer;
    private ArrayList<Audio> list;
    /**
     * Raw resource ids for accompaniment mode, filled by setBJmodel; rawindex picks the one to
     * play.
     */
    private int[] rawlist;
    /**
     * Position of the current song in list; moved by next and forward, set from the song in start
     * and saved to preferences.
     */
    private int index;
    private int rawindex;
    /**
     * Tracked player state, one of the MplayState state codes; it is assigned only through
     * changeState.
     */
    private int mstate;
    /**
     * Play mode, one of RECYLE, SPRANDOM or RECICLEONE; loaded from preferences in onStartCommand
     * and saved by chModel.
     */
    private int MODEL;
    /**
     * Stream volume saved when focus loss allows ducking, so that regaining focus can restore it.
     */
    private int volume;

    /**
     * True in accompaniment mode; most methods branch on it to play rawlist instead of list.
     */
    private boolean isbj;
    //对service回调
    private backobjectListener listener;

    public MusicService() {
    }

    @Override
    public IBinder onBind(Intent intent) {

        // Each bind gets a new binder wrapping this same service object.
        return new ServiceBinder(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Restores the play mode saved by chModel; RECYLE, which advances to the next song, is the
        // default.
        MODEL = PreferenceHelper.readInt(getBaseContext(), "config", "SPCNOWMODEL", MplayState.RECYLE);

        return START_STICKY;//杀死service以后重启
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS://永久失去
                stop();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT://暂时失去
                pause();//暂停
                break;
            case AudioManager.AUDIOFOCUS_GAIN://获得AudioFocus
                // Restores the level saved by the ducking case; a saved 0 means there is nothing
                // to restore.
                if (volume != 0) {
                    AudioManager amanager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    amanager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_PLAY_SOUND);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK://短暂降低音量
                AudioManager amanager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                // Saves the current level for AUDIOFOCUS_GAIN, then drops to a fifth with integer
                // division: 15 becomes 3, and 4 becomes 0.
                volume = amanager.getStreamVolume(AudioManager.STREAM_MUSIC);
                if (volume != 0)
                    amanager.setStreamVolume(AudioManager.STREAM_MUSIC, volume / 5, AudioManager.FLAG_PLAY_SOUND);
                break;
        }
    }

    /*播放器与事件处理*/
    @Override
    public void onCompletion(MediaPlayer mp) {
        // In list mode the play mode picks what follows: RECYLE advances, SPRANDOM picks at
        // random, and any other value repeats the same song.
        if (!isbj) {
            if (MODEL == MplayState.RECYLE)
                next();
            else if (MODEL == MplayState.SPRANDOM)
                sprandom();
            else
                recyle();
        } else {
            // Accompaniment mode alternates between the two raw tracks (rawindex goes 0, 1, 0,
            // ...), and init resets the state to IDLE so bjplay builds a fresh player.
            init();
            ++rawindex;
            rawindex = rawindex == 2 ? 0 : rawindex;
            try {
                bjplay();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false lets MediaPlayer go on to call onCompletion after the error.
        releaseAudioFocus();
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Reached after prepareAsync in start; playback begins as soon as the player is ready.
        changeState(MplayState.PREPARED);
        mp.start();
        changeState(MplayState.STARTED);
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Log.e("MUSICSERVE", "=========onSeekComplete==========");
    }

    /**
     * 请求到焦点权限
     *
     * @return
     */
    private boolean requestAudioFocus() {
        // Requests lasting focus on the music stream with this service as listener, so later
        // changes arrive in onAudioFocusChange.
        AudioManager amanager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int audiofocus = amanager.requestAudioFocus(this,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (audiofocus == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
            return true;
        return false;
    }

    /**
     * 释放焦点
     */
    private void releaseAudioFocus() {
        AudioManager amanager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        amanager.abandonAudioFocus(this);
    }

    /**
     * 初始化播放列表
     *
     * @param list
     */
    public void initlist(ArrayList<Audio> list) {
        // Keeps the caller's list object itself; next, forward and random play index into it, so
        // it must not be empty when they run.
        this.list = list;
    }


    /**
     * 初始化播放器
     */
    private void init() {
        // Created lazily. Otherwise it is reset from any tracked state except END.
        if (mplayer == null) {
            mplayer = new MediaPlayer();
            changeState(MplayState.IDLE);

            // These listeners belong to this instance only; bjplay attaches them again when it
            // swaps in a new player.
            mplayer.setOnErrorListener(this);
            mplayer.setOnPreparedListener(this);
            mplayer.setOnCompletionListener(this);
        } else if (mstate != MplayState.END) {
            // reset brings an existing player back to idle so that a new data source can be set.
            mplayer.reset();
            changeState(MplayState.IDLE);
        }

    }

    /**
     * @param audio 开始播放
     */

    public void start(final Audio audio) {

        //暂停状态下重新请求焦点并继续播放
        if (mstate == MplayState.PAUSED && !isbj) {
            // Resume path: a paused list song continues from where it stopped, but only if focus
            // is granted; the audio argument is not read here, so start(null) resumes.
            if (requestAudioFocus()) {
                mplayer.start();
                changeState(MplayState.STARTED);
            }
        } else {

            // indexOf gives -1 for a song not in list; a later next call turns that into 0.
            if (!isbj)
                index = list.indexOf(audio);
            else
                index = 0;

            // List mode resets the player to IDLE here; accompaniment mode keeps the current
            // player and state for bjplay to act on.
            if (!isbj)
                init();

            try {
                // After init, list mode is in IDLE, so the path is set and the state moves to
                // INITIALIZED; accompaniment mode goes to bjplay whatever the state.
                if (mstate == MplayState.IDLE || isbj) {
                    // A null path shows a toast and returns before the listener callback and the
                    // preference writes.
                    if (!isbj && audio.getPath() == null) {
                        ViewInject.toast(this, "歌曲路径不存在");
                        return;
                    }
                    if (isbj)
                        bjplay();
                    else {
                        mplayer.setDataSource(audio.getPath());
                        changeState(MplayState.INITIALIZED);
                    }
                }
                // INITIALIZED (new source) or STOPPED (after stop) is prepared asynchronously, and
                // onPrepared then starts playback.
                if (mstate == MplayState.INITIALIZED || mstate == MplayState.STOPPED) {
                    mplayer.prepareAsync();
                    changeState(MplayState.PREPARING);
                }
            } catch (IOException e) {
                // After an I/O failure nothing is reported to the listener and nothing is saved.
                e.printStackTrace();
                return;
            }

            // The listener is the music screen on show, if there is one.
            if (!isbj && listener != null)
                listener.backaudio(audio);
        }

        // Writes the index, title and artist of the song to the config preferences; this is
        // skipped in accompaniment mode and for start(null).
        if (!isbj && audio != null) {
            Log.e("MusicService", "==========" + index + "===========");
            PreferenceHelper.write(getBaseContext(), "config",
                    "SPCNOWINDEX", index);
            PreferenceHelper.write(getBaseContext(), "config",
                    "SPCNOWMNAME", audio.getTitle());
            PreferenceHelper.write(getBaseContext(), "config",
                    "SPCNOWMAUTHOR", audio.getArtist());
        }
    }

    /**
     * Plays rawlist[rawindex]. From IDLE it builds a new prepared player, from STOPPED it prepares
     * the existing one synchronously, and in other states it starts whatever player is current.
     */
    private void bjplay() throws IOException {

        if (mstate == MplayState.IDLE) {
            // MediaPlayer.create returns an already prepared player, so it can start without
            // prepare. Listeners must be attached again on the new instance; the old one is released.
            mplayer.release();
            mplayer = MediaPlayer.create(this, rawlist[rawindex]);

            mplayer.setOnErrorListener(this);
            mplayer.setOnPreparedListener(this);
            mplayer.setOnCompletionListener(this);
        } else if (mstate == MplayState.STOPPED) {
            mplayer.prepare();
            changeState(MplayState.PREPARED);
        }

        // Playback begins only when focus is granted; otherwise the state stays as set above.
        if (requestAudioFocus()) {
            mplayer.start();
            changeState(MplayState.STARTED);
        }
    }

    /**
     * 暂停
     */

    public void pause() {
        // Only a playing player can pause, and it gives up focus so that other audio can take
        // over.
        if (mstate == MplayState.STARTED) {
            mplayer.pause();
            changeState(MplayState.PAUSED);
            releaseAudioFocus();
        }
    }

    /**
     * 停止播放
     */

    public void stop() {
        // STOPPED is accepted so that a repeated stop is allowed; after stop, start prepares the
        // player again.
        if (mstate == MplayState.STARTED || mstate == MplayState.PAUSED || mstate == MplayState
                .COMPLETED || mstate == MplayState.STOPPED) {
            mplayer.stop();
            changeState(MplayState.STOPPED);
            releaseAudioFocus();
        }
    }

    /**
     * 下一首
     */
    public void next() {
        if (list != null && !isbj) {
            // Wraps to the first song past the end: with 3 songs, index 2 becomes 0.
            index++;
            if (index == list.size())
                index = 0;
            final Audio audio = list.get(index);
            start(audio);
        }
    }

    /**
     * 循环播放
     */
    private void recyle() {
        if (list != null && !isbj) {
            // Replays the song at index; start resets the player and prepares the song again from
            // the beginning.
            Audio audio = list.get(index);
            start(audio);
        }
    }

    /**
     * 随机播放
     */
    private void sprandom() {
        if (list != null && !isbj) {
            // Math.random is below 1, so the position runs from 0 to size-1: with 4 songs, 0.9
            // gives 3. start then sets index from the chosen song.
            int position = (int) (list.size() * Math.random());

            Log.e("RANDOM", "=======" + position + "=====");
            Audio audio = list.get(position);
            start(audio);
        }
    }

    /**
     * 前一首
     */

    public void forward() {
        if (list != null && !isbj) {
            // Wraps to the last song before the start: with 5 songs, index 0 becomes 4.
            index--;
            if (index < 0)
                index = list.size() - 1;
            Audio audio = list.get(index);
            start(audio);
        }
    }

    /**
     * 播放进度
     *
     * @param progress
     */

    public void setprogress(int progress) {
        //在播放与暂停与准备之后能更新进度
        if (mstate == MplayState.PREPARED || mstate == MplayState.STARTED || mstate == MplayState
                .PAUSED || mstate == MplayState.COMPLETED)
            mplayer.seekTo(progress);
    }

    /**
     * 当前播放进度
     *
     * @return
     */
    public int backcurention() {
        // Gives the position only while the player reports that it is playing, so a paused or
        // preparing player gives 0.
        return (mstate == MplayState.STARTED || mstate == MplayState.PAUSED || mstate == MplayState
                .PREPARING) && mplayer.isPlaying()
                ? mplayer.getCurrentPosition() : 0;
    }

    /**
     * 当前播放的总时长
     *
     * @return
     */
    public int backdurtation() {
        // Reads the duration in any tracked state except IDLE, END and ERROR; those give 0.
        return (mstate == MplayState.INITIALIZED || mstate == MplayState.PREPARED || mstate ==
                MplayState
                        .PREPARING ||
                mstate
                        == MplayState.STARTED || mstate == MplayState.PAUSED || mstate ==
                MplayState.STOPPED ||
                mstate
                        == MplayState
                .COMPLETED) ?
                mplayer.getDuration()
                : 0;
    }

    /**
     * 切换策略
     *
     * @param modle
     */

    public void chModel(int modle) {
        if (modle <= MplayState.RECICLEONE || modle >= MplayState.RECYLE) {
            // onCompletion uses this mode, and it is saved under the key that onStartCommand reads
            // back.
            MODEL = modle;
            PreferenceHelper.write(getBaseContext(), "config", "SPCNOWMODEL", MODEL);
        }
    }

    /**
     * 获取到当前模式
     *
     * @return
     */

    public int getModel() {
        return MODEL;
    }

    /**
     * 是否在播放音乐
     *
     * @return
     */
    public boolean isplaying() {
        // False before the first player is created and after onDestroy has dropped it.
        return mplayer != null && mplayer.isPlaying();
    }


    /**
     * 是否为伴奏模式
     *
     * @param isbj
     */
    public void setBJmodel(boolean isbj) {
        // Acts only when the mode changes; init creates the player or resets it to IDLE before
        // rawlist is filled.
        if (this.isbj != isbj) {
            this.isbj = isbj;
            //创建资源
            init();
            if (this.isbj) {
                //添加所有raw资源
                rawlist = new int[]{
                        R.raw.audio1,
                        R.raw.audio2,
                };
            }

        }
    }

    //绑定器，持有对service的引用
    public static class ServiceBinder extends Binder {
        /**
         * Bound clients call getMservice to reach this service object directly.
         */
        private MusicService mservice = null;

        public ServiceBinder(MusicService service) {
            mservice = service;
        }

        public MusicService getMservice() {
            return mservice;
        }
    }

    //对返回顶级对象进行监听
    public void setbackobjectListener(backobjectListener listener) {
        // One listener at a time; a new call replaces the previous one.
        this.listener = listener;
    }


    //开始播放一首歌曲时回调
    public static interface backobjectListener {
        /**
         * Called from start with the song being prepared, in list mode only.
         */
        public void backaudio(Audio audio);
    }

    /**
     * 改变状态
     *
     * @param mtypestate
     */
    private void changeState(int mtypestate) {
        // Records the code only; it does not query the MediaPlayer's real state.
        this.mstate = mtypestate;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // The player is released and dropped, and the state END records that.
        if (mplayer != null) {
            mplayer.release();
            mplayer = null;
            changeState(MplayState.END);
        }
        releaseAudioFocus();
        PreferenceHelper.write(getBaseContext(), "config", "SPCNOWSTATE", 1);
    }
}
