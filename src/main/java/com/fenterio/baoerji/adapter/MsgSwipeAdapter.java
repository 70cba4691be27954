/*
 * Binds MsgEntity items to item_msg2 rows in two layouts by type, as MsgAdapter does. It also
 * makes each row's item_left area tappable, reporting onLeftItemClick with the row's position to a
 * listener set through setOnRightItemClickListener. Layout params are rewritten on every bind, so
 * a recycled row drops the other type's arrangement. A loaded picture is applied only if the
 * icon's tag still holds its URL.
 */
package com.fenterio.baoerji.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
public class MsgSwipeAdapter extends BaseAdapter {


    private Context mContext = null;

    private int mRightWidth = 0;
    AsyncImgLoader loader;
    private ArrayList<MsgEntity> list;

    public MsgSwipeAdapter(Context ctx, int rightWidth, ArrayList<MsgEntity> list) {
        mContext = ctx;
        mRightWidth = rightWidth;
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
        // Returns null for every position; the host reads items from the list it passed in.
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

            holder.item_left = (RelativeLayout) convertView.findViewById(R.id.item_left);

            holder.tvtag = (TextView) convertView.findViewById(R.id.tvtag);
            holder.tvcontext = (TextView) convertView.findViewById(R.id.msgcontent);
            holder.tvtime = (TextView) convertView.findViewById(R.id.tvtime);
            holder.ico = (ImageView) convertView.findViewById(R.id.ivmsg);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // item_left is reset to fill its parent on each bind. These are LinearLayout params, which
        // fit only if item_left's parent is a LinearLayout.
        holder.item_left.setLayoutParams(lp1);

        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(mRightWidth / 2, LinearLayout.LayoutParams.MATCH_PARENT);

        MsgEntity msg = list.get(position);
        // As in MsgAdapter, type 1 shows the tag and hides the icon, and other types show the icon
        // with their picture. Both branches reset RIGHT_OF and the margins because rows are recycled.
        if (msg.getType() == 1) {
            holder.tvtag.setVisibility(View.VISIBLE);
            holder.ico.setVisibility(View.GONE);
            RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) holder.tvcontext.getLayoutParams();
            params1.leftMargin = DensityUtils.dip2px(mContext, 20);
            // Subject 0 clears the RIGHT_OF rule that the icon branch adds.
            params1.addRule(RelativeLayout.RIGHT_OF, 0);
            holder.tvcontext.setLayoutParams(params1);
            RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) holder.tvtime.getLayoutParams();
            // Only the left margin is reset in both branches, so the time's top and bottom margins
            // keep their values from the layout.
            params2.leftMargin = DensityUtils.dip2px(mContext, 20);
            params2.addRule(RelativeLayout.BELOW, R.id.msgcontent);
            holder.tvtime.setLayoutParams(params2);
        } else {
            holder.tvtag.setVisibility(View.GONE);
            holder.ico.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) holder.tvcontext.getLayoutParams();
            params1.leftMargin = 0;
            params1.addRule(RelativeLayout.RIGHT_OF, R.id.ivmsg);
            holder.tvcontext.setLayoutParams(params1);
            RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) holder.tvtime.getLayoutParams();
            params2.leftMargin = 0;
            params2.addRule(RelativeLayout.BELOW, R.id.msgcontent);
            holder.tvtime.setLayoutParams(params2);
            // The full URL is stored as the icon's tag, so the callback below can compare against
            // it.
            final String url = "http://www.media-host.example" + msg.getPicture();
            final ViewHolder finalHolder1 = holder;
            holder.ico.setTag(url);
            Bitmap bitmap = loader.loadImg(url, new AsyncImgLoader.ImageCallback() {
                @Override
                public void imageLoaded(Bitmap bitmap, String imageUrl) {
                    // Applies the bitmap only while the row still shows the message it was
                    // requested for; a recycled row has the URL of its new message as tag.
                    if (imageUrl.equals(finalHolder1.ico.getTag())) {
                        finalHolder1.ico.setImageBitmap(bitmap);
                    }
                }
            });
            // Whatever loadImg returns is set at once, which replaces the picture of the row's
            // previous message.
            holder.ico.setImageBitmap(bitmap);
        }
        // Both types get the same three-tab prefix here.
        holder.tvcontext.setText("\t\t\t" + msg.getContent());
        // ctime needs at least ten characters, or substring throws.
        holder.tvtime.setText(msg.getCtime().substring(0, 10));
        // A new listener is attached on every bind, so the captured position matches the row's
        // current item. While mListener is null, taps do nothing.
        holder.item_left.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onLeftItemClick(v, position);
                }
            }
        });

        return convertView;
    }

    static class ViewHolder {
        RelativeLayout item_left;
        TextView tvcontext;
        TextView tvtime;
        TextView tvtag;
        ImageView ico;
    }

    //********************left_item的监听**************************/
    private onRightItemClickListener mListener = null;

    /**
     * 设置delete的监听
     *
     * @param listener
     */
    public void setOnRightItemClickListener(onRightItemClickListener listener) {
        // The click handlers read mListener when a tap happens, so a replaced listener applies to
        // all rows from the next tap on.
        mListener = listener;
    }

    public interface onRightItemClickListener {
        void onRightItemClick(View v, int position);

        /**
         * Receives the tapped item_left view and the row's position.
         */
        void onLeftItemClick(View v, int positon);
    }


}
