/*
 * Checks that toggleWifi, on a NetUtils2 made with the application context, turns off Wi-Fi that
 * was on, as seen through the same WifiManager.
 */
package com.eldedor.n;

import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** NetUtils2 switches Wi-Fi through the context it is made with. */
@RunWith(RobolectricTestRunner.class)
public class NetUtils2Test {
	@Test
	public void toggleWifiTurnsItOff() {
		Context context = RuntimeEnvironment.getApplication();
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// Starting from on makes the toggle observable as off.
		wifi.setWifiEnabled(true);
		new NetUtils2(context).toggleWifi();
		assertFalse(wifi.isWifiEnabled());
	}
}
