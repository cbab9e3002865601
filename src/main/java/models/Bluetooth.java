/*
 * Pair or unpair reply; BluetoothActivity treats result 1 as success and otherwise shows message.
 */
package models;

public class Bluetooth {
	public String command;
	public int result;
	public String message;
	
	public Bluetooth(String command, int result, String message) {
		super();
		this.command = command;
		this.result = result;
		this.message = message;
	}
}
