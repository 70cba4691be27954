/*
 * Wraps a MediaScannerConnection so a file can be handed to the media scanner and an optional
 * listener told when the scan finishes. scan stores the path and either scans at once or connects
 * first, letting onMediaScannerConnected start the scan; onScanCompleted then notifies the
 * listener and disconnects.
 */
package com.fenterio.baoerji.utils.music;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

public class MediaScann implements MediaScannerConnection.MediaScannerConnectionClient {

    private MediaScannerConnection mConnection;
    /**
     * Holds the last path passed to scan, read by onMediaScannerConnected once the connection
     * comes up.
     */
    private String mPath;
    private String mMimeType;
    private Scannoklistener listener;   //扫描结束 回调通知

    /**
     * @param mimeType mp3 mp4 音频 视频
     */
    public MediaScann(Context ctx, String mimeType) {
        mMimeType = mimeType;
        mConnection = new MediaScannerConnection(ctx, this);
    }

    /**
     * @param mPath   String path = file.getAbsolutePath (getAbsolutePath() 函数来获得文件的绝对路径);
     */
    public void scan(String mPath) {
        this.mPath = mPath;
        Log.e("scan", "path=" + mPath);
        if (mConnection.isConnected()) {
            mConnection.scanFile(this.mPath, this.mMimeType);
        } else {
            mConnection.connect();    //先连接，连接成功后再扫描
        }
    }

    /**
     * 重写连接完成的方法
     */
    @Override
    public void onMediaScannerConnected() {
        this.mConnection.scanFile(mPath, mMimeType);  //连接后启动扫描
    }

    /**
     * 重写扫描完成的方法
     */
    @Override
    public void onScanCompleted(String path, Uri uri) {
        if (uri != null) {
            Log.e("scan", "=path:" + path + "===uri:" + uri.getPath() + "==");
        } else {
            Log.e("scan", "=path:" + path + "===uri:" + uri + "==");
        }
        if (listener != null) {
            listener.isokscann();   //扫描结束，回调通知 自身调用接口的组件
        }
        // Disconnecting after each completion means the next scan call goes through connect again.
        disConnected();
    }

    /**
     * 断开连接
     */
    public void disConnected() {
        if (mConnection.isConnected()) {
            mConnection.disconnect();
        }
    }


    public interface Scannoklistener{
        void isokscann();
    }
    public void setScannokListener(Scannoklistener listener){
        this.listener=listener;
    }


}
