/*
 * HDMI mode query reply: command, result code, message and the integer mode.
 */
package models;

public class HDMIGetMode {
	public String command;
	public int result;
	public String message;
	public int mode;
	
	public HDMIGetMode(String command, int result, String message, int mode) {
		super();
		this.command = command;
		this.result = result;
		this.message = message;
		this.mode = mode;
	}
}
