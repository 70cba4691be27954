/*
 * Binds a grid of icon-and-label cells and recycles each cell's views through a ViewHolder kept in
 * its tag.
 */
package com.fenterio.baoerji.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenterio.baoerji.R;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * 我的界面的功能格子：图标"img"和名称"tv"
 */
public class GvmyAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * A raw list whose elements getView casts to HashMap<String, Object>.
     */
    private LinkedList list;

    public GvmyAdapter(Context ctx, LinkedList list) {
        mContext = ctx;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // Inflating with the parent but without attaching keeps the layout parameters without
            // adding the view to the grid twice.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_gvmy, parent, false);
            holder.img = (ImageView) convertView.findViewById(R.id.iv_gvmy);
            holder.tv = (TextView) convertView.findViewById(R.id.tv_gvmy);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Each element must be a HashMap with an Integer under "img" and a String under "tv".
        // Another element type throws ClassCastException, and a missing "img" unboxes null and
        // throws NullPointerException.
        HashMap<String, Object> map = (HashMap<String, Object>) list.get(position);
        holder.img.setImageResource((Integer) map.get("img"));
        holder.tv.setText((String) map.get("tv"));
        return convertView;
    }

    static class ViewHolder {
        ImageView img;
        TextView tv;
    }
}
