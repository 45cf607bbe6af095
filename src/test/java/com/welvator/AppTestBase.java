package com.welvator;

import com.welvator.db.MyDB;
import com.welvator.util.Staticc;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.xutils.x;

/** Robolectric keeps statics between tests: point xUtils at this test's Application and forget the last login. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	@Before
	public void resetStatics() {
		ReflectionHelpers.setStaticField(x.Ext.class, "app", RuntimeEnvironment.getApplication());
		Staticc.account = null;
		Staticc.companyInfo = null;
	}

	@After
	public void closeDb() throws Exception {
		if (MyDB.db != null)
			MyDB.db.close();
		MyDB.db = null;
	}
}
