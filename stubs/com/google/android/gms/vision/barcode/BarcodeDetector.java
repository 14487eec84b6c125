// Stand-in for Google Play services' vision BarcodeDetector, which this machine can't have: it hands
// the frame's luminance to ZXing.
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Decodes the frame's luminance with ZXing, limited to the formats the builder's flags select, and
 * returns each barcode found keyed 0, 1, 2 in turn.
 */
public class BarcodeDetector {

	//ZXing's format for each flag of Barcode, the flag being 1 << index
	private static final List<BarcodeFormat> Formats = Arrays.asList(BarcodeFormat.CODE_128, BarcodeFormat.CODE_39,
		BarcodeFormat.CODE_93, BarcodeFormat.CODABAR, BarcodeFormat.DATA_MATRIX, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8,
		BarcodeFormat.ITF, BarcodeFormat.QR_CODE, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.PDF_417,
		BarcodeFormat.AZTEC);
	private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);

	private BarcodeDetector (int formats) {
		List<BarcodeFormat> possible = new ArrayList<>();
		for (int i = 0; i < Formats.size(); i++)
			if ((formats & 1 << i) != 0) possible.add(Formats.get(i));
		hints.put(DecodeHintType.POSSIBLE_FORMATS, possible);
	}

	public boolean isOperational () {
		// Always true in this stub, unlike Play services, where this is false until the detector's
		// native library is available.
		return true;
	}

	public SparseArray<Barcode> detect (Frame frame) {
		SparseArray<Barcode> barcodes = new SparseArray<>();
		PlanarYUVLuminanceSource luminance = new PlanarYUVLuminanceSource(frame.getImageData(), frame.getWidth(),
			frame.getHeight(), 0, 0, frame.getWidth(), frame.getHeight(), false);
		try {
			for (Result result : new GenericMultipleBarcodeReader(new MultiFormatReader())
					.decodeMultiple(new BinaryBitmap(new HybridBinarizer(luminance)), hints)) {
				Barcode barcode = new Barcode();
				barcode.format = 1 << Formats.indexOf(result.getBarcodeFormat());
				barcode.rawValue = result.getText();
				barcodes.append(barcodes.size(), barcode);
			}
		} catch (NotFoundException e) {
			//No code in the frame
		}
		return barcodes;
	}

	public void release () {
	}

	public static class Builder {

		private int formats;

		public Builder (Context context) {
		}

		public Builder setBarcodeFormats (int formats) {
			this.formats = formats;
			return this;
		}

		public BarcodeDetector build () {
			return new BarcodeDetector(formats);
		}
	}
}
