/*
 * Binds Audio items to rows with a title, an artist, an optional delete checkbox and an
 * alphabetical section header. The constructor builds indexmap in one pass through initIndex. That
 * pass uses getIndexAlpha to reduce each title to an uppercase pinyin initial or '#'. getView
 * shows the header only on the position recorded for the row's initial. Checkbox state comes from
 * candelete, ischeckall and signlist, and ischeckall overrides signlist.
 */
package com.fenterio.baoerji.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.github.stuxuhai.jpinyin.PinyinHelper;
import com.fenterio.baoerji.R;
import com.fenterio.baoerji.utils.music.Audio;
import com.fenterio.baoerji.viewholder.ViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MusicAdapter  extends BaseAdapter{

    private List<Audio> list;
    private Context mcontext;
    private boolean candelete;
    private boolean ischeckall;
    // 用于存储 首次出现 该Section首字符 的position, 如:  [0 , 3, 6, 17], "0"、"3"、"6"、"17"表示列表各组的上标, 即为关键字在原list中第几项
    private Map<String, Integer> indexmap; //indexmap< "A" , 0 >    indexmap< "B" , 3 >   indexmap< "M" , 6 >
    /**
     * Holds the positions whose checkbox shows as checked; it is replaced from outside through
     * setSignlist.
     */
    private ArrayList<Integer> signlist;
    // 存储 是否是 该首字母的第一个
    private boolean isFirstItemLetter = true;

    public MusicAdapter(Context context, List<Audio> list){
        this.list = list;
        this.mcontext = context;
        indexmap = new HashMap<>();
        signlist = new ArrayList<>();
        initIndex();
    }

    /**
     * 记录 根据字符索引 输入的 指定项  position(原list中第一次出现的  字符串 项)
     * 记录indexmap< "A" , 0 >    indexmap< "B" , 3 >   indexmap< "M" , 6 > ...
     */
    private void initIndex(){
        // The list must be non-empty, because index 0 is read unconditionally. The map is built
        // only here, in the constructor, so later changes to the list are not reflected in it.
        char muname = getIndexAlpha(0); // 排序后list的第1项首字符
        String current =String.valueOf(muname).toUpperCase();  // 缓存首字符
        for(int i = 0; i < list.size(); i++){
            char tempChar = getIndexAlpha(i); //循环取list的每项的首字符
            String tempFirstLetter = String.valueOf(tempChar);
            // Example with initials A, A, B, #, C: position 0 is recorded by the isFirstItemLetter
            // branch, then B at 2, # at 3 and C at 4, giving {A=0, B=2, #=3, C=4}. In an unsorted
            // list, an initial that reappears after a different one overwrites its earlier
            // position.
            if(!tempFirstLetter.equals(current) && tempChar>='A' && tempChar<='Z'){ // 去除当前已取得组别首字符tempFirstLetter，并限定范围是字母
                current = tempFirstLetter;  // 更新 当前首字符
                indexmap.put(current, i);   // 用 map 记录首字符对应的 position
            }else if(isFirstItemLetter){
                indexmap.put(current, i);   // 记录第1项的字符
            }else if("#".equals(tempFirstLetter) && !"#" .equals(current)){
                current = tempFirstLetter;
                indexmap.put(current, i);   // 记录 第一个非字母的 字符
            }
            // The flag is cleared after the first iteration, so only position 0 can take the
            // second branch.
            isFirstItemLetter = false;
        }
    }

    /**
     * 获取 首字符
     * @param position
     */
    private char getIndexAlpha(int position){
        String muname = list.get(position).getTitle();
        // A null title keeps '0', which is neither a letter nor '#'. initIndex therefore records
        // it only if it is at position 0, and elsewhere such rows get no header.
        char result = '0';  // 初始化 赋为 "0""1"都行
        if(muname !=null){
            result = PinyinHelper.getShortPinyin(muname).charAt(0); // 获得 取音频名称 拼音, 且只取首字母
            if(result >= 'a' && result <= 'z'){ // 为小写字母 则 转 大写
                // Subtracting 32 turns a lowercase ASCII letter into its uppercase form, for
                // example 'b' (98) into 'B' (66).
                result -= 32;
            }else if(result < 'A' || result > 'Z'){ // 限定 只作 A 到 Z 处理, 其他作 '#' 处理
                result = '#';
            }
        }
        return result;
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
        final Audio audio = list.get(i);
        ViewHolder holder = null;
        View v = convertView;
        if(convertView == null){
            v = LayoutInflater.from(mcontext).inflate(R.layout.item_musictype, null);
            holder = new ViewHolder();
            holder.cb = (CheckBox)v.findViewById(R.id.cb);
            holder.tvname = (TextView)v.findViewById(R.id.tv_muname);
            holder.tvarter = (TextView)v.findViewById(R.id.tv_muarter);
            holder.tvindex = (TextView)v.findViewById(R.id.tv_index);
            holder.devider = v.findViewById(R.id.v_devider);
            v.setTag(holder);
        }else{
            holder = (ViewHolder) v.getTag();
        }
        holder.tvname.setText(audio.getTitle());
        // An artist of exactly "<unknown>" hides the artist line; the else branch makes it visible
        // again for recycled rows.
        if("<unknown>".equals(audio.getArtist())){
            holder.tvarter.setVisibility(View.GONE);
        }else{
            holder.tvarter.setText(audio.getArtist());
            holder.tvarter.setVisibility(View.VISIBLE);
        }
        if(candelete){
            holder.cb.setVisibility(View.VISIBLE);
            // Check-all wins; otherwise a row is checked only if its position is in signlist, and
            // every other row is unchecked explicitly so recycled rows lose their old state.
            if(ischeckall){
                holder.cb.setChecked(true);
            }else{
                if(signlist.contains(i)){
                    holder.cb.setChecked(true);
                }else{
                    holder.cb.setChecked(false);
                }
            }
        }else{
            holder.cb.setVisibility(View.GONE);
        }

        String alpha = String.valueOf(getIndexAlpha(i)).toUpperCase();  // 本项首字符
        // The null check avoids unboxing a missing entry; after it, the Integer is unboxed and
        // compared with i by value.
        if (indexmap.get(alpha) != null && indexmap.get(alpha) == i) {  // 只在该首字符的第一项显示索引
            holder.tvindex.setText(alpha);
            holder.tvindex.setVisibility(View.VISIBLE);
            holder.devider.setVisibility(View.VISIBLE);
        } else{
            holder.tvindex.setVisibility(View.GONE);
            holder.devider.setVisibility(View.GONE);
        }

        return v;
    }

    /**
     * This setter and setCheckAll both call notifyDataSetChanged, so the visible rows rebind with
     * the new state.
     */
    public void setCandelete(boolean candelete){
        this.candelete = candelete;
        notifyDataSetChanged();
    }

    public void setCheckAll(boolean isall){
        this.ischeckall = isall;
        notifyDataSetChanged();
    }

    public boolean isCandelete(){
        return candelete;
    }

    /**
     * Unlike the setters above, this does not refresh the list, so the caller must call
     * notifyDataSetChanged for the new checks to show.
     */
    public void setSignlist(ArrayList<Integer> list){
        this.signlist = list;
    }

    /**
     * Returns the map itself, so changes made by the caller affect which rows show headers.
     */
    public Map<String, Integer> getIndexmap(){
        return indexmap;
    }
}
