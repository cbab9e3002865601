/*
 * Exposure command reply carrying only the command name, result code and message.
 */
package models;

public class Exposure {
	public String command;
	public int result;
	public String message;
	
	public Exposure(String command, int result, String message) {
		super();
		this.command = command;
		this.result = result;
		this.message = message;
	}
}
