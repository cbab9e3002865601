/*
 * Gson target for an OBDScan reply; on result 1 each bl entry becomes a pairable row in
 * BluetoothActivity.
 */
package models;

import java.util.List;

public class ScanOBDBluetooth {
	public String command;
	public int result;
	public String message;
	public List<OBDBluetooth> bl;
	
	public ScanOBDBluetooth(String command, int result, String message,
			List<OBDBluetooth> bl) {
		super();
		this.command = command;
		this.result = result;
		this.message = message;
		this.bl = bl;
	}
}
