/*
 * Binds MsgEntity items to item_msg2 rows, with one of two layouts chosen by message type. Type 1
 * shows the tag text, hides the icon and indents the content. Other types place the content right
 * of the icon and fetch its picture through AsyncImgLoader. Both branches rewrite the content and
 * time layout params on every bind, because recycled rows still carry the params of the type they
 * showed before.
 */
package com.fenterio.baoerji.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenterio.baoerji.R;
import com.fenterio.baoerji.entity.MsgEntity;
import com.fenterio.baoerji.utils.AsyncImgLoader;
import com.fenterio.baoerji.utils.DensityUtils;

import java.util.ArrayList;

/**
 * 消息
 */
public class MsgAdapter extends BaseAdapter {
    private Context mContext = null;
    private ArrayList<MsgEntity> list;
    AsyncImgLoader loader;

    public MsgAdapter(Context ctx, ArrayList<MsgEntity> list) {
        mContext = ctx;
        this.list = list;
        loader = AsyncImgLoader.newInstance();
    }

    @Override
    public int getCount() {
        // There is no null guard here, so the list must not be null.
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null for every position, so callers must read items from their own list.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_msg2, parent, false);
            holder.tvtag = (TextView) convertView.findViewById(R.id.tvtag);
            holder.tvcontext = (TextView) convertView.findViewById(R.id.msgcontent);
            holder.tvtime = (TextView) convertView.findViewById(R.id.tvtime);
            holder.ico = (ImageView) convertView.findViewById(R.id.ivmsg);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        MsgEntity msg = list.get(position);
        if(msg.getType() == 1 ){
            holder.tvtag.setVisibility(View.VISIBLE);
            holder.ico.setVisibility(View.GONE);
            RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) holder.tvcontext.getLayoutParams();
            params1.leftMargin = DensityUtils.dip2px(mContext, 20);
            // Subject 0 removes the RIGHT_OF rule that the other branch sets, so the content no
            // longer anchors to the hidden icon.
            params1.addRule(RelativeLayout.RIGHT_OF, 0);
            holder.tvcontext.setLayoutParams(params1);
            RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) holder.tvtime.getLayoutParams();
            params2.setMargins(DensityUtils.dip2px(mContext, 20), DensityUtils.dip2px(mContext, 10), 0, DensityUtils.dip2px(mContext, 10));
            params2.addRule(RelativeLayout.BELOW, R.id.msgcontent);
            holder.tvtime.setLayoutParams(params2);
            // Only type 1 content gets the five-tab prefix; the other branch sets the content as
            // is.
            holder.tvcontext.setText("\t\t\t\t\t" + msg.getContent());
        }else{
            holder.tvtag.setVisibility(View.GONE);
            holder.ico.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) holder.tvcontext.getLayoutParams();
            params1.leftMargin = 0;
            params1.addRule(RelativeLayout.RIGHT_OF, R.id.ivmsg);
            holder.tvcontext.setLayoutParams(params1);
            RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) holder.tvtime.getLayoutParams();
            params2.setMargins(0, DensityUtils.dip2px(mContext, 5), 0, DensityUtils.dip2px(mContext, 10));
            params2.addRule(RelativeLayout.BELOW, R.id.msgcontent);
            holder.tvtime.setLayoutParams(params2);
            // The picture path is appended to a fixed host prefix. The full URL is also stored as
            // the icon's tag, so the callback can tell whether the row has since been reused.
            final String url ="http://www.media-host.example" + msg.getPicture();
            final  ViewHolder finalHolder1 = holder;
            holder.ico.setTag(url);
            Bitmap bitmap = loader.loadImg(url, new AsyncImgLoader.ImageCallback() {
                @Override
                public void imageLoaded(Bitmap bitmap, String imageUrl) {
                    // Applies the bitmap only while the row still shows the message it was
                    // requested for; a recycled row has the URL of its new message as tag.
                    if(imageUrl.equals(finalHolder1.ico.getTag())){
                        finalHolder1.ico.setImageBitmap(bitmap);
                    }
                }
            });
            // Whatever loadImg returns is set now, which replaces any bitmap left from the row's
            // previous message; the callback above sets the bitmap it delivers later.
            holder.ico.setImageBitmap(bitmap);
            holder.tvcontext.setText(msg.getContent());
        }
        // ctime must have at least ten characters. Only the first ten are shown, and a shorter
        // string makes substring throw StringIndexOutOfBoundsException.
        holder.tvtime.setText(msg.getCtime().substring(0, 10));
        return convertView;
    }

    /**
     * Holds the row's child views in its tag, so findViewById runs only when the row is inflated.
     */
    static class ViewHolder {
        TextView tvcontext;
        TextView tvtime;
        TextView tvtag;
        ImageView ico;
    }
}
