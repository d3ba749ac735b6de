package bleServices;

/**
 * GATT attributes of the UV device.
 */
public class SampleGattAttributes {
	/**
	 * Service UUID the scan filters on and the connected device is asked for.
	 */
	public static final String UVDI_SERVICE_UUID = "6e400001-b5a3-f393-e0a9-e50e24dcca9e";
}
