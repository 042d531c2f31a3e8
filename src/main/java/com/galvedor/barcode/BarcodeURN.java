package com.galvedor.barcode;

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.galvedor.urn.URNFactory;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * A barcode as a URN: {@code urn:barcode:<type>:<width>x<height>:<error correction or ->:<data>}, the data
 * percent-encoded. It is made through the kind that {@code ServerShell.initializeURNFactory()} registers.
 */
public class BarcodeURN {
	public static final String NAMESPACE = "barcode";
	
	private final String urn;
	private final BarcodeType type;
	private final int width;
	private final int height;
	private final ErrorCorrectionLevel errorCorrection;
	private final String data;
	
	/**
	 * Reads a barcode URN from its text.
	 *
	 * @throws IllegalArgumentException if it is not a valid barcode URN.
	 */
	public BarcodeURN(String urn) {
		String[] parts = urn.split(":", 6);
		String[] size = parts.length == 6 ? parts[3].split("x") : new String[0];
		if (size.length != 2 || !parts[1].equals(NAMESPACE)) {
			throw new IllegalArgumentException("Not a barcode URN: " + urn);
		}
		this.urn = urn;
		type = BarcodeType.valueOf(parts[2]);
		width = Integer.parseInt(size[0]);
		height = Integer.parseInt(size[1]);
		errorCorrection = parts[4].equals("-") ? null : ErrorCorrectionLevel.valueOf(parts[4]);
		data = URLDecoder.decode(parts[5], StandardCharsets.UTF_8);
	}
	
	public static BarcodeURN from(BarcodeType type, String data, int width, int height,
			ErrorCorrectionLevel errorCorrection) throws BarcodeException {
		String urn = "urn:" + NAMESPACE + ":" + type + ":" + width + "x" + height + ":"
				+ (errorCorrection != null ? errorCorrection : "-") + ":"
				+ URLEncoder.encode(data, StandardCharsets.UTF_8).replace("+", "%20");
		try {
			return (BarcodeURN) URNFactory.create(urn);
		} catch (IllegalArgumentException x) {
			throw new BarcodeException("Barcode URN cannot be made (URN factory not initialized?): " + x.getMessage(), x);
		}
	}
	
	/**
	 * Renders the barcode that the URN holds.
	 */
	public String getSVG() throws BarcodeException {
		return type.createBuilder().text(data).size(width, height).errorCorrection(errorCorrection).asSVG();
	}
	
	@Override
	public boolean equals(Object o) {
		return o instanceof BarcodeURN other && urn.equals(other.urn);
	}
	
	@Override
	public int hashCode() {
		return urn.hashCode();
	}
	
	@Override
	public String toString() {
		return urn;
	}
}
