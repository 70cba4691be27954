package com.fenterio.baoerji.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenterio.baoerji.R;

import java.util.ArrayList;

/**
 * The A-Z,# index bar beside the song list: one letter a row. Every bind clears the row's
 * background, so only the row the caller highlights after notifyDataSetChanged stands out.
 */
public class IndexMadapter extends BaseAdapter {

    private ArrayList<String> list;
    private Context mcontext;

    public IndexMadapter(ArrayList<String> list, Context context) {
        this.list = list;
        this.mcontext = context;
    }

    @Override
    public int getCount() {
        return list != null ? list.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        View v = convertView;
        if (v == null) {
            v = LayoutInflater.from(mcontext).inflate(R.layout.item_indexm, null);
        }
        ((TextView) v.findViewById(R.id.tv_indexm)).setText(list.get(i));
        v.setBackgroundColor(Color.TRANSPARENT);
        return v;
    }
}
