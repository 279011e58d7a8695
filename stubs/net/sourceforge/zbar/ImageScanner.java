// Stand-in for the ZBar barcode library (not served here, and native): hands the decoding of a
// frame's luminance plane on to ZXing, which finds the barcodes in it.
package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;
import com.google.zxing.MultiFormatReader;

public class ImageScanner {
	private SymbolSet results = new SymbolSet();

	public void setConfig(int symbology, int config, int value) {
		// ZXing decodes at full density for every symbology: nothing to set
	}

	public int scanImage(Image image) {
		results = new SymbolSet();
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.data, image.width, image.height, 0, 0, image.width, image.height, false);
		try {
			for (Result result : new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(new BinaryBitmap(new HybridBinarizer(source)))) {
				results.add(new Symbol(result.getText()));
			}
		} catch (NotFoundException e) {
			// no code in this frame
		}
		return results.size();
	}

	public SymbolSet getResults() {
		return results;
	}
}
