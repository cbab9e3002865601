/*
 * Reply to a video-quality change, with only command name, result code and message.
 */
package models;

public class VideoQualityResult {
	public String command;
	public int result;
	public String message;
	
	public VideoQualityResult(String command, int result, String message) {
		super();
		this.command = command;
		this.result = result;
		this.message = message;
	}
}
