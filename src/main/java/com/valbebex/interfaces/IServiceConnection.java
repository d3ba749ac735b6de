/*
 * Callback contract for passing a bound BluetoothLeService instance to an implementing class.
 */
package com.valbebex.interfaces;

import bleServices.BluetoothLeService;

public interface IServiceConnection {
	
	void setBleService(BluetoothLeService mService);

}
