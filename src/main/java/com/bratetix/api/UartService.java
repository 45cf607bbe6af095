/*
 * The caller binds through LocalBinder and calls initialize before connect, because connect reads
 * mBluetoothAdapter. The connected callback starts service discovery, and only a successful
 * discovery is broadcast, after which enableTXNotification and writeRXCharacteristic can find
 * their characteristics. Each incoming TX notification is rebroadcast with its raw bytes in
 * EXTRA_DATA. Writes share the writeList queue: the public write sends the first packet, and each
 * successful write callback sends the next.
 */
package com.bratetix.api;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.bratetix.u.Logg;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 锁的UART GATT服务：连接、发现服务、打开TX通知、按顺序写RX分包，结果以广播发出
 */
public class UartService extends Service {
    private static final String tag = "UartService";

    private static final String ACTION_GATT_CONNECTED = "com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED";
    private static final String ACTION_GATT_DISCONNECTED = "com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED";
    private static final String ACTION_GATT_SERVICES_DISCOVERED = "com.nordicsemi.nrfUART.ACTION_GATT_SERVICES_DISCOVERED";
    private static final String ACTION_DATA_AVAILABLE = "com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE";
    private static final String EXTRA_DATA = "com.nordicsemi.nrfUART.EXTRA_DATA";
    private static final String DEVICE_DOES_NOT_SUPPORT_UART = "com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART";

    /**
     * This is the standard Client Characteristic Configuration descriptor; writing the
     * enable-notification value to it makes the lock send TX notifications.
     */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * The RX and TX characteristics both sit under RX_SERVICE_UUID, and getCharacteristic looks
     * each one up there.
     */
    private static final UUID RX_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID RX_CHAR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID TX_CHAR_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");

    private BluetoothAdapter mBluetoothAdapter;
    /**
     * This is null until connect and again after close; every GATT operation goes through it.
     */
    private BluetoothGatt mBluetoothGatt;
    //待写的RX分包，上一包写完（onCharacteristicWrite）再写下一包
    private final List<String> writeList = new ArrayList<>();

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcastUpdate(ACTION_GATT_CONNECTED);
                // Discovery must finish before getCharacteristic can find the service, so it
                // starts as soon as the link is up; its boolean is only logged.
                Logg.e(tag, "discoverServices=" + gatt.discoverServices());
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                broadcastUpdate(ACTION_GATT_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery broadcasts nothing, so listeners waiting for
            // ACTION_GATT_SERVICES_DISCOVERED hear no outcome.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (TX_CHAR_UUID.equals(characteristic.getUuid())) {
                Intent intent = new Intent(ACTION_DATA_AVAILABLE);
                // The extra carries the notified bytes undecoded.
                intent.putExtra(EXTRA_DATA, characteristic.getValue());
                LocalBroadcastManager.getInstance(UartService.this).sendBroadcast(intent);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Only a successful write advances the queue; after a failed status the rest stays in
            // writeList until the next writeRXCharacteristic clears it.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                writeNext(characteristic);
            }
        }
    };

    private void broadcastUpdate(String action) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    public class LocalBinder extends Binder {
        public UartService getService() {
            return UartService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * False means the device has no Bluetooth adapter.
     */
    public boolean initialize() {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return mBluetoothAdapter != null;
    }

    public void connect(String address) {
        // With autoConnect false, this is a direct connection attempt rather than a background
        // wait.
        mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
    }

    public void disconnect() {
        if (mBluetoothGatt != null) {
            // The GATT object is kept, so the callback still receives STATE_DISCONNECTED.
            mBluetoothGatt.disconnect();
        }
    }

    public void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            // Nulling makes later getCharacteristic calls return null and broadcast
            // DEVICE_DOES_NOT_SUPPORT_UART.
            mBluetoothGatt = null;
        }
    }

    /**
     * 打开TX通知：锁的应答从TX特征值通知过来
     */
    public void enableTXNotification() {
        BluetoothGattCharacteristic tx = getCharacteristic(TX_CHAR_UUID);
        if (tx == null) {
            return;
        }
        // Both steps are needed: the local flag routes notifications to onCharacteristicChanged,
        // and the descriptor write tells the lock to send them.
        mBluetoothGatt.setCharacteristicNotification(tx, true);
        BluetoothGattDescriptor descriptor = tx.getDescriptor(CCCD);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        mBluetoothGatt.writeDescriptor(descriptor);
    }

    /**
     * 按顺序写RX分包（每包不超过20字节）
     */
    public void writeRXCharacteristic(List<String> list) {
        BluetoothGattCharacteristic rx = getCharacteristic(RX_CHAR_UUID);
        if (rx == null) {
            return;
        }
        // Clearing first drops packets left from an earlier call, so a new command replaces the
        // queue rather than appending to it.
        writeList.clear();
        writeList.addAll(list);
        // Only the first packet is written here. For example, with packets A, B and C, A goes now,
        // B after A's write succeeds, and C after B's.
        writeNext(rx);
    }

    private void writeNext(BluetoothGattCharacteristic rx) {
        if (writeList.isEmpty()) {
            return;
        }
        // Each packet is encoded as GBK bytes; nothing here splits or checks the length.
        rx.setValue(writeList.remove(0).getBytes(Charset.forName("GBK")));
        // When writeCharacteristic returns false, no write callback follows, so the chain stops.
        Logg.e(tag, "write=" + mBluetoothGatt.writeCharacteristic(rx));
    }

    private BluetoothGattCharacteristic getCharacteristic(UUID uuid) {
        // A null GATT, a missing service or a missing characteristic each yield null and one
        // DEVICE_DOES_NOT_SUPPORT_UART broadcast.
        BluetoothGattService service = mBluetoothGatt == null ? null : mBluetoothGatt.getService(RX_SERVICE_UUID);
        BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(uuid);
        if (characteristic == null) {
            broadcastUpdate(DEVICE_DOES_NOT_SUPPORT_UART);
        }
        return characteristic;
    }
}
