/*
 * Single callback through which a delegate receives a match statistics event.
 */
package com.dravaVan.application.delegates;

public interface IMatchStatsDelegate {
	
	public void matchStatisticsEvt();
}
