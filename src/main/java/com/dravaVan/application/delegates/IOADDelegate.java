package com.dravaVan.application.delegates;

import com.dravaVan.application.Watch;

public interface IOADDelegate {

	/**
	 * Image type, block size and block count are read from the device when it connects for OAD.
	 */
	public void oadDeviceConnectionEvt(Boolean connected, short imgType, short imgBlockSize, short imgNumBlocks);

	public void oadTransferProgressEvt(char progressValue);

	/**
	 * Carries the final status of an image transfer.
	 */
	public void oadTransferTerminatedEvt(Watch.iSet_oadStatus state);

	public void oadTerminatedEvt();
}
