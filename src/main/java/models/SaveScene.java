/*
 * Save-scene command reply carrying only the command name, result code and message.
 */
package models;

public class SaveScene {
	public String command;
	public int result;
	public String message;
	
	public SaveScene(String command, int result, String message) {
		super();
		this.command = command;
		this.result = result;
		this.message = message;
	}
}
