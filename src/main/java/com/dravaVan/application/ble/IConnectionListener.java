/*
 * Callbacks from a BLE connection, each naming its Watch: connecting, disconnecting, descriptor
 * discovery, and characteristic updates, writes and completed GATT operations with their status
 * codes.
 */
package com.dravaVan.application.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.dravaVan.application.Watch;

public interface IConnectionListener {

	public void onDescriptorDiscovered(Watch device);
	
	public void onCharacteristicUpdated(Watch device, BluetoothGattCharacteristic characteristic, int status);
	
	public void onCharacteristicWrite(Watch device, BluetoothGattCharacteristic characteristic, int status);
	
	public void onGattOperationCompletion(Watch device, BluetoothGattCharacteristic characteristic, int status);

	public void onDeviceConnected(Watch device);

	public void onDeviceDisconnected(Watch device);
	
}
