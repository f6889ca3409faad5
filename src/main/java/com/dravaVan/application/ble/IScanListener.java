package com.dravaVan.application.ble;

import java.util.List;
import java.util.UUID;

public interface IScanListener {
	
	/**
	 * This is called when a new device is scanned.
	 */
	public void onDeviceScanned(String address, String name, List<UUID> services, int rssi);
	
	/**
	 * Callback when scanning is finished.
	 */
	public void onScanFinished();
}
