/*
 * Feeds a pager that looks endless: getCount reports Integer.MAX_VALUE, and each position maps to
 * one of the given ImageViews by position modulo the list size. As a result, one view serves many
 * positions. instantiateItem loads that index's image from imglist and counts users in the view's
 * tag. destroyItem lowers the count and detaches the view only when the count reaches zero.
 */
package com.fenterio.baoerji.adapter;

import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

import com.fenterio.baoerji.utils.AsyncImgLoader;

import java.util.ArrayList;
import java.util.HashMap;

public class MenuImgAdapter extends PagerAdapter{
	AsyncImgLoader loader;
	ArrayList<ImageView> list;
	ArrayList<HashMap<String, String>> imglist;

	public MenuImgAdapter(ArrayList<ImageView> list, ArrayList<HashMap<String, String>> datalist) {
		super();
		this.list = list;
		this.imglist = datalist;
		loader = AsyncImgLoader.newInstance();
	}

	@Override
	public int getCount() {
		return Integer.MAX_VALUE;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
	@Override
	public Object instantiateItem(ViewGroup container, int position){
		// The list must be non-empty, or the modulo divides by zero. imglist is read with the same
		// index, so it needs at least as many entries.
		final int i = position % list.size();
		final ImageView iv = list.get(i);
		iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// The view is detached from any current parent first, because a view can have only one
		// parent and addView below would fail otherwise.
		ViewParent vp = iv.getParent();
		if(vp != null){
			ViewGroup group = (ViewGroup) vp;
			group.removeView(iv);
		}
		final String url = "http://www.media-host.example" + imglist.get(i).get("src");
		Bitmap bitmap = loader.loadImg(url, new AsyncImgLoader.ImageCallback() {
			@Override
			public void imageLoaded(Bitmap bitmap, String imageUrl) {
				if (imageUrl.equals(url)) {
					iv.setImageBitmap(bitmap);
				}
			}
		});
		iv.setImageBitmap(bitmap);
		container.addView(iv, 0);
		// 记下有几个位置在用这个视图
		iv.setTag(iv.getTag() == null ? 1 : (Integer) iv.getTag() + 1);
		return iv;
	}
	@Override
	public void destroyItem(ViewGroup container, int position, Object object){
		final int i = position % list.size();
		Log.e("URL", "====PPP22==="+i+"======");
		// With one or two images another shown position may still use this view: it goes with
		// the last one.
		ImageView iv = list.get(i);
		int users = (Integer) iv.getTag() - 1;
		iv.setTag(users);
		if (users == 0) {
			container.removeView(iv);
		}
	}


}
