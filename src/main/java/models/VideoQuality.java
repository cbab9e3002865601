/*
 * Video-quality reply listing the modes as an array, each pairing a name with an integer status.
 */
package models;

public class VideoQuality {
	public String command;
	public int result;
	public String message;
	public VideoQualityStatus[] modes;
	
	public VideoQuality(String command, int result, String message, VideoQualityStatus[] modes) {
		super();
		this.command = command;
		this.result = result;
		this.message = message;
		this.modes = modes;
	}
}
