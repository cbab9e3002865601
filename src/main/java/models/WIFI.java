/*
 * Wi-Fi command reply carrying only the command name, result code and message.
 */
package models;

public class WIFI {
	public String command;
	public int result;
	public String message;
	
	public WIFI(String command, int result, String message) {
		super();
		this.command = command;
		this.result = result;
		this.message = message;
	}
}
