/*
 * Unit-information reply: type and subtype codes, a serial string, options, result and message,
 * with firmware, hardware and FPGA details nested as their own objects, all assigned by the
 * constructor.
 */
package models;

public class UnitInfo {
	public String command;
	public int type;
	public int subtype;
	public String serial;
	public String options;
	public int result;
	public String message;
	public Firmware firmware;
	public Hardware hardware;
	public FPGA fpga;

	public UnitInfo(String command, int type, int subtype, String serial,
			String options, int result, String message, Firmware firmware,
			Hardware hardware, FPGA fpga) {
		this.command = command;
		this.type = type;
		this.subtype = subtype;
		this.serial = serial;
		this.options = options;
		this.result = result;
		this.message = message;
		this.firmware = firmware;
		this.hardware = hardware;
		this.fpga = fpga;
	}
	
}
