/*
 * Keeps the local SQLite database "baoerji.db" with three tables: scanned songs, headphones with
 * their progress fields, and received push messages. getIntance shares one helper per application
 * context. Each query method runs a query, copies the cursor rows into entity objects and closes
 * the cursor. Bulk song inserts and deletes each run in one transaction. Songs and headphones come
 * back in insertion order, messages newest first. The Context parameters of the public methods are
 * not used.
 */
package com.fenterio.baoerji.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.util.Log;

import com.fenterio.baoerji.entity.ErjiEntity;
import com.fenterio.baoerji.entity.MsgEntity;
import com.fenterio.baoerji.utils.music.Audio;

import java.util.ArrayList;

/**
 * 本地数据库：歌曲(song)、煲机耳机(erji)、推送消息(msg)三张表
 */
public class BJsqlDBmanager extends SQLiteOpenHelper {
    private static final String TAG = "BJsqlDBmanager";
    /**
     * The column order here fixes the cursor indexes 0 to 10 that querySongs reads, so the two
     * must change together.
     */
    private static final String[] SONG_COLS = {"path", "title", "artist", "duration", "album", "artistKey",
            "composer", "mimeType", "displayName", "albumKey", "titleKey"};
    private static BJsqlDBmanager instance;
    private Context appContext;

    private BJsqlDBmanager(Context appContext) {
        // Version 1. Since onUpgrade does nothing, raising the version would keep the existing
        // tables as they are.
        super(appContext, "baoerji.db", null, 1);
        this.appContext = appContext;
    }

    // 每个应用一个实例；应用换了（测试里每次都是新的应用）就重建
    public static synchronized BJsqlDBmanager getIntance(Context context) {
        Context app = context.getApplicationContext();
        // Application contexts are compared by identity. Before a new helper is made, the old one
        // is closed so its connection is not left open.
        if (instance == null || instance.appContext != app) {
            if (instance != null) {
                instance.close();
            }
            instance = new BJsqlDBmanager(app);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file is first created.
        db.execSQL("CREATE TABLE song (_id INTEGER PRIMARY KEY AUTOINCREMENT, path TEXT, title TEXT, artist TEXT,"
                + " duration INTEGER, album TEXT, artistKey TEXT, composer TEXT, mimeType TEXT, displayName TEXT,"
                + " albumKey TEXT, titleKey TEXT)");
        db.execSQL("CREATE TABLE erji (id INTEGER PRIMARY KEY AUTOINCREMENT, progress INTEGER, over INTEGER,"
                + " erjiname TEXT, bjtime TEXT, bjmodlenow TEXT, bjnowtime TEXT, isbj INTEGER)");
        db.execSQL("CREATE TABLE msg (_id INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER, content TEXT, ctime TEXT,"
                + " module INTEGER, type INTEGER, picture TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // ---------------- 歌曲 ----------------
    public ArrayList<Audio> queryAll(Context ctx) {
        return querySongs(null, null);
    }

    public ArrayList<Audio> queryfrDB(Context ctx, String keyword) {
        // Substring match on the title: the keyword "love" becomes "%love%". The keyword is bound
        // as an argument, but any % or _ in it still acts as a wildcard, and a null keyword
        // becomes "%null%".
        return querySongs("title LIKE ?", new String[]{"%" + keyword + "%"});
    }

    private ArrayList<Audio> querySongs(String where, String[] args) {
        ArrayList<Audio> list = new ArrayList<>();
        // Ordered by _id, so songs come back in the order they were added.
        Cursor c = getReadableDatabase().query("song", SONG_COLS, where, args, null, null, "_id");
        while (c.moveToNext()) {
            Audio a = new Audio();
            a.setPath(c.getString(0));
            a.setTitle(c.getString(1));
            a.setArtist(c.getString(2));
            a.setDuration(c.getInt(3));
            a.setAlbum(c.getString(4));
            a.setArtistKey(c.getString(5));
            a.setComposer(c.getString(6));
            a.setMimeType(c.getString(7));
            a.setDisplayName(c.getString(8));
            a.setAlbumKey(c.getString(9));
            a.setTitleKey(c.getString(10));
            list.add(a);
        }
        c.close();
        return list;
    }

    public void addAll(Context ctx, ArrayList<Audio> list) {
        SQLiteDatabase db = getWritableDatabase();
        // One transaction for the whole list. If the loop throws (for example on a null element),
        // endTransaction runs without setTransactionSuccessful and rolls back every insert.
        db.beginTransaction();
        try {
            for (Audio a : list) {
                ContentValues v = new ContentValues();
                v.put("path", a.getPath());
                v.put("title", a.getTitle());
                v.put("artist", a.getArtist());
                v.put("duration", a.getDuration());
                v.put("album", a.getAlbum());
                v.put("artistKey", a.getArtistKey());
                v.put("composer", a.getComposer());
                v.put("mimeType", a.getMimeType());
                v.put("displayName", a.getDisplayName());
                v.put("albumKey", a.getAlbumKey());
                v.put("titleKey", a.getTitleKey());
                // path is not unique, so adding the same song twice stores two rows.
                db.insert("song", null, v);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void deleteAll() {
        getWritableDatabase().delete("song", null, null);
    }

    public boolean delete(ArrayList<Audio> list) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (Audio a : list) {
                // Deletes by path, so every row with that path goes, duplicates included. If any
                // delete throws, the method returns false and the whole batch is rolled back.
                db.delete("song", "path = ?", new String[]{a.getPath()});
            }
            db.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "delete songs", e);
            return false;
        } finally {
            db.endTransaction();
        }
    }

    // ---------------- 煲机耳机 ----------------
    public ErjiEntity queryfrDBerji(Context ctx, String erjiname) {
        ArrayList<ErjiEntity> list = queryErji("erjiname = ?", new String[]{erjiname});
        // Returns the matching row with the lowest id, or null when no name matches.
        return list.isEmpty() ? null : list.get(0);
    }

    public ArrayList<ErjiEntity> queryAllerji(Context ctx) {
        return queryErji(null, null);
    }

    private ArrayList<ErjiEntity> queryErji(String where, String[] args) {
        ArrayList<ErjiEntity> list = new ArrayList<>();
        Cursor c = getReadableDatabase().query("erji", null, where, args, null, null, "id");
        while (c.moveToNext()) {
            Bundle b = new Bundle();
            // Columns are looked up by name because the query selects every column (null
            // projection).
            for (String col : new String[]{"id", "progress", "over", "isbj"}) {
                b.putInt(col, c.getInt(c.getColumnIndex(col)));
            }
            for (String col : new String[]{"erjiname", "bjtime", "bjmodlenow", "bjnowtime"}) {
                b.putString(col, c.getString(c.getColumnIndex(col)));
            }
            ErjiEntity erji = new ErjiEntity();
            erji.setData(b);
            list.add(erji);
        }
        c.close();
        return list;
    }

    public long addErji(String erjiname) {
        ContentValues v = new ContentValues();
        v.put("erjiname", erjiname);
        // A new headphone starts with zero progress, not over and not running, with mode "1". Its
        // times are stored as the text "0".
        v.put("bjtime", "0");
        v.put("bjmodlenow", "1");
        v.put("bjnowtime", "0");
        v.put("progress", 0);
        v.put("over", 0);
        v.put("isbj", 0);
        // Returns the new row id, or -1 if the insert failed.
        return getWritableDatabase().insert("erji", null, v);
    }

    public int updataeErji(ErjiEntity erji, ContentValues values) {
        try {
            // Matches on the entity's id, so the entity must come from a query. Returns the number
            // of rows changed, 0 if that id no longer exists, and -1 if the update throws.
            return getWritableDatabase().update("erji", values, "id = ?", new String[]{String.valueOf(erji.getId())});
        } catch (Exception e) {
            Log.e(TAG, "update erji", e);
            return -1;
        }
    }

    public boolean delete(ErjiEntity erji) {
        // True only if a row with that id existed.
        return getWritableDatabase().delete("erji", "id = ?", new String[]{String.valueOf(erji.getId())}) > 0;
    }

    // ---------------- 推送消息 ----------------
    public void addMsg(Context ctx, MsgEntity msg) {
        ContentValues v = new ContentValues();
        // The message's own id goes into the id column, while _id is the local key, so storing the
        // same message twice gives two rows.
        v.put("id", msg.getId());
        v.put("content", msg.getContent());
        v.put("ctime", msg.getCtime());
        v.put("module", msg.getModule());
        v.put("type", msg.getType());
        v.put("picture", msg.getPicture());
        getWritableDatabase().insert("msg", null, v);
    }

    // 最新的在前
    public ArrayList<MsgEntity> queryAllmsg(Context ctx) {
        ArrayList<MsgEntity> list = new ArrayList<>();
        Cursor c = getReadableDatabase().query("msg", new String[]{"id", "content", "ctime", "module", "type", "picture"},
                null, null, null, null, "_id DESC");
        while (c.moveToNext()) {
            MsgEntity msg = new MsgEntity();
            msg.setId(c.getInt(0));
            msg.setContent(c.getString(1));
            msg.setCtime(c.getString(2));
            msg.setModule(c.getInt(3));
            msg.setType(c.getInt(4));
            msg.setPicture(c.getString(5));
            list.add(msg);
        }
        c.close();
        return list;
    }

    public void deleteAllmsg() {
        getWritableDatabase().delete("msg", null, null);
    }
}
