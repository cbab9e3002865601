/*
 * Reply to a track selection, carrying only the command name, result code and message.
 */
package models;

public class SelectedTrack {
	public String command;
	public int result;
	public String message;
	
	public SelectedTrack(String command, int result, String message) {
		super();
		this.command = command;
		this.result = result;
		this.message = message;
	}

}
