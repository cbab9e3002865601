package models;

/**
 * One entry of the OBDScan reply's bl list: an OBD device that can be paired.
 */
public class OBDBluetooth {
	public String id;
	public String type;
	
	public OBDBluetooth(String id, String type) {
		super();
		this.id = id;
		this.type = type;
	}
}
