/*
 * Queries MediaStore for the external audio entries flagged as music and copies eleven columns of
 * each row into an Audio, in the order the provider returns them. When the sort argument is "NAME"
 * the list is then re-sorted by title ignoring case.
 */
package com.fenterio.baoerji.utils.music;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Reads the songs of the device's media library.
 */
public class MediaUtils {

    /**
     * @param sort "NAME" sorts the songs by title; any other value keeps the library's order.
     * @return the songs, empty (never null) when there are none
     */
    public static ArrayList<Audio> getAudioList(Context context, String sort) {
        ArrayList<Audio> list = new ArrayList<>();
        // A null projection asks for all columns; the selection keeps only rows whose IS_MUSIC
        // value is non-zero, and no sort order is requested.
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.Audio.Media.IS_MUSIC + " != 0", null, null);
        // The resolver can return null when the provider cannot be reached; the caller then gets
        // an empty list.
        if (cursor == null) {
            return list;
        }
        while (cursor.moveToNext()) {
            Audio audio = new Audio();
            // Column indexes are looked up by name on every row, so the column order of the result
            // does not matter.
            audio.setPath(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA)));
            audio.setTitle(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE)));
            audio.setArtist(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)));
            audio.setDuration(cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION)));
            audio.setAlbum(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM)));
            audio.setArtistKey(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_KEY)));
            audio.setComposer(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.COMPOSER)));
            audio.setMimeType(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.MIME_TYPE)));
            audio.setDisplayName(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME)));
            audio.setAlbumKey(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_KEY)));
            audio.setTitleKey(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE_KEY)));
            list.add(audio);
        }
        // Closed once all rows are copied, before the list is sorted.
        cursor.close();
        if ("NAME".equals(sort)) {
            Collections.sort(list, new Comparator<Audio>() {
                @Override
                public int compare(Audio lhs, Audio rhs) {
                    // Case is ignored, so "apple" sorts before "Banana"; Collections.sort is
                    // stable, so equal titles keep the library order.
                    return String.CASE_INSENSITIVE_ORDER.compare(lhs.getTitle(), rhs.getTitle());
                }
            });
        }
        return list;
    }
}
