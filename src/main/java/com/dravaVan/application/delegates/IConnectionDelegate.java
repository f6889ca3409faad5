package com.dravaVan.application.delegates;

import com.dravaVan.application.Watch;

public interface IConnectionDelegate {

	/**
	 * Reports the current peer mode together with the GAP connection state.
	 */
	public void watchConnectionEvt(Watch.iSet_peerModes peerMode, Watch.iSet_gapStates gapState);

	public void watchPairingEvt(boolean success);

	public void connectionMgrTimedOut();

	public void connectionMgrBusyEvt();

	public void watchMatchSetupEvt();

	/**
	 * needFwUpdate is boxed, so implementations should allow it to be null.
	 */
	public void watchFirmwareStateEvt(Watch.iSet_peerModes peerMode, Boolean needFwUpdate);

	public void setAppName(String appName);
}
