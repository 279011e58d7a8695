// Stand-in for the ZBar barcode library (not served here): a camera frame, of which the leading
// width x height bytes are the luminance plane ("Y800").
package net.sourceforge.zbar;

public class Image {
	final int width;
	final int height;
	final String format;
	byte[] data;

	public Image(int width, int height, String format) {
		this.width = width;
		this.height = height;
		this.format = format;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}
