/*
 * Holds a version reply: command, type, a numeric FPGA version, a firmware version string, result
 * code and message.
 */
package models;

public class CameraVersion {
	public String command;
	public int type;
	public int FPGAVersion;
	public String FWVersion;
	public int result;
	public String message;
	
	public CameraVersion(String command, int type, int fPGAVersion,
			String fWVersion, int result, String message) {
		super();
		this.command = command;
		this.type = type;
		FPGAVersion = fPGAVersion;
		FWVersion = fWVersion;
		this.result = result;
		this.message = message;
	}
}
