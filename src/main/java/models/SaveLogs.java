/*
 * Save-logs command reply carrying only the command name, result code and message.
 */
package models;

public class SaveLogs {
	public String command;
	public int result;
	public String message;
	
	public SaveLogs(String command, int result, String message) {
		super();
		this.command = command;
		this.result = result;
		this.message = message;
	}
	
	
}
