package models;

/**
 * One entry of the blScan reply's bl list: a device that can be paired.
 */
public class AvailableBluetooth {
	public String id;
	public String type;
	
	public AvailableBluetooth(String id, String type) {
		super();
		this.id = id;
		this.type = type;
	}
}
