/*
 * One paired device in a blRegList reply; connected 0 reads as not connected, any other value as
 * connected.
 */
package models;

public class RegisteredBluetooth {
	public String id;
	public String name;
	public String type;
	public int connected;
	
	public RegisteredBluetooth(String id, String name, String type, int connected) {
		super();
		this.id = id;
		this.name = name;
		this.type = type;
		this.connected = connected;
	}
}
