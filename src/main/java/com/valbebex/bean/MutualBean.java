package com.valbebex.bean;

/**
 * One row of the users and devices lists: a user or a device as the portal sends it.
 */
public class MutualBean {
	private String name;
	private String id;
	/**
	 * For a device, also its advertised BLE name, which the grid matches scan results against.
	 */
	private String serial_number;
	private int deviceRangePosition;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getSerial_number() {
		return serial_number;
	}

	public void setSerial_number(String serial_number) {
		this.serial_number = serial_number;
	}

	public void setDeviceRangePosition(int deviceRangePosition) {
		this.deviceRangePosition = deviceRangePosition;
	}
}
