/*
 * Gson target for a blScan reply; when result is 1, BluetoothActivity lists each entry of bl as a
 * pairable row.
 */
package models;

import java.util.List;

public class ScanAvailableBluetooth {
	public String command;
	public int result;
	public String message;
	public List<AvailableBluetooth> bl;
	
	public ScanAvailableBluetooth(String command, int result, String message,
			List<AvailableBluetooth> bl) {
		super();
		this.command = command;
		this.result = result;
		this.message = message;
		this.bl = bl;
	}
}
