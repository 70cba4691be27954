/*
 * One shared instance reads every image in external media storage, newest modified first, and
 * groups them by bucket id. Buckets keep the order in which each first appears, so the bucket
 * holding the newest image comes first. The grouping is cached in bucketList and rebuilt only on
 * refresh or after init receives a different context. init must run before the first
 * getImagesBucketList, because the query uses the stored context.
 */
package com.fenterio.baoerji.utils.picture;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 读取手机相册里的图片，按相册分组
 */
public class AlbumHelper {
    /**
     * Shared by every caller, so the cached buckets and the stored context are shared too.
     */
    private static AlbumHelper instance;
    private Context context;
    /**
     * Keyed by bucket id; insertion order is the order of first appearance in the date-sorted
     * query.
     */
    private LinkedHashMap<String, ImageBucket> bucketList = new LinkedHashMap<>();
    private boolean hasBuildImagesBucketList = false;

    private AlbumHelper() {
    }

    public static AlbumHelper getHelper() {
        if (instance == null) {
            instance = new AlbumHelper();
        }
        return instance;
    }

    public void init(Context context) {
        // A reference comparison: any other Context object marks the cache stale, and the next
        // read rebuilds it.
        if (this.context != context) {
            this.context = context;
            hasBuildImagesBucketList = false;
        }
    }

    /**
     * 得到相册列表，refresh 为 true 时重新读取
     */
    public List<ImageBucket> getImagesBucketList(boolean refresh) {
        if (refresh || !hasBuildImagesBucketList) {
            buildImagesBucketList();
        }
        // A new list of the cached buckets, so callers can reorder it; the bucket objects
        // themselves are the cached ones.
        return new ArrayList<>(bucketList.values());
    }

    private void buildImagesBucketList() {
        // Cleared first, so a refresh replaces the buckets instead of adding duplicate images to
        // them.
        bucketList.clear();
        String[] columns = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                columns, null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Indexes follow the columns array: 0 is the path, 1 the bucket id, 2 the bucket
                // name.
                String bucketId = cursor.getString(1);
                ImageBucket bucket = bucketList.get(bucketId);
                if (bucket == null) {
                    bucket = new ImageBucket();
                    bucket.imageList = new ArrayList<>();
                    // The bucket's name comes from the first row that belongs to it.
                    bucket.bucketName = cursor.getString(2);
                    bucketList.put(bucketId, bucket);
                }
                ImageItem item = new ImageItem();
                item.setImagePath(cursor.getString(0));
                bucket.imageList.add(item);
                // Kept equal to imageList's size.
                bucket.count++;
            }
            cursor.close();
        }
        // Set even when the query returned null, so an empty result stays cached until a refresh
        // or a new context.
        hasBuildImagesBucketList = true;
    }
}
