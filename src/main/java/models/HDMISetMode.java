/*
 * Reply to setting the HDMI mode, with only command, result and message.
 */
package models;

public class HDMISetMode {
	public String command;
	public int result;
	public String message;
	
	public HDMISetMode(String command, int result, String message) {
		super();
		this.command = command;
		this.result = result;
		this.message = message;
	}
	
}
