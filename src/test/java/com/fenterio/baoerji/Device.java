package com.fenterio.baoerji;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore.Audio.Media;
import android.provider.MediaStore.Images;

import com.fenterio.baoerji.config.UserConfig;
import com.fenterio.baoerji.utils.XHttp;
import com.fenterio.baoerji.utils.music.MusicService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;

import standin.StandInServer;

/** The phone's part in the tests and the start: the stand-in server is up, and the system binds MusicService. */
public final class Device {

    private static final List<Object[]> LIBRARY = new ArrayList<>();
    private static final List<Object[]> PICTURES = new ArrayList<>();

    private Device() {
    }

    /**
     * Starts the stand-in server (once) and hands MyApplication its bound MusicService, as the system would.
     * The member in memory is read again from this start's preferences, as a new process would, and the
     * player knows the length of the app's own sounds (1 s each).
     */
    public static MusicService start() {
        StandInServer.start();
        MusicService service = Robolectric.buildService(MusicService.class).create().startCommand(0, 1).get();
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        app.onServiceConnected(new ComponentName(app, MusicService.class), service.onBind(null));
        UserConfig.read(app);
        for (int raw : new int[]{R.raw.audio1, R.raw.audio2}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + raw),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        return service;
    }

    /** Idles the main looper until the app's worker threads have brought `done` about (at most 20 s). */
    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Runs `tap` with the phone's network down (every connection to a server is refused) and waits until
     * the screen shows `toast`, its progress dialog closed.
     */
    public static void failsOffline(Runnable tap, String toast) {
        try {
            Field client = XHttp.class.getDeclaredField("client");
            client.setAccessible(true);
            ((OkHttpClient) client.get(null)).connectionPool().evictAll();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        for (String p : new String[]{"http.proxyHost", "https.proxyHost"}) System.setProperty(p, "127.0.0.1");
        for (String p : new String[]{"http.proxyPort", "https.proxyPort"}) System.setProperty(p, "1");
        try {
            ShadowToast.reset();
            tap.run();
            waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            for (String p : new String[]{"http.proxyHost", "https.proxyHost", "http.proxyPort", "https.proxyPort"}) {
                System.clearProperty(p);
            }
        }
    }

    /**
     * Puts songs on the phone, each {title, artist, length in ms}: rows of its media library, in this order,
     * and files /sdcard/Music/N.mp3 whose length the player knows.
     */
    public static void songs(String[][] songs) {
        LIBRARY.clear();
        for (int i = 0; i < songs.length; i++) {
            String path = "/sdcard/Music/" + i + ".mp3";
            int ms = Integer.parseInt(songs[i][2]);
            LIBRARY.add(new Object[]{i + 1, path, songs[i][0], songs[i][1], ms, "Album", "ak", null,
                    "audio/mpeg", i + ".mp3", "alk", "tk"});
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(ms, 0));
        }
        Robolectric.setupContentProvider(MediaLibrary.class, "media");
    }

    /**
     * Puts pictures on the phone, each {file name, colour, album}: JPEG files in DCIM/album, and rows of its
     * media library in this order.
     */
    public static void pictures(Object[][] pictures) throws IOException {
        PICTURES.clear();
        for (Object[] p : pictures) {
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), (String) p[2]);
            dir.mkdirs();
            File f = new File(dir, (String) p[0]);
            Bitmap bm = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
            bm.eraseColor((Integer) p[1]);
            try (FileOutputStream out = new FileOutputStream(f)) {
                bm.compress(Bitmap.CompressFormat.JPEG, 95, out);
            }
            PICTURES.add(new Object[]{f.getPath(), String.valueOf(p[2].hashCode()), p[2]});
        }
        Robolectric.setupContentProvider(MediaLibrary.class, "media");
    }

    /** The phone's media library (authority "media"): its audio and images tables hold what was put on the phone. */
    public static class MediaLibrary extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            if (uri.getPath().contains("/images/")) {
                MatrixCursor c = new MatrixCursor(projection);
                List<String> cols = Arrays.asList(Images.Media.DATA, Images.Media.BUCKET_ID, Images.Media.BUCKET_DISPLAY_NAME);
                for (Object[] row : PICTURES) {
                    Object[] out = new Object[projection.length];
                    for (int i = 0; i < projection.length; i++) {
                        out[i] = cols.contains(projection[i]) ? row[cols.indexOf(projection[i])] : null;
                    }
                    c.addRow(out);
                }
                return c;
            }
            MatrixCursor c = new MatrixCursor(new String[]{Media._ID, Media.DATA, Media.TITLE, Media.ARTIST,
                    Media.DURATION, Media.ALBUM, Media.ARTIST_KEY, Media.COMPOSER, Media.MIME_TYPE,
                    Media.DISPLAY_NAME, Media.ALBUM_KEY, Media.TITLE_KEY});
            for (Object[] row : LIBRARY) {
                c.addRow(row);
            }
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
