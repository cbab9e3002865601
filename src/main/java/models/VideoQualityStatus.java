/*
 * One video-quality mode: its name and an integer status.
 */
package models;

public class VideoQualityStatus {
	public String name;
	public int status;
	
	public VideoQualityStatus(String name, int status) {
		super();
		this.name = name;
		this.status = status;
	}
}
