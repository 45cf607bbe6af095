/*
 * Checks only that TongjiActivity can be created, started and resumed, and that its window has a
 * content view.
 */
package com.welvator.activity;

import static org.junit.Assert.assertNotNull;

import com.welvator.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

/** J24: the statistics screen opens. */
public class TongjiActivityTest extends AppTestBase {
	@Test
	public void opens() {
		TongjiActivity activity = Robolectric.buildActivity(TongjiActivity.class).setup().get();
		assertNotNull(activity.getWindow().getDecorView().findViewById(android.R.id.content));
	}
}
