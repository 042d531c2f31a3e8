/*
 * Builds barcodes for one sample per BarcodeType, at a fixed size and at the smallest size, with
 * every error-correction level added for QR codes. For each barcode it checks that the builder,
 * BarcodeType and BarcodeURN give equal URNs and SVGs, and reports any difference on standard
 * error. Each barcode's PNG, built SVG and URN SVG are added to an HTML fragment, which goes into
 * a template resource and is opened in the desktop browser. The temporary files are listed in a
 * static list and are deleted, and the process exits, when Enter is pressed or after 20 seconds,
 * whichever comes first.
 */
package com.galvedor.test.urn.barcode;

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.galvedor.barcode.BarcodeBuilder;
import com.galvedor.barcode.BarcodeException;
import com.galvedor.barcode.BarcodeType;
import com.galvedor.barcode.BarcodeURN;
import com.galvedor.server.ServerShell;
import com.galvedor.text.HTMLUtilities;
import com.galvedor.virtual.VirtualThreads;

import java.awt.Desktop;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Scanner;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;

/**
 * Testing <i>Barcode Uniform Resource Names (URN's)</i>. The generated barcodes are written to an HTML page
 * in a temporary file that is opened in the browser.
 */
public class TestBarcodeURN {
	
	/**
	 * Holds every temporary PNG and HTML file, so deleteFilesAndExit can remove them; the list is
	 * also the lock that keeps two exit paths from running at once.
	 */
	private static final ArrayList<File> tempFiles = new ArrayList<File>();
	/**
	 * Stays 0 unless main catches a Throwable; it becomes the process exit status.
	 */
	private static int exitCode;
	
	/**
	 * Launch the test.
	 */
	public static void main(String[] args) {
		try {
			System.out.println("TestBarcodeURN");
			new TestBarcodeURN().run();
		} catch (Throwable t) {
			exitCode = 1;
			t.printStackTrace(System.err);
		}
		// Always reached, and it ends the JVM, so main never returns normally.
		deleteFilesAndExit();
	}
	
	private static File newTempPng() throws IOException {
		File temp = File.createTempFile("iizi-test-", ".png");
		tempFiles.add(temp);
		return temp;
	}
	
	/**
	 * Each call of the five-argument addBarcode appends one barcode block, followed by a
	 * separator.
	 */
	private final StringBuilder html = new StringBuilder();
	
	private TestBarcodeURN() {
	}
	
	/**
	 * Picks the size variants: PDF_417 at 400x200, other two-dimensional types at 400x450, linear
	 * types at 400x100. Each is followed by a 0x0 variant, which is labelled as the smallest.
	 * QR_CODE also gets both sizes for each of the levels L, M, Q and H, which makes 10 barcodes
	 * in all.
	 */
	private void addBarcode(String data, BarcodeType barcodeType) throws IOException, BarcodeException {
		if (barcodeType == BarcodeType.PDF_417) {
			addBarcode(data, barcodeType, 400, 200, null);
			addBarcode(data, barcodeType, 0, 0, null);
		} else if (barcodeType.isTwoDimensional) {
			addBarcode(data, barcodeType, 400, 450, null);
			addBarcode(data, barcodeType, 0, 0, null);
			if (barcodeType == BarcodeType.QR_CODE) {
				addBarcode(data, barcodeType, 400, 450, ErrorCorrectionLevel.L);
				addBarcode(data, barcodeType, 0, 0, ErrorCorrectionLevel.L);
				addBarcode(data, barcodeType, 400, 450, ErrorCorrectionLevel.M);
				addBarcode(data, barcodeType, 0, 0, ErrorCorrectionLevel.M);
				addBarcode(data, barcodeType, 400, 450, ErrorCorrectionLevel.Q);
				addBarcode(data, barcodeType, 0, 0, ErrorCorrectionLevel.Q);
				addBarcode(data, barcodeType, 400, 450, ErrorCorrectionLevel.H);
				addBarcode(data, barcodeType, 0, 0, ErrorCorrectionLevel.H);
			}
		} else {
			addBarcode(data, barcodeType, 400, 100, null);
			addBarcode(data, barcodeType, 0, 0, null);
		}
	}
	
	private void addBarcode(String data, BarcodeType barcodeType, int width, int height, ErrorCorrectionLevel errorCorrection)
			throws IOException, BarcodeException {
		
		// Define text
		String text = barcodeType.name()
				+ (width > 0 ? " - (" + width + " x " + height + "):" : " - (smallest):");
		// For example, the label becomes "QR_CODE - (400 x 450): - Error correction = L".
		if (errorCorrection != null) {
			text += " - Error correction = " + errorCorrection;
		}
		
		// Create barcode
		BarcodeBuilder barcodeBuilder = barcodeType.createBuilder()
				.validate(true)
				.text(data)
				.size(width, height)
				.errorCorrection(errorCorrection);
		// The builder's SVG is the reference that the two SVGs made below are compared with.
		String svgBarcodeBuilt = barcodeBuilder.asSVG();
		BufferedImage image = barcodeBuilder.asBufferedImage();
		
		// Create the barcode URN in two ways and compare
		BarcodeURN barcodeURN;
		// Makes the URN through the type and through the static factory; a mismatch is only
		// logged, but a BarcodeException is logged and rethrown, which ends the run.
		try {
			barcodeURN = barcodeType.createBarcodeURN(data, width, height, errorCorrection);
			BarcodeURN barcodeURN2 = BarcodeURN.from(barcodeType, data, width, height, errorCorrection);
			if (!barcodeURN.equals(barcodeURN2)) {
				System.err.println("Barcode format " + barcodeType + " different URN's: "
						+ "\n - 1 = " + barcodeURN
						+ "\n - 2 = " + barcodeURN2);
			}
		} catch (BarcodeException x) {
			System.err.println("Barcode format " + barcodeType + " error: " + x);
			throw x;
		}
		
		// Create and get SVG
		String text_URN = barcodeURN.getSVG();
		String text_barcodeType = barcodeType.getSVG(data, width, height, errorCorrection);
		// All three SVGs must be equal; any difference prints all three but does not stop the
		// test.
		if (!text_URN.equals(text_barcodeType) || !svgBarcodeBuilt.equals(text_URN)) {
			System.err.println("Barcode format " + barcodeType + " (ErrorCorrection = '" + errorCorrection + "') different SVG's: "
					+ "\n - 0 = " + svgBarcodeBuilt
					+ "\n - 1 = " + text_URN
					+ "\n - 2 = " + text_barcodeType);
		}
		
		// The size comes from the rendered image, so the HTML shows the PNG at its real pixel size
		// even for 0x0 requests.
		int iwidth = image.getWidth();
		int iheight = image.getHeight();
		
		// Create PNG
		File png = newTempPng();
		ImageIO.write(image, "png", png);
		
		// Only the description is escaped; the two SVG strings are inserted as live markup so the
		// browser draws them next to the PNG.
		html.append("<div class=barcode>")
				.append("<div class=descr>").append(HTMLUtilities.escapeString(text + ": " + data, false)).append("</div>")
				.append("<div class=frame>")
				.append("<img src='").append(png.toURI().toURL())
				.append("' width=").append(iwidth)
				.append(" height=").append(iheight)
				.append(">")
				.append("</div>")
				.append("<div class=frame>").append(svgBarcodeBuilt).append("</div>")
				.append("<div class=frame>").append(text_URN).append("</div>")
				.append("</div>");
		
		addSeparator();
	}
	
	private void addSeparator() {
		html.append("<hr><br>");
	}
	
	private void run() throws IOException, BarcodeException {
		// Runs before any barcode or URN is created in this test.
		ServerShell.initializeURNFactory();
		String template;
		{
			Class<?> cls = getClass();
			String s = cls.getSimpleName() + ".html";
			try (InputStream inputStream = cls.getResource(s).openStream()) {
				template = IOUtils.toString(inputStream, StandardCharsets.UTF_8);
			}
		}

		addBarcode("https://vendor.example/news", BarcodeType.AZTEC);
		addBarcode("A1234567890A", BarcodeType.CODABAR);
		addBarcode("Code 128", BarcodeType.CODE_128);
		addBarcode("CODE 39", BarcodeType.CODE_39);
		addBarcode("CODE 93", BarcodeType.CODE_93);
		addBarcode("https://support.product.example", BarcodeType.DATA_MATRIX);
		addBarcode("0123456789012", BarcodeType.EAN_13);
		addBarcode("0012348", BarcodeType.EAN_8);
		addBarcode("12345678", BarcodeType.ITF);
		addBarcode("https://vendor.example", BarcodeType.PDF_417);
		addBarcode("https://support.vendor.example", BarcodeType.QR_CODE);
		addBarcode("987654321098", BarcodeType.UPC_A);
		addBarcode("12345670", BarcodeType.UPC_E);

		// The fragment replaces the placeholder comment in the template; if the template lacks
		// that comment, the page shows no barcodes.
		String page = template.replace("<!--%BARCODES%-->", html.toString());
		
		File testHTML = File.createTempFile("iizi-test-", ".html");
		tempFiles.add(testHTML);
		// The page is written as UTF-8 bytes and overwrites the empty file that createTempFile
		// made.
		Files.copy(new ByteArrayInputStream(page.getBytes(StandardCharsets.UTF_8)), testHTML.toPath(), StandardCopyOption.REPLACE_EXISTING);
		Desktop.getDesktop().browse(testHTML.toURI());
		
		System.out.print("Press Enter to delete files... (in 20 seconds they will be deleted anyway):\n");
		Thread t = Thread.currentThread();
		// The background thread sleeps 20 seconds, or until it is interrupted, and then deletes
		// the files and exits.
		VirtualThreads.getVirtualThreads().startThread(() -> {
			try {
				Thread.sleep(20000);
			} catch (InterruptedException ie) {
				// OK!
			}
			deleteFilesAndExit();
			try {
				System.in.close();
			} catch (IOException ioe) {
				// OK!
			}
			t.interrupt();
		});
		// Blocks until a line is entered; run then returns and main calls deleteFilesAndExit.
		try (Scanner s = new Scanner(System.in)) {
			s.nextLine();
		}
	}
	
	private static void deleteFilesAndExit() {
		// Both the main thread and the timer thread call this method, so the lock lets whichever
		// comes first delete the files and exit, while the other waits.
		synchronized (tempFiles) {
			System.out.println("Deleting files...");
			for (File f : tempFiles) {
				// The result of delete is ignored, so a file that cannot be removed is skipped
				// without notice.
				f.delete();
			}
			System.out.println("Done: rc = " + exitCode);
			System.exit(exitCode);
		}
	}
	
}
