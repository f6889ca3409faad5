package com.dravaVan.application.delegates;

import com.dravaVan.application.Watch;

public interface IOADDelegate {

	/**
	 * Tells whether a newer compatible firmware exists, with the seikoVer and the image A and
	 * image B versions that the watch reported when it connected for OAD.
	 */
	public void oadDeviceConnectionEvt(Boolean needUpdate, short seikoVer, short oadVer, short imgVer);

	public void oadTransferProgressEvt(char progressValue);

	/**
	 * Carries the final status of an image transfer.
	 */
	public void oadTransferTerminatedEvt(Watch.iSet_oadStatus state);

	public void oadTerminatedEvt();
}
