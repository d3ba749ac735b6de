/*
 * Holds a device's operating state as plain fields: a short timer status, whether a cycle is
 * running, and the last sync time as a string, each with a getter and setter.
 */
package com.valbebex.bean;

public class DeviceOprStateBean 
{
	private short _objTimerStatus;
	private boolean _isCycleRunning;
	private String _objLastSyncTime;
	
	public short get_objTimerStatus() {
		return _objTimerStatus;
	}
	public void set_objTimerStatus(short _objTimerStatus) {
		this._objTimerStatus = _objTimerStatus;
	}
	public boolean isCycleRunning() {
		return _isCycleRunning;
	}
	public void setIsCycleRunning(boolean _isCycleRunning) {
		this._isCycleRunning = _isCycleRunning;
	}

	public String get_objLastSyncTime() {
		return _objLastSyncTime;
	}
	public void set_objLastSyncTime(String _objLastSyncTime) {
		this._objLastSyncTime = _objLastSyncTime;
	}

	
}
