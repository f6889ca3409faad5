package com.dravaVan.application.delegates;

/**
 * Receives score update events.
 */
public interface IScoreUpdateDelegate {
	
	/**
	 * Notifies the control of a scoreUpdate event.
	 */
	public void scoreUpdateEvt();
}
