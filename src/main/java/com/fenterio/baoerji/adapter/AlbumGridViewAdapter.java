/*
 * Backs the album picker grid: each cell decodes a downsampled thumbnail of its ImageItem's file
 * and shows a toggle that is checked when the item is in the selected list. The choose button is
 * shown only for selected items. The adapter only reads both lists. A click on a toggle goes to
 * the registered OnItemClickListener with the toggle, the position, the checked state after the
 * click, the choose button and the multi-select flag. The listener must update selectedDataList
 * itself and then refresh the grid.
 */
package com.fenterio.baoerji.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ToggleButton;

import com.fenterio.baoerji.R;
import com.fenterio.baoerji.utils.picture.ImageItem;

import java.util.ArrayList;

/**
 * 相册图片格子：缩略图，盖在上面的选择按钮，选中标记
 */
public class AlbumGridViewAdapter extends BaseAdapter {
    // 缩略图边长(像素)
    private static final int THUMB_SIDE = 200;
    private Context mContext;
    private ArrayList<ImageItem> dataList;
    /**
     * Items currently picked. Membership is tested with contains, so it depends on ImageItem's
     * equals.
     */
    private ArrayList<ImageItem> selectedDataList;
    // 是否多选
    private boolean ismore;
    /**
     * May stay null; toggle clicks are then ignored.
     */
    private OnItemClickListener mOnItemClickListener;

    public AlbumGridViewAdapter(Context ctx, ArrayList<ImageItem> dataList,
                                ArrayList<ImageItem> selectedDataList, boolean ismore) {
        mContext = ctx;
        this.dataList = dataList;
        this.selectedDataList = selectedDataList;
        this.ismore = ismore;
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Object getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // Views are inflated only when no recycled cell is offered; a recycled cell brings its
        // ViewHolder in the tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_album, parent, false);
            holder.imageView = (ImageView) convertView.findViewById(R.id.iv_albumimg);
            holder.toggleButton = (ToggleButton) convertView.findViewById(R.id.tb_album);
            holder.chooseBt = (Button) convertView.findViewById(R.id.btn_choose);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ImageItem item = dataList.get(position);
        // 缩小采样得到缩略图
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode reads only the image size into options and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(item.getImagePath(), options);
        // The sample size is the shorter side divided by THUMB_SIDE, and at least 1. A 4000x3000
        // photo gives 3000/200 = 15; a 150-pixel image gives 0, which becomes 1.
        options.inSampleSize = Math.max(1, Math.min(options.outWidth, options.outHeight) / THUMB_SIDE);
        options.inJustDecodeBounds = false;
        holder.imageView.setImageBitmap(BitmapFactory.decodeFile(item.getImagePath(), options));

        // The toggle and the choose button are reset on every bind, because a recycled cell may
        // still show another item's state.
        boolean selected = selectedDataList.contains(item);
        holder.toggleButton.setChecked(selected);
        holder.chooseBt.setVisibility(selected ? View.VISIBLE : View.GONE);
        // A new listener is set on every bind, so a recycled cell reports its current position
        // rather than the position it was first created for.
        holder.toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(holder.toggleButton, position,
                            holder.toggleButton.isChecked(), holder.chooseBt, ismore);
                }
            }
        });
        return convertView;
    }

    public void setOnItemClickListener(OnItemClickListener l) {
        mOnItemClickListener = l;
    }

    public interface OnItemClickListener {
        void onItemClick(ToggleButton view, int position, boolean isChecked, Button chooseBt, boolean ismore);
    }

    static class ViewHolder {
        ImageView imageView;
        ToggleButton toggleButton;
        Button chooseBt;
    }
}
