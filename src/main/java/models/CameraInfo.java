/*
 * Holds a camera-information reply: the command name, a result code and message, then layout,
 * product, lens, cable and sensor details, a numeric serial and two PCB strings, all set once by
 * the constructor.
 */
package models;

public class CameraInfo {
	public String command;
	public int result;
	public String message;
	public int layout;
	public String product;
	public int lens;
	public int cable;
	public int cablelen;
	public String sensor;
	public int serial;
	public String pcb_sensor;
	public String pcb_cable;
	
	public CameraInfo(String command, int result, String message, int layout, String product, int lens, int cable, int cablelen, String sensor, int serial, String pcb_sensor, String pcb_cable) {
		super();
		this.command = command;
		this.result = result;
		this.message = message;
		this.layout = layout;
		this.product = product;
		this.lens = lens;
		this.cable = cable;
		this.cablelen = cablelen;
		this.sensor = sensor;
		this.serial = serial;
		this.pcb_sensor = pcb_sensor;
		this.pcb_cable = pcb_cable;
	}
}
