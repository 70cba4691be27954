/*
 * Binds the song search results list: each row shows the Audio's title and also its artist, unless
 * the artist is the "<unknown>" marker. Row views are recycled through the shared ViewHolder from
 * the viewholder package, which is stored in each view's tag.
 */
package com.fenterio.baoerji.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenterio.baoerji.R;
import com.fenterio.baoerji.utils.music.Audio;
import com.fenterio.baoerji.viewholder.ViewHolder;

import java.util.ArrayList;

/**
 * Search results: title and artist a row; getItem gives the song.
 */
public class QueryshowAdapter extends BaseAdapter {

    private ArrayList<Audio> list;
    private Context mcontext;

    public QueryshowAdapter(Context context, ArrayList<Audio> list) {
        this.list = list;
        this.mcontext = context;
    }

    @Override
    public int getCount() {
        // A null list shows no rows instead of throwing.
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
        Audio audio = list.get(i);
        ViewHolder holder;
        View v = convertView;
        if (convertView == null) {
            // Inflated with no parent, so the row's root layout parameters from the XML are not
            // applied.
            v = LayoutInflater.from(mcontext).inflate(R.layout.item_queryshow, null);
            holder = new ViewHolder();
            holder.tvname = (TextView) v.findViewById(R.id.tv_qname);
            holder.tvarter = (TextView) v.findViewById(R.id.tv_qartist);
            // The tag is set only on inflation, so any recycled view handed back here already
            // carries its holder.
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }
        holder.tvname.setText(audio.getTitle());
        // Like the other song lists, an unknown artist is not shown.
        if ("<unknown>".equals(audio.getArtist())) {
            holder.tvarter.setVisibility(View.GONE);
        } else {
            holder.tvarter.setText(audio.getArtist());
            // Visibility is reset to VISIBLE because a recycled row may have been hidden for an
            // unknown artist.
            holder.tvarter.setVisibility(View.VISIBLE);
        }
        return v;
    }
}
