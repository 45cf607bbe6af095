/*
 * Makes the Robolectric device pass the Bluetooth SDK's checks. It reports BLE, turns the default
 * adapter on, and answers binds to UartService with the binder of a service that Robolectric
 * created. It also clears the SDK's busy flag.
 */
package com.bratetix.api;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.pm.PackageManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** A phone for the Bluetooth SDK: BLE present and on, UartService bindable. */
public final class BluePhone {
	public static void setUp() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		UartService service = Robolectric.setupService(UartService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UartService.class), service.onBind(null));
		// A test may leave this flag set; BrateTixSetTest sets it true, and a set call then
		// returns 1.
		BrateTix.working = false;
	}
}
