/*
 * Holds FPGA hardware and firmware version strings and a capabilities string; UnitInfo nests one
 * of these.
 */
package models;

public class FPGA {
	public String hardwareVersion;
	public String firmwareVersion;
	public String capabilities;
	
	public FPGA(String hardwareVersion, String firmwareVersion, String capabilities) {
		this.hardwareVersion = hardwareVersion;
		this.firmwareVersion = firmwareVersion;
		this.capabilities = capabilities;
	}
}
