/*
 * Holds a command name with its list of Track entries; toString prints both fields in bracketed
 * form.
 */
package models;

import java.util.List;

public class Tracks {
	public String command;
	public List<Track> tracks;

	public Tracks(String command, List<Track> tracks) {
		super();
		this.command = command;
		this.tracks = tracks;
	}

	@Override
	public String toString() {
		return "Tracks [command=" + command + ", tracks=" + tracks + "]";
	}
	
}
