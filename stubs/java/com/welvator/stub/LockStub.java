package com.welvator.stub;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for a KDBLOCK Bluetooth door lock, on Robolectric's Bluetooth shadows.
 * While in range it advertises every 100 ms to the phone's running LE scans (startLeScan) with its
 * name, MAC and rssi; it accepts a GATT connection and offers the Nordic UART service (RX written by
 * the phone, TX notified by the lock, notifications only once the phone has written the CCCD).
 * It reads what the phone writes to RX (at most 20 bytes a packet, as the ATT MTU allows), joins
 * the packets up to "End]" and answers on TX as a lock would:
 * VerifyPWD: "100" and opens when company code, password (and code, if sent) match its own, else "400";
 * SetPWD / SetCode: after the same check, takes the new company code and password (1:, 2:) or the
 * code (3:) and answers "102" / "103"; SetVersionNO takes (6:soft)(7:hard) and answers "104";
 * ReadHardVersionNO, ReadSoftVersionNO, ReadDateTime answer what it holds; anything else "400".
 */
public class LockStub {
	private static final UUID UART = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
	private static final UUID RX = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
	private static final UUID TX = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
	private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	private static final Charset GBK = Charset.forName("GBK");
	private static final int ADVERTISE_MS = 100;
	private static final int ANSWER_MS = 50;

	public final String mac;
	public final String name;
	public int rssi;
	public String companyCode, bluePwd, code;
	public String softVersionNO = "S1.0", hardVersionNO = "H1.0", dateTime = "2024-05-06 07:08:09";
	/** false: it hears the commands but neither acts nor answers (a jammed lock) */
	public boolean answers = true;

	/** what it has heard and done: each RX packet, each whole command, how often it opened */
	public final List<byte[]> packets = new ArrayList<>();
	public final List<String> commands = new ArrayList<>();
	public int opened;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final BluetoothDevice device;
	private boolean inRange;
	private boolean notifying;
	private final StringBuilder received = new StringBuilder();

	public LockStub(String mac, int rssi, String companyCode, String bluePwd, String code) {
		this.mac = mac;
		this.name = "KDBLOCK" + mac.replace(":", "").substring(6);
		this.rssi = rssi;
		this.companyCode = companyCode;
		this.bluePwd = bluePwd;
		this.code = code;
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
		shadowOf(device).setName(name);
		shadowOf(device).setGattConnectionInterceptor(this::onConnect);
	}

	/** comes into range and starts advertising */
	public LockStub inRange() {
		inRange = true;
		handler.post(this::advertise);
		return this;
	}

	public void outOfRange() {
		inRange = false;
	}

	private void advertise() {
		if (!inRange)
			return;
		byte[] n = name.getBytes(GBK);
		byte[] record = new byte[5 + n.length];
		record[0] = 2; // flags: LE general discoverable, no BR/EDR
		record[1] = 0x01;
		record[2] = 0x06;
		record[3] = (byte) (n.length + 1); // complete local name
		record[4] = 0x09;
		System.arraycopy(n, 0, record, 5, n.length);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks()))
			scan.onLeScan(device, rssi, record);
		handler.postDelayed(this::advertise, ADVERTISE_MS);
	}

	private void onConnect(BluetoothGatt gatt) {
		if (!inRange)
			return;
		ShadowBluetoothGatt link = shadowOf(gatt);
		BluetoothGattService uart = new BluetoothGattService(UART, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(RX,
				BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
				BluetoothGattCharacteristic.PERMISSION_WRITE);
		BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(TX,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		tx.addDescriptor(new BluetoothGattDescriptor(CCCD,
				BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		uart.addCharacteristic(rx);
		uart.addCharacteristic(tx);
		link.addDiscoverableService(uart);
		link.allowCharacteristicNotification(tx);
		notifying = false;
		received.setLength(0);
		// what the phone writes passes through the lock before the phone hears the write went out
		BluetoothGattCallback phone = link.getGattCallback();
		link.setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
				phone.onConnectionStateChange(g, status, newState);
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt g, int status) {
				phone.onServicesDiscovered(g, status);
			}

			@Override
			public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
				if (CCCD.equals(d.getUuid()))
					notifying = Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, d.getValue());
				phone.onDescriptorWrite(g, d, status);
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				if (RX.equals(c.getUuid()))
					receive(g, phone, tx, c.getValue());
				phone.onCharacteristicWrite(g, c, status);
			}
		});
		handler.post(() -> link.notifyConnection(mac));
	}

	private void receive(BluetoothGatt gatt, BluetoothGattCallback phone, BluetoothGattCharacteristic tx, byte[] value) {
		byte[] packet = Arrays.copyOf(value, Math.min(value.length, 20));
		packets.add(packet);
		received.append(new String(packet, GBK));
		int end = received.indexOf("End]");
		if (end < 0)
			return;
		String command = received.substring(0, end + 4);
		received.delete(0, end + 4);
		commands.add(command);
		if (!answers)
			return;
		String reply = answer(command);
		handler.postDelayed(() -> {
			if (!notifying || shadowOf(gatt).isClosed())
				return;
			byte[] bytes = reply.getBytes(GBK);
			tx.setValue(bytes);
			phone.onCharacteristicChanged(gatt, tx, bytes);
		}, ANSWER_MS);
	}

	/** the lock's reply to one whole command "[KDB;Name;…;End]" */
	private String answer(String command) {
		if (!command.startsWith("[KDB;") || !command.endsWith(";End]"))
			return "400";
		String[] parts = command.substring(5, command.length() - 5).split(";");
		switch (parts[0]) {
		case "VerifyPWD":
			if (!credentialsMatch(parts) || (parts.length > 3 && !parts[3].equals(code)))
				return "400";
			opened++;
			return "100";
		case "SetPWD":
			if (!credentialsMatch(parts) || parts.length != 4 || item(parts[3], 1) == null || item(parts[3], 2) == null)
				return "400";
			companyCode = item(parts[3], 1);
			bluePwd = item(parts[3], 2);
			return "102";
		case "SetCode":
			if (!credentialsMatch(parts) || parts.length != 4 || item(parts[3], 3) == null)
				return "400";
			code = item(parts[3], 3);
			return "103";
		case "SetVersionNO":
			String items = parts.length > 1 ? parts[1] : "";
			if (item(items, 6) == null && item(items, 7) == null)
				return "400";
			if (item(items, 6) != null)
				softVersionNO = item(items, 6);
			if (item(items, 7) != null)
				hardVersionNO = item(items, 7);
			return "104";
		case "ReadHardVersionNO":
			return hardVersionNO;
		case "ReadSoftVersionNO":
			return softVersionNO;
		case "ReadDateTime":
			return dateTime;
		default:
			return "400";
		}
	}

	private boolean credentialsMatch(String[] parts) {
		return parts.length > 2 && parts[1].equals(companyCode) && parts[2].equals(bluePwd);
	}

	/** the value of "(n:value)" in a settings field, or null */
	private static String item(String items, int n) {
		Matcher m = Pattern.compile("\\(" + n + ":([^)]*)\\)").matcher(items);
		return m.find() ? m.group(1) : null;
	}
}
