package com.galvedor.barcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.regex.Pattern;

/**
 * The barcode formats, each with the rule that its data follows.
 */
public enum BarcodeType {
	AZTEC(BarcodeFormat.AZTEC, true, null),
	CODABAR(BarcodeFormat.CODABAR, false, "[A-D][0-9$:/.+-]+[A-D]|[0-9$:/.+-]+"),
	CODE_128(BarcodeFormat.CODE_128, false, "[\\x00-\\x7F]+"),
	CODE_39(BarcodeFormat.CODE_39, false, "[0-9A-Z .$/+%-]+"),
	CODE_93(BarcodeFormat.CODE_93, false, "[\\x00-\\x7F]+"),
	DATA_MATRIX(BarcodeFormat.DATA_MATRIX, true, null),
	EAN_13(BarcodeFormat.EAN_13, false, "\\d{12,13}"),
	EAN_8(BarcodeFormat.EAN_8, false, "\\d{7,8}"),
	ITF(BarcodeFormat.ITF, false, "(\\d\\d)+"),
	PDF_417(BarcodeFormat.PDF_417, true, null),
	QR_CODE(BarcodeFormat.QR_CODE, true, null),
	UPC_A(BarcodeFormat.UPC_A, false, "\\d{11,12}"),
	UPC_E(BarcodeFormat.UPC_E, false, "[01]\\d{6,7}");
	
	final BarcodeFormat format;
	public final boolean isTwoDimensional;
	private final Pattern rule;
	
	BarcodeType(BarcodeFormat format, boolean isTwoDimensional, String rule) {
		this.format = format;
		this.isTwoDimensional = isTwoDimensional;
		this.rule = rule != null ? Pattern.compile(rule) : Pattern.compile(".+", Pattern.DOTALL);
	}
	
	/**
	 * Checks the data against the rule of the format; the writer checks the check digit of EAN and UPC.
	 */
	void validate(String data) throws BarcodeException {
		if (!rule.matcher(data).matches()) {
			throw new BarcodeException("Data not valid for " + this + ": \"" + data + "\"");
		}
	}
	
	public BarcodeBuilder createBuilder() {
		return new BarcodeBuilder(this);
	}
	
	public BarcodeURN createBarcodeURN(String data, int width, int height, ErrorCorrectionLevel errorCorrection)
			throws BarcodeException {
		return BarcodeURN.from(this, data, width, height, errorCorrection);
	}
	
	/**
	 * Returns the SVG of the barcode, rendered through its URN.
	 */
	public String getSVG(String data, int width, int height, ErrorCorrectionLevel errorCorrection)
			throws BarcodeException {
		return createBarcodeURN(data, width, height, errorCorrection).getSVG();
	}
}
