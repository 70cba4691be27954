/*
 * Binds ErjiEntity items to rows that show a name, a progress bar, a percent label and an icon
 * placed along the bar. getView takes the larger of the stored progress and a value computed from
 * bjtime, and sets the bar to it. updateprogress then moves the label and the icon to that spot,
 * using forwardint as an offset. Rows are recycled through a ViewHolder kept in the view's tag.
 */
package com.fenterio.baoerji.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenterio.baoerji.R;
import com.fenterio.baoerji.entity.ErjiEntity;
import com.fenterio.baoerji.utils.DensityUtils;
import com.fenterio.baoerji.viewholder.ViewHolder;

import java.util.ArrayList;

public class BjschedulAdapter extends BaseAdapter{

    private ArrayList<ErjiEntity> list;
    private Context mcon;

    public BjschedulAdapter(Context context, ArrayList<ErjiEntity> list) {
        this.list = list;
        this.mcon = context;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so getView is not asked for rows and its unguarded list.get
        // is not reached.
        return list != null? list.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        return list != null? list.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        View v = convertView;
        ViewHolder holder = null;
        if(convertView != null){
            holder = (ViewHolder) v.getTag();
        }else{
            holder = new ViewHolder();
            v = LayoutInflater.from(mcon).inflate(R.layout.item_baoji, viewGroup, false);
            holder.ivdelete = (ImageView) v.findViewById(R.id.iv_pb);
            holder.tvname = (TextView) v.findViewById(R.id.baojiname);
            holder.tvindex = (TextView) v.findViewById(R.id.tv_pbprocess);
            holder.pb = (ProgressBar) v.findViewById(R.id.pb);
            v.setTag(holder);
        }
        ErjiEntity erji = list.get(i);
        holder.tvname.setText(erji.getErjiname());
        int gress1 = erji.getProgress();
        // bjtime must be an integer string, or parseInt throws NumberFormatException.
        int gress2 = Integer.parseInt(erji.getBjtime());
        // Example: bjtime "1500" gives 1500 / 3000 * 100 = 50, and with progress 20 the bar gets
        // 50. Nothing caps the value, so "4500" gives 150, which updateprogress handles like 100.
        int gress = Math.max((int) (1.0f * gress2 / 3000 * 1.0f * 100), gress1);
        holder.pb.setProgress(gress);
        updateprogress(holder, gress);
        return v;
    }

    private void updateprogress(ViewHolder holder, int gress) {
        // 得到进度条宽度
        double avg = (DensityUtils.getScreenW(mcon) + DensityUtils.dip2px(mcon,10)) / 100.0;
        double pro = avg * gress;
        // 得到进度对应图标的位置
        RelativeLayout.LayoutParams param1 = (RelativeLayout.LayoutParams) holder.tvindex.getLayoutParams();
        RelativeLayout.LayoutParams param2 = (RelativeLayout.LayoutParams) holder.ivdelete.getLayoutParams();
        // Each branch sets ALIGN_PARENT_RIGHT on or off explicitly, because a recycled row would
        // otherwise keep the previous item's rule.
        if (gress > 0 && gress < 100) {
            param1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            param1.leftMargin = (int) pro + forwardint(gress);
            param2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            param2.leftMargin = (int) pro + forwardint(gress) + DensityUtils.dip2px(mcon, 8);
        } else if (gress == 0) {
            param1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            param1.leftMargin = DensityUtils.dip2px(mcon, 12);
            param2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            param2.leftMargin = DensityUtils.dip2px(mcon, 12);
        } else {
            param1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            param1.leftMargin = 0;
            param2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            param2.leftMargin = 0;
        }
        param2.addRule(RelativeLayout.BELOW, R.id.pb);
        holder.ivdelete.setLayoutParams(param2);
        param1.addRule(RelativeLayout.BELOW, R.id.iv_pb);
        holder.tvindex.setText(String.valueOf(gress) + "%");
        holder.tvindex.setLayoutParams(param1);
    }

    /**
     * Example: gress 25 gives dip2px((int)(15 - 15)) minus 20, and gress 50 gives dip2px((int)(15
     * - 20)) minus 75. The int cast truncates the fractional part.
     */
    private int forwardint(double gress){
        int back = 0;
        if(gress <= 40){
            back = DensityUtils.dip2px(mcon, (int) (15 - (gress * 0.6)))-20;
        }else{
            back = DensityUtils.dip2px(mcon, (int) (15 - (gress * 0.4)))-75;
        }
        return back;
    }
}
