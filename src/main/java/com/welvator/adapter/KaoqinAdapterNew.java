/*
 * Supplies a ViewPager with twelve pages, and each page is a freshly inflated calendar layout.
 * Pages are added to the container on instantiation and removed on destruction. Each page view is
 * used as its own key, so isViewFromObject matches pages by identity.
 */
package com.welvator.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvator.bean.Daka;
import com.welvator.powergo.R;

import java.util.List;

public class KaoqinAdapterNew extends PagerAdapter {

	private LayoutInflater inflater;
	private List<Daka> list;
	private Context context;

	public KaoqinAdapterNew(Context context, List<Daka> list) {
		this.list = list;
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	public void setList(List<Daka> list) {
		this.list = list;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Inflates a new view for every page, adds it to the pager and returns that same view as
		// the page's key.
		View view = inflater.inflate(R.layout.item_calendar, null);
		container.addView(view);
		return view;
	}

	@Override
	public int getItemPosition(Object object) {
		// The default returns POSITION_UNCHANGED, so notifyDataSetChanged does not rebuild pages
		// that already exist.
		return super.getItemPosition(object);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public int getCount() {
		// The page count is fixed at twelve whatever the list holds.
		return 12;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

}
