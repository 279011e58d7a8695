// Stand-in for the ZBar barcode library (not served here): scanner settings the app passes.
package net.sourceforge.zbar;

public class Config {
	public static final int X_DENSITY = 0x100;
	public static final int Y_DENSITY = 0x101;
}
