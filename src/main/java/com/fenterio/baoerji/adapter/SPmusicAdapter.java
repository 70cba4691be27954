/*
 * Shows Audio items as a numbered list with title, artist and a delete icon. A touch that ends on
 * the delete icon reports the row's position to the IndexCurrentClickListener set through
 * setIndexCurrentClickListener.
 */
package com.fenterio.baoerji.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenterio.baoerji.R;
import com.fenterio.baoerji.utils.music.Audio;
import com.fenterio.baoerji.viewholder.ViewHolder;

import java.util.ArrayList;

public class SPmusicAdapter extends BaseAdapter{

    private ArrayList<Audio> list;
    private Context mcon;

    public SPmusicAdapter(Context context, ArrayList<Audio> list) {
        this.list = list;
        this.mcon = context;
    }

    @Override
    public int getCount() {
        return list != null? list.size() : 0;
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
        Audio audio = list.get(i);
        ViewHolder holder = null;
        View v = convertView;
        if(convertView != null){
            holder = (ViewHolder) v.getTag();
        }else{
            v = LayoutInflater.from(mcon).inflate(R.layout.item_splastnow, null);
            holder = new ViewHolder();
            holder.ivdelete = (ImageView)v.findViewById(R.id.spdelete);
            holder.tvname = (TextView)v.findViewById(R.id.sname);
            holder.tvarter = (TextView)v.findViewById(R.id.sartist);
            holder.tvindex = (TextView)v.findViewById(R.id.spindex);
            v.setTag(holder);
        }
        holder.tvname.setText(audio.getTitle());
        // An artist of exactly "<unknown>" hides the artist line; the else branch restores it for
        // recycled rows.
        if("<unknown>".equals(audio.getArtist())){
            holder.tvarter.setVisibility(View.GONE);
        }else{
            holder.tvarter.setText(audio.getArtist());
            holder.tvarter.setVisibility(View.VISIBLE);
        }
        final int finalPosition = i;
        // Returning true consumes every touch event on the icon, and only ACTION_UP fires the
        // callback. A listener must be set before the first tap, because it is called without a
        // null check.
        holder.ivdelete.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP){
                    // finalPosition is captured before i is incremented below, so the listener
                    // gets the 0-based position.
                    listener.indexcurrent(finalPosition);
                    Log.e("SPADATPER", "=====delete处理TOUCH2="+v.getId()+"===");
                }
                return true;
            }
        });
        // The label is 1-based and padded to two digits: position 0 shows "01" and position 9
        // shows "10".
        i++;
        if(i <10){
            holder.tvindex.setText("0"+i);
        }else{
            holder.tvindex.setText(String.valueOf(i));
        }
        return v;
    }
    public interface IndexCurrentClickListener{
        public void indexcurrent(int i);
    }
    private IndexCurrentClickListener listener;
    public void setIndexCurrentClickListener(IndexCurrentClickListener l){
        listener = l;
    }
}
