/*
 * Checks barcode URNs against the barcode builders: BarcodeURN.from must throw before
 * ServerShell.initializeURNFactory runs. After that call, the URN, BarcodeURN.from, the builder
 * and type.getSVG must give the same SVG for every BarcodeType. The rectangles of that SVG's path
 * must cover exactly the dark pixels of the builder's bitmap. ZXing must read a QR and an EAN-13
 * image back to their text, and data a format refuses must raise BarcodeException once validation
 * is on.
 */
package com.galvedor.test.urn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.galvedor.barcode.BarcodeBuilder;
import com.galvedor.barcode.BarcodeException;
import com.galvedor.barcode.BarcodeType;
import com.galvedor.barcode.BarcodeURN;
import com.galvedor.server.ServerShell;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.awt.image.BufferedImage;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class BarcodeURNTest {
	
	private static String decode(BufferedImage image) throws Exception {
		// The image is drawn inside a white margin of 20 pixels and stretched to at least 20
		// pixels high; a 95×1 image, for example, becomes a 135×60 canvas with the bars drawn
		// 95×20 at (20,20).
		int w = image.getWidth() + 40, h = Math.max(image.getHeight(), 20) + 40;
		BufferedImage framed = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		framed.getGraphics().fillRect(0, 0, w, h);
		framed.getGraphics().drawImage(image, 20, 20, image.getWidth(), Math.max(image.getHeight(), 20), null);
		// The scan width given to getRGB equals w, so the packed pixel array lies row after row as
		// RGBLuminanceSource reads it.
		RGBLuminanceSource source = new RGBLuminanceSource(w, h, framed.getRGB(0, 0, w, h, null, 0, w));
		return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
	}
	
	@Test
	void urnsAreMadeOnlyOnceRegisteredAndRenderAsTheBuilder() throws Exception {
		// This check must run before initializeURNFactory, because only an unregistered factory
		// makes from() throw.
		assertThrows(BarcodeException.class, () -> BarcodeURN.from(BarcodeType.QR_CODE, "x", 0, 0, null));
		ServerShell.initializeURNFactory();
		// The array is indexed by ordinal, so it needs one entry per BarcodeType in declaration
		// order; a further constant would give ArrayIndexOutOfBoundsException.
		String[] datas = { "https://a.example/x y", "A1234567890A", "Code 128", "CODE 39", "CODE 93", "https://b.example",
				"0123456789012", "0012348", "12345678", "https://c.example", "https://d.example", "987654321098", "12345670" };
		for (BarcodeType type : BarcodeType.values()) {
			String data = datas[type.ordinal()];
			BarcodeBuilder builder = type.createBuilder().validate(true).text(data).size(0, 0).errorCorrection(ErrorCorrectionLevel.H);
			BarcodeURN urn = type.createBarcodeURN(data, 0, 0, ErrorCorrectionLevel.H);
			assertEquals(urn, BarcodeURN.from(type, data, 0, 0, ErrorCorrectionLevel.H));
			assertEquals(builder.asSVG(), urn.getSVG(), type.name());
			assertEquals(urn.getSVG(), type.getSVG(data, 0, 0, ErrorCorrectionLevel.H));
			
			// The SVG's rects cover just the dark pixels of the image.
			BufferedImage image = builder.asBufferedImage();
			// The binary image starts all white; clearRect paints with the background colour,
			// black by default, so each parsed rectangle darkens its area.
			BufferedImage drawn = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
			drawn.getGraphics().fillRect(0, 0, image.getWidth(), image.getHeight());
			// Matches segments of the form M x y h w v h; M4 0h2v10, for example, darkens the 2×10
			// block at (4,0).
			Matcher m = Pattern.compile("M(\\d+) (\\d+)h(\\d+)v(\\d+)").matcher(urn.getSVG());
			while (m.find()) {
				drawn.getGraphics().clearRect(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
						Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)));
			}
			// Comparing colours exactly relies on the builder's bitmap holding only black and
			// white, the two colours the binary image can hold.
			for (int y = 0; y < image.getHeight(); y++) {
				for (int x = 0; x < image.getWidth(); x++) {
					assertEquals(image.getRGB(x, y), drawn.getRGB(x, y), type + " at " + x + "," + y);
				}
			}
		}
		assertEquals("https://a.example/x y", decode(BarcodeType.QR_CODE.createBuilder().text("https://a.example/x y").asBufferedImage()));
		assertEquals("5901234123457", decode(BarcodeType.EAN_13.createBuilder().text("5901234123457").size(300, 80).asBufferedImage()));
	}
	
	@Test
	void dataThatTheFormatRefusesThrows() {
		// Each pair names a format and data it must reject; the EAN_13 and UPC_A data differ from
		// the accepted ones above only in their last digit, and lowercase 'code 39' stands against
		// the accepted 'CODE 39'.
		for (String[] bad : new String[][] { { "EAN_13", "0123456789013" }, { "EAN_8", "001234A" }, { "UPC_A", "987654321099" },
				{ "UPC_E", "12345671" }, { "ITF", "123" }, { "CODE_39", "code 39" } }) {
			BarcodeBuilder builder = BarcodeType.valueOf(bad[0]).createBuilder().validate(true).text(bad[1]);
			assertThrows(BarcodeException.class, builder::asSVG, bad[0]);
		}
	}
}
