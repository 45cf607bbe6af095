/*
 * Adds load-more to SwipeRefreshLayout by finding its first ListView child at layout time and
 * listening to that list's scrolling. isLoading blocks repeat loads until the caller resets it
 * with setLoading(false).
 */
package com.welvator.view;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

/** 下拉刷新，列表滑到底部时加载更多 */
public class RefreshLayout extends SwipeRefreshLayout implements AbsListView.OnScrollListener {
	private ListView listView;
	private OnLoadListener onLoadListener;
	private boolean isLoading;

	public interface OnLoadListener {
		void onLoad();
	}

	public RefreshLayout(Context context) {
		this(context, null);
	}

	public RefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// 下拉圈bringToFront后排在最后，列表不一定是最后一个子View
		for (int i = 0; listView == null && i < getChildCount(); i++)
			if (getChildAt(i) instanceof ListView) {
				listView = (ListView) getChildAt(i);
				// This replaces any scroll listener already set on the list.
				listView.setOnScrollListener(this);
			}
	}

	public void setOnLoadListener(OnLoadListener listener) {
		onLoadListener = listener;
	}

	public void setLoading(boolean loading) {
		isLoading = loading;
	}

	/** 滑动停在列表最后一项时加载更多 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == SCROLL_STATE_IDLE && onLoadListener != null && !isLoading && !isRefreshing()
				&& view.getCount() > 0 && view.getLastVisiblePosition() == view.getCount() - 1) {
			// The flag is set before calling onLoad, so another idle stop cannot fire a second
			// load. For example, with 20 items, last visible position 19 triggers once.
			isLoading = true;
			onLoadListener.onLoad();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
}
