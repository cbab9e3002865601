/*
 * Holds a current-exposure reply for one camera id: its frame and region strings plus the usual
 * command, result and message.
 */
package models;

public class CurrentExposure {
	public String command;
	public int id;
	public String frame;
	public String region;
	public int result;
	public String message;
	
	public CurrentExposure(String command, int id, String frame,
			String region, int result, String message) {
		super();
		this.command = command;
		this.id = id;
		this.frame = frame;
		this.region = region;
		this.result = result;
		this.message = message;
	}
}
