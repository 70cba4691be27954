/*
 * Pages a fixed list of ready-made views. instantiateItem adds the view at the position to the
 * pager and returns it as the page key, and isViewFromObject matches by identity. destroyItem
 * removes the same view, so views are reused and never inflated here.
 */
package com.fenterio.baoerji.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class GudieViewPageradapter extends PagerAdapter {
	ArrayList<View> list;

	public GudieViewPageradapter(ArrayList<View> list) {
		super();
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View v = list.get(position);
		container.addView(v);
		return v;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView(list.get(position));
	}
}
