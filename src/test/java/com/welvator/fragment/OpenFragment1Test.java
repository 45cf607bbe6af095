package com.welvator.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.welvator.AppTestBase;
import com.welvator.stub.BackendStub;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The older open page, OpenFragment1, in a screen of its own (none of the app's hosts it). */
public class OpenFragment1Test extends AppTestBase {
	public static class Host extends FragmentActivity implements OpenFragment1.OnFragmentInteractionListener {
		@Override
		public void onFragmentInteraction(Uri uri) {
		}
	}

	private static int bluetoothReceivers() {
		return shadowOf(RuntimeEnvironment.getApplication())
				.getReceiversForIntent(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)).size();
	}

	@Test
	public void theBluetoothReceiverGoesWithThePagesView() throws Exception {
		BackendStub.start();
		int before = bluetoothReceivers();
		FragmentManager fragments = Robolectric.setupActivity(Host.class).getSupportFragmentManager();
		OpenFragment1 open = new OpenFragment1();
		fragments.beginTransaction().add(android.R.id.content, open).commitNow();
		// the view is built again, as on the way back from the back stack
		fragments.beginTransaction().detach(open).commitNow();
		fragments.beginTransaction().attach(open).commitNow();
		assertEquals(before + 1, bluetoothReceivers());
		fragments.beginTransaction().remove(open).commitNow();
		assertEquals(before, bluetoothReceivers());
	}
}
