package com.galvedor.barcode;

import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.awt.image.BufferedImage;
import java.util.EnumMap;
import java.util.Map;

/**
 * Builds a barcode of a type as SVG or as an image. A width and height of 0 give the smallest size that the
 * format allows.
 */
public class BarcodeBuilder {
	private final BarcodeType type;
	private boolean validate;
	private String text = "";
	private int width;
	private int height;
	private ErrorCorrectionLevel errorCorrection;
	
	BarcodeBuilder(BarcodeType type) {
		this.type = type;
	}
	
	/**
	 * @param validate true to check the data against the rules of the format before rendering.
	 */
	public BarcodeBuilder validate(boolean validate) {
		this.validate = validate;
		return this;
	}
	
	public BarcodeBuilder text(String text) {
		this.text = text;
		return this;
	}
	
	public BarcodeBuilder size(int width, int height) {
		this.width = width;
		this.height = height;
		return this;
	}
	
	/**
	 * @param errorCorrection the level for QR_CODE, or null for the writer's default.
	 */
	public BarcodeBuilder errorCorrection(ErrorCorrectionLevel errorCorrection) {
		this.errorCorrection = errorCorrection;
		return this;
	}
	
	private BitMatrix encode() throws BarcodeException {
		if (validate) {
			type.validate(text);
		}
		Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
		if (errorCorrection != null && type == BarcodeType.QR_CODE) {
			hints.put(EncodeHintType.ERROR_CORRECTION, errorCorrection);
		}
		try {
			return new MultiFormatWriter().encode(text, type.format, width, height, hints);
		} catch (WriterException | IllegalArgumentException x) {
			throw new BarcodeException(type + ": " + x.getMessage(), x);
		}
	}
	
	/**
	 * Returns one {@code <svg>} element whose path holds the dark modules, rows of equal runs joined.
	 */
	public String asSVG() throws BarcodeException {
		BitMatrix matrix = encode();
		int w = matrix.getWidth();
		int h = matrix.getHeight();
		StringBuilder path = new StringBuilder();
		String block = "";
		int top = 0;
		for (int y = 0; y <= h; y++) {
			StringBuilder runs = new StringBuilder();
			for (int x = 0; y < h && x < w; x++) {
				if (matrix.get(x, y)) {
					int start = x;
					while (x < w && matrix.get(x, y)) {
						x++;
					}
					runs.append(start).append(' ').append(x - start).append(' ');
				}
			}
			String row = runs.toString();
			if (!row.equals(block)) {
				String[] n = block.isEmpty() ? new String[0] : block.split(" ");
				for (int i = 0; i < n.length; i += 2) {
					path.append('M').append(n[i]).append(' ').append(top).append('h').append(n[i + 1])
							.append('v').append(y - top).append("h-").append(n[i + 1]).append('z');
				}
				block = row;
				top = y;
			}
		}
		return "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"" + w + "\" height=\"" + h + "\" viewBox=\"0 0 "
				+ w + " " + h + "\" shape-rendering=\"crispEdges\"><rect width=\"" + w + "\" height=\"" + h
				+ "\" fill=\"#fff\"/><path d=\"" + path + "\"/></svg>";
	}
	
	public BufferedImage asBufferedImage() throws BarcodeException {
		BitMatrix matrix = encode();
		BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
		for (int y = 0; y < matrix.getHeight(); y++) {
			for (int x = 0; x < matrix.getWidth(); x++) {
				image.setRGB(x, y, matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
			}
		}
		return image;
	}
}
