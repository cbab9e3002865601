/*
 * Holds a camera's numeric id and its frame string.
 */
package models;

public class Camera {
	public int id;
	public String frame;
	
	public Camera(int id, String frame) {
		super();
		this.id = id;
		this.frame = frame;
	}
}
