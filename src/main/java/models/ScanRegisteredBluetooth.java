/*
 * Gson target for a blRegList reply; on result 1 each bl entry becomes an unpairable row under the
 * paired header.
 */
package models;

import java.util.List;

public class ScanRegisteredBluetooth {
	public String command;
	public int result;
	public String message;
	public List<RegisteredBluetooth> bl;
	
	public ScanRegisteredBluetooth(String command, int result, String message,
			List<RegisteredBluetooth> bl) {
		super();
		this.command = command;
		this.result = result;
		this.message = message;
		this.bl = bl;
	}
}
