/*
 * Status reply: command name, result code and message plus an integer status value.
 */
package models;

public class Status {
	public String command;
	public int result;
	public String message;
	public int status;
	
	public Status(String command, int result, String message, int status) {
		super();
		this.command = command;
		this.result = result;
		this.message = message;
		this.status = status;
	}
}
