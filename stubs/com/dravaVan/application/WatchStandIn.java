/*
 * Plays one watch on Robolectric's Bluetooth adapter. The constructor registers the watch as a
 * peripheral and starts a repeating advertise loop. accept wraps each new gatt in a Relay, which
 * tracks the connected flag and records writes before onWritten and onNotificationsEnabled react.
 * Those two methods drive the statistics chunks and the update: restartIntoOad switches address
 * and service so the app must find the watch again, and checkBlocks polls until every block is in.
 */
package com.dravaVan.application;

/*
 * Stand-in for the match-scoring watch, a Bluetooth LE device that cannot run here. It plays the
 * device's side of the protocol over Robolectric's Bluetooth shadows, from its own state:
 * it advertises while it is not connected, takes the app's GATT connection, answers the app's
 * writes and notification requests later on the main looper, as a real Bluetooth stack does, and
 * records what the app wrote. It is not the watch's firmware.
 */

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

public class WatchStandIn {

    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final String[] GAME_CHARACTERISTICS = {
            Watch.iSetMatchSetupUUID, Watch.iSetConnectionSetupUUID, Watch.iSetSmartphoneNameUUID,
            Watch.iSetPeerNameUUID, Watch.iSetEventMailboxUUID, Watch.iSetScoreUpdateUUID, Watch.iSetMatchStatsUUID};
    private static final String[] OAD_CHARACTERISTICS = {
            Watch.iSetOadMsgBoxUUID, Watch.iSetOadImgIdentifyUUID, Watch.iSetOadImgBlockUUID};
    private static final int ADVERTISING_PERIOD = 100;
    private static final int BLOCK_SIZE = 16;
    private static final int BLOCK_CHECK_PERIOD = 20;
    private static final int BLOCK_RETRY_DELAY = 100;
    private static final short OAD_VERSION = 0x0101;
    private static final byte IMAGE_B = 0x42;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final String name;
    private final int rssi;
    private final byte[] matchSetup;
    private String address;
    private String advertisedService;
    private BluetoothGattService service;
    private BluetoothGatt gatt;
    private boolean connected;
    private boolean away;
    private boolean connectionHeldBack;

    private final Map<String, List<byte[]>> written = new LinkedHashMap<>();
    private final Set<String> notifying = new HashSet<>();
    private final Set<String> refusing = new HashSet<>();

    private byte[] statistics = new byte[57];
    private boolean statisticsReady;
    private int skippedChunk = -1;

    private short seikoVer;
    private short imageAVersion;
    private short imageBVersion;
    private String oadAddress;
    private byte[] image = new byte[0];
    private byte[] identify;
    private byte[][] blocks;
    private long lastBlockTime;

    /**
     * @param role the 16-bit service the watch advertises: Watch.iSetCounterSvcUUID or Watch.iSetPartnerSvcUUID
     */
    public WatchStandIn(String address, String role, String name, int rssi, byte[] matchSetup) {
        this.name = name;
        this.rssi = rssi;
        this.matchSetup = matchSetup.clone();
        becomePeripheral(address, role, Watch.iSetCounterSvcUUID, GAME_CHARACTERISTICS);
        main.post(this::advertise);
    }

    public String getAddress() { return address; }
    public boolean isConnected() { return connected; }

    /** Every value the app wrote on the characteristic, in order. */
    public List<byte[]> written(String uuid) {
        return written.getOrDefault(uuid, new ArrayList<byte[]>());
    }

    public boolean notificationsEnabled(String uuid) { return notifying.contains(uuid); }

    /** The next write on the characteristic is refused with a GATT failure and not kept. */
    public void refuseNextWrite(String uuid) { refusing.add(uuid); }

    public Map<String, List<byte[]>> allWritten() { return written; }

    public void setStatistics(byte[] record) { statistics = record.clone(); }

    /** The chunk with this index is left out of the next statistics transfer. */
    public void skipStatisticsChunk(int index) { skippedChunk = index; }

    public void setSoftwareVersion(short seikoVer, short imageAVersion, short imageBVersion) {
        this.seikoVer = seikoVer;
        this.imageAVersion = imageAVersion;
        this.imageBVersion = imageBVersion;
    }

    /** The address the watch takes when it restarts into its OAD image. */
    public void setOadAddress(String oadAddress) { this.oadAddress = oadAddress; }

    /** The image the watch received and kept through OAD. */
    public byte[] getImage() { return image; }

    public void notifyScore(byte[] frame) { notify(Watch.iSetScoreUpdateUUID, frame); }

    /** Drops the link; the watch stays away until comeBack. */
    public void dropLink() {
        away = true;
        disconnect();
    }

    public void comeBack() {
        away = false;
        if (connectionHeldBack) {
            connectionHeldBack = false;
            shadowOf(gatt).notifyConnection(address);
        }
    }

    /** Sets the characteristic's value and notifies it to the app, later, on the main looper. */
    public void notify(final String uuid, final byte[] value) {
        // This notify does not check whether the app enabled notifications on the characteristic;
        // a real BLE peripheral only notifies after its client configuration descriptor is
        // enabled.
        final BluetoothGatt target = gatt;
        main.post(new Runnable() {
            @Override
            public void run() {
                if (target == null || target != gatt || !connected) {
                    return;
                }
                BluetoothGattCharacteristic ch = service.getCharacteristic(UUID.fromString(uuid));
                ch.setValue(value.clone());
                appCallback(target).onCharacteristicChanged(target, ch);
            }
        });
    }

    private void becomePeripheral(String address, String advertisedService, String serviceUuid, String[] characteristics) {
        this.address = address;
        this.advertisedService = advertisedService;
        service = new BluetoothGattService(UUID.fromString(serviceUuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (String uuid : characteristics) {
            BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(UUID.fromString(uuid),
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            ch.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(ch);
        }
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    private void advertise() {
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (!connected && !away && scanner != null) {
            ByteArrayOutputStream adv = new ByteArrayOutputStream();
            adv.write(2);
            adv.write(0x01);
            adv.write(0x06);
            int svc = Integer.parseInt(advertisedService.substring(4, 8), 16);
            adv.write(3);
            adv.write(0x03);
            adv.write(svc & 0xff);
            adv.write(svc >> 8);
            byte[] localName = name.getBytes(StandardCharsets.UTF_8);
            adv.write(localName.length + 1);
            adv.write(0x09);
            adv.write(localName, 0, localName.length);
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
            ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(adv.toByteArray()), rssi,
                    SystemClock.elapsedRealtimeNanos());
            // Each result goes to every registered scan callback. A real Android scanner first
            // applies the app's scan filters.
            for (ScanCallback callback : new ArrayList<>(shadowOf(scanner).getScanCallbacks())) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
        main.postDelayed(this::advertise, ADVERTISING_PERIOD);
    }

    private void accept(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        shadow.setGattCallback(new Relay(newGatt, shadow.getGattCallback()));
        shadow.addDiscoverableService(service);
        gatt = newGatt;
        if (away) {
            connectionHeldBack = true;
            return;
        }
        shadow.notifyConnection(address);
    }

    private void disconnect() {
        if (gatt != null && connected) {
            shadowOf(gatt).notifyDisconnection(address);
        }
        connected = false;
    }

    private BluetoothGattCallback appCallback(BluetoothGatt target) {
        return ((Relay) shadowOf(target).getGattCallback()).app;
    }

    /** What the watch does with a value the app wrote. */
    private void onWritten(String uuid, byte[] value) {
        if (uuid.equals(Watch.iSetEventMailboxUUID) && value.length > 0) {
            if (value[0] == Watch.iSet_mailboxEvents.MAILBOX_STATISTICS_REQUEST.value()) {
                statisticsReady = true;
                notify(Watch.iSetEventMailboxUUID, new byte[] {(byte) Watch.iSet_mailboxEvents.MAILBOX_STATISTICS_READY.value()});
            } else if (value[0] == Watch.iSet_mailboxEvents.MAILBOX_REQUEST_SW_VERSION.value()) {
                notify(Watch.iSetEventMailboxUUID, new byte[] {value[0],
                        Watch.LO_UINT16(seikoVer), Watch.HI_UINT16(seikoVer),
                        Watch.LO_UINT16(imageAVersion), Watch.HI_UINT16(imageAVersion),
                        Watch.LO_UINT16(imageBVersion), Watch.HI_UINT16(imageBVersion)});
            } else if (value[0] == Watch.iSet_mailboxEvents.MAILBOX_START_OAD.value() && oadAddress != null) {
                main.post(this::restartIntoOad);
            }
        } else if (uuid.equals(Watch.iSetOadImgIdentifyUUID) && value.length >= 7) {
            identify = value;
            int length = (Watch.BUILD_UINT16(value[5], value[6]) & 0xffff) * 4;
            blocks = new byte[length / BLOCK_SIZE][];
            lastBlockTime = SystemClock.uptimeMillis();
            requestBlock(0);
            main.postDelayed(this::checkBlocks, BLOCK_CHECK_PERIOD);
        } else if (uuid.equals(Watch.iSetOadImgBlockUUID) && blocks != null && value.length == BLOCK_SIZE + 2) {
            int index = Watch.BUILD_UINT16(value[0], value[1]) & 0xffff;
            if (index < blocks.length) {
                blocks[index] = Arrays.copyOfRange(value, 2, value.length);
                lastBlockTime = SystemClock.uptimeMillis();
            }
        }
    }

    /** What the watch sends once the app enables a characteristic's notifications. */
    private void onNotificationsEnabled(String uuid) {
        if (uuid.equals(Watch.iSetMatchSetupUUID)) {
            notify(uuid, matchSetup);
        } else if (uuid.equals(Watch.iSetMatchStatsUUID) && statisticsReady) {
            for (int chunk = 0; chunk * 19 < statistics.length; chunk++) {
                if (chunk == skippedChunk) {
                    skippedChunk = -1;
                    continue;
                }
                byte[] value = new byte[20];
                value[0] = (byte) chunk;
                System.arraycopy(statistics, chunk * 19, value, 1, 19);
                notify(uuid, value);
            }
        } else if (uuid.equals(Watch.iSetOadImgIdentifyUUID)) {
            int words = image.length / 4;
            notify(uuid, new byte[] {Watch.LO_UINT16(seikoVer), Watch.HI_UINT16(seikoVer),
                    Watch.LO_UINT16(OAD_VERSION), Watch.HI_UINT16(OAD_VERSION),
                    Watch.LO_UINT16(words), Watch.HI_UINT16(words), IMAGE_B});
        }
    }

    private void restartIntoOad() {
        disconnect();
        notifying.clear();
        becomePeripheral(oadAddress, Watch.iSetOADSvcUUID, Watch.iSetOADSvcLongUUID, OAD_CHARACTERISTICS);
    }

    private void requestBlock(int index) {
        notify(Watch.iSetOadImgBlockUUID, new byte[] {Watch.LO_UINT16(index), Watch.HI_UINT16(index)});
    }

    /** Asks again for the first missing block when none has come for a while; ends the transfer once all are in. */
    private void checkBlocks() {
        if (blocks == null || !connected) {
            return;
        }
        int missing = 0;
        while (missing < blocks.length && blocks[missing] != null) {
            missing++;
        }
        if (missing == blocks.length) {
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            for (byte[] block : blocks) {
                received.write(block, 0, block.length);
            }
            image = received.toByteArray();
            blocks = null;
            boolean matches = image.length > 8
                    && image[4] == identify[3] && image[5] == identify[4]
                    && image[6] == identify[5] && image[7] == identify[6] && image[8] == identify[2];
            notify(Watch.iSetOadMsgBoxUUID, new byte[] {(byte) (matches
                    ? Watch.iSet_oadStatus.OAD_UPGRADE_SUCCESS.value() : Watch.iSet_oadStatus.OAD_UPGRADE_FAILURE.value())});
            return;
        }
        if (SystemClock.uptimeMillis() - lastBlockTime >= BLOCK_RETRY_DELAY) {
            lastBlockTime = SystemClock.uptimeMillis();
            requestBlock(missing);
        }
        main.postDelayed(this::checkBlocks, BLOCK_CHECK_PERIOD);
    }

    /**
     * Stands between Robolectric's gatt, which calls back inside the app's call, and the app's own
     * callback: it copies what was written at once and hands each call on later, on the main
     * looper, as a Bluetooth stack does. Nothing is handed on once the app closed the gatt.
     */
    private class Relay extends BluetoothGattCallback {
        private final BluetoothGatt target;
        private final BluetoothGattCallback app;

        Relay(BluetoothGatt target, BluetoothGattCallback app) {
            this.target = target;
            this.app = app;
        }

        private void later(final Runnable call) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    if (!shadowOf(target).isClosed()) {
                        call.run();
                    }
                }
            });
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
            // While away, a connection is held back and never reported, unlike a real link, which
            // would simply fail to form.
            if (newState == BluetoothGatt.STATE_CONNECTED && away) {
                connectionHeldBack = true;
                return;
            }
            if (g == gatt) {
                connected = newState == BluetoothGatt.STATE_CONNECTED;
            }
            later(() -> app.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt g, final int status) {
            later(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt g, final BluetoothGattCharacteristic ch, final int status) {
            final String uuid = ch.getUuid().toString();
            final byte[] value = ch.getValue().clone();
            if (refusing.remove(uuid)) {
                later(() -> app.onCharacteristicWrite(g, ch, BluetoothGatt.GATT_FAILURE));
                return;
            }
            main.post(() -> {
                written.computeIfAbsent(uuid, key -> new ArrayList<>()).add(value);
                onWritten(uuid, value);
            });
            later(() -> app.onCharacteristicWrite(g, ch, status));
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt g, final BluetoothGattDescriptor descriptor, final int status) {
            final String uuid = descriptor.getCharacteristic().getUuid().toString();
            final boolean enable = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            later(() -> app.onDescriptorWrite(g, descriptor, status));
            main.post(() -> {
                if (enable) {
                    notifying.add(uuid);
                    onNotificationsEnabled(uuid);
                }
            });
        }
    }
}
