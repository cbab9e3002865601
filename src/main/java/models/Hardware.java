/*
 * Board description nested in UnitInfo: a numeric PCB id, bare-board version, integer variant,
 * bill-of-materials string and options string.
 */
package models;

public class Hardware {
	public int PCBID;
	public String bareBoardVersion;
	public int variant;
	public String billOfMaterials;
	public String options;
	
	public Hardware(int PCBID, String bareBoardVersion, int variant,
			String billOfMaterials, String options) {
		this.PCBID = PCBID;
		this.bareBoardVersion = bareBoardVersion;
		this.variant = variant;
		this.billOfMaterials = billOfMaterials;
		this.options = options;
	}
}
