/*
 * Scans for Bluetooth LE devices and passes each one to an IScanListener as address, name, service
 * UUIDs and RSSI. The constructor gets the default adapter, asks it to turn on, and builds one
 * callback chosen by API level: a ScanCallback from 21 up, a LeScanCallback below.
 * startScanWithServices stores the UUID filter and starts the scan for that API level, and
 * stopScan ends it. On the older path this class parses the raw advertising bytes and matches them
 * against the filter; on the newer path the ScanRecord supplies the UUIDs.
 */
package com.dravaVan.application.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Build;
import android.os.ParcelUuid;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BLEScanService {

	private BluetoothAdapter bluetoothAdapter;
	private IScanListener		scanListener;
	/**
	 * The constructor builds only one of these two callbacks, picked by API level; the other stays
	 * null.
	 */
	private BluetoothAdapter.LeScanCallback	callback;
	private ScanCallback scanCallback;
	private boolean	mScanning;
	/**
	 * Only the legacy path uses this filter; startScanWithServices sets it before the scan starts.
	 */
	private List<UUID> uuidFilter;
	private static final String TAG = "BLEScanService";

	public BLEScanService(IScanListener listener) {
		scanListener = listener;
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// enable() only requests the switch, so the adapter may still be turning on when a scan is
		// started.
		if (!bluetoothAdapter.isEnabled()) {
			bluetoothAdapter.enable();
		}
		initScanCallback();
		mScanning = false;
	}


	/**
	 * Turns the default adapter off; being static, it needs no instance.
	 */
	public static void BLESafeDisable(){
		BluetoothAdapter btA = BluetoothAdapter.getDefaultAdapter();
		btA.disable();
	}

	/**
	 * Walks the advertising data as length-type-data records and collects 16-bit and 128-bit
	 * service UUIDs; it stops at a zero length byte or when two or fewer bytes remain.
	 */
	private List<UUID> parseUuids(final byte[] advertisedData) {
		List<UUID> uuids = new ArrayList<>();

	    // Advertising fields are little-endian, so getShort and getLong read them in the right
	    // byte order.
	    ByteBuffer buffer = ByteBuffer.wrap(advertisedData).order(ByteOrder.LITTLE_ENDIAN);
	    while (buffer.remaining() > 2) {
	        byte length = buffer.get();
	        if (length == 0) break;

	        byte type = buffer.get();
	        switch (type) {
	            case 0x02: // Partial list of 16-bit UUIDs
	            case 0x03: // Complete list of 16-bit UUIDs
	                while (length >= 2) {
	                    // Each 16-bit value is placed into the Bluetooth base UUID, so 0x180D
	                    // gives 0000180d-0000-1000-8000-00805f9b34fb.
	                    uuids.add( UUID.fromString(String.format(
	                            "%08x-0000-1000-8000-00805f9b34fb", buffer.getShort())));
	                    length -= 2;
	                }
	                break;
	            case 0x06: // Partial list of 128-bit UUIDs
	            case 0x07: // Complete list of 128-bit UUIDs
	                while (length >= 16) {
	                		// In a little-endian field the low-order 8 bytes come first, so lsb is
	                		// read before msb.
	                		long lsb = buffer.getLong();
	                		long msb = buffer.getLong();
	                		uuids.add(new UUID(msb, lsb));
	                    length -= 16;
	                }
	                break;

	            default:
	                ((Buffer) buffer).position(buffer.position() + length - 1);
	                break;
	        }
	    }
	    return uuids;
	}

	private void initScanCallback(){
		if(Build.VERSION.SDK_INT >= 21){
			initCallbackLollipop();
		}
		else{
			initScanCallbackSupport();
		}
	}

	@TargetApi(21)
	private void initCallbackLollipop(){
		if(scanCallback == null) {
			scanCallback = new ScanCallback() {
				@Override
				public void onScanResult(int callbackType, ScanResult result) {
					super.onScanResult(callbackType, result);
					Log.d(TAG, "Scan result: " + result.toString());
					parseScanResultAndSend(result);
				}

				@Override
				public void onBatchScanResults(List<ScanResult> results) {
					super.onBatchScanResults(results);
					Log.d(TAG, "Batch scan results: ");
					for (ScanResult result : results) {
						Log.d(TAG, "Batch scan result: " + result.toString());
						parseScanResultAndSend(result);
					}
				}

				@Override
				public void onScanFailed(int errorCode) {
					super.onScanFailed(errorCode);
					scanListener.onScanFinished();
					Log.d(TAG, "Scan failed");
				}
			};
		}
	}

	private void initScanCallbackSupport(){
		if(callback == null) {
			callback = new BluetoothAdapter.LeScanCallback() {

				@Override
				public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
					// BluetoothDevice.toString gives the hardware address.
					String address = device.toString();
					String name = device.getName();
					List<UUID> uuids = parseUuids(scanRecord);
					for(UUID discUUID : uuids) {
						// uuidFilter is set in startScanWithServices before startLeScan runs. The
						// listener is called once for each pair of an advertised UUID and an equal
						// filter entry.
						for(UUID uuid : uuidFilter) {
							if(discUUID.equals(uuid)) {
								scanListener.onDeviceScanned(address, name, uuids, rssi);
							}
						}
					}
				}
			};
		}
	}

	/**
	 * Strings must be valid UUID text, or fromString throws before the scan starts.
	 */
	public void startScanWithServices(List<String> uuidFilters){
		int size = uuidFilters.size();
		// Each call replaces any earlier filter with a new list.
		uuidFilter = new ArrayList<>();
		for(int i = 0; i < size; i++){
			uuidFilter.add(UUID.fromString(uuidFilters.get(i)));
		}

		if(Build.VERSION.SDK_INT >= 21){
			scanLollipop(uuidFilters);
		}
		else{
			scanSupport(uuidFilters);
		}
	}

	@TargetApi(21)
	private void scanLollipop(List<String> uuidFilters){
		if(scanCallback == null) {
			initCallbackLollipop();
		}

		List<ScanFilter> filters = new ArrayList<ScanFilter>();
		// With low-latency mode and a report delay of 0, each result arrives through onScanResult
		// as soon as it is seen. The filter list stays empty, so every advertiser is reported.
		ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setReportDelay(0).build();
		// There is no scanner while Bluetooth is still turning on; as in scanSupport, the listener
		// is then told at once that the scan finished.
		BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
		if(scanner == null){
			scanListener.onScanFinished();
			return;
		}
		scanner.startScan(filters, settings, scanCallback);
	}

	private void scanSupport(List<String> uuidFilters){
		if(callback == null){
			initScanCallbackSupport();
		}

		// startLeScan returns false when the scan cannot start; the listener is then told at once
		// that the scan finished.
		boolean bt = bluetoothAdapter.startLeScan(callback);
		if(!bt){
			scanListener.onScanFinished();
		}
	}

	public void stopScan(){
		if(Build.VERSION.SDK_INT >= 21){
			// Without a scanner (Bluetooth not on) no scan can be running.
			BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
			if(scanner == null){
				return;
			}
			// Flushing first hands any queued results to scanCallback before the scan stops.
			scanner.flushPendingScanResults(scanCallback);
			scanner.stopScan(scanCallback);
		}
		else{
			// This must be the same callback instance that was passed to startLeScan for the scan
			// to stop.
			bluetoothAdapter.stopLeScan(callback);
		}
	}

	// Takes address, name, RSSI and service UUIDs from the ScanResult itself
	private void parseScanResultAndSend(ScanResult scanResult){
		ScanRecord record = scanResult.getScanRecord();
		// A result without advertised service UUIDs is dropped.
		if (record == null || record.getServiceUuids() == null) {
			return;
		}
		List<UUID> uuids = new ArrayList<>();
		for (ParcelUuid uuid : record.getServiceUuids()) {
			uuids.add(uuid.getUuid());
		}
		Log.d(TAG, scanResult.getDevice().getAddress() + " " + record.getDeviceName() + " " + uuids);

		// The name is null when the advertisement carries no device name.
		scanListener.onDeviceScanned(scanResult.getDevice().getAddress(), record.getDeviceName(), uuids, scanResult.getRssi());
	}
}
