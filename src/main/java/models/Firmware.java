/*
 * Firmware version, time and description strings, nested inside a UnitInfo reply.
 */
package models;

public class Firmware {
	public String version;
	public String time;
	public String description;
	
	public Firmware(String version, String time, String description) {
		this.version = version;
		this.time = time;
		this.description = description;
	}
}
