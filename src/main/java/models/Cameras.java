/*
 * Reply that lists cameras, each an id and frame, alongside the command name, result code and
 * message.
 */
package models;

import java.util.List;

public class Cameras {
	public String command;
	public List<Camera> cameras;
	public int result;
	public String message;
	
	public Cameras(String command, List<Camera> cameras, int result, String message) {
		super();
		this.command = command;
		this.cameras = cameras;
		this.result = result;
		this.message = message;
	}
}
