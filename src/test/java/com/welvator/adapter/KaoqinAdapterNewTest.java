package com.welvator.adapter;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v4.view.ViewPager;

import com.welvator.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** The twelve-page pager adapter of the attendance calendar. */
public class KaoqinAdapterNewTest extends AppTestBase {
	@Test
	public void thePagerShowsThePagesItBuilds() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		ViewPager pager = new ViewPager(activity);
		activity.setContentView(pager);
		pager.setAdapter(new KaoqinAdapterNew(activity, null));
		ShadowLooper.idleMainLooper();
		// the page shown and the one next to it
		assertEquals(2, pager.getChildCount());
	}
}
