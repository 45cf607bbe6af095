/*
 * Checks that NetWorkTool.wifiEnable(true) leaves Wi-Fi on when it is already on, reading the
 * state from the application's WifiManager.
 */
package com.bratetix.n;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetWorkToolTest {
	@Test
	public void enablingWifiThatIsOnKeepsItOn() {
		Context context = RuntimeEnvironment.getApplication();
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// Switched on first, so the already-on case is the one tested; a plain toggle would turn
		// it off.
		wifi.setWifiEnabled(true);
		new NetWorkTool(context).wifiEnable(true);
		assertTrue(wifi.isWifiEnabled());
	}
}
