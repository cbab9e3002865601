package models;

/**
 * One entry of the tracks list held by Tracks.
 */
public class Track {
	public int id;
	public String name;
	
	public Track(int id, String name) {
		super();
		this.id = id;
		this.name = name;
	}
}
