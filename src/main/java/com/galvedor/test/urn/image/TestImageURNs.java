/*
 * Renders a fixed set of sample texts as barcodes of each listed type, both at a set size and at
 * the smallest size (a width and height of 0), and for QR codes also at every error-correction
 * level. For each case it checks that two ways of building a URN give equal URNs, and that the
 * builder, the URN and the type produce the same SVG. Mismatches are only printed to standard
 * error. Each raster image goes to a temp PNG, and every case is added as HTML to a template
 * loaded from a resource named after the class, then opened in the desktop browser. The temp files
 * are listed in a shared static list, and cleanup deletes them and ends the JVM, either after
 * Enter is pressed or after a 20-second timer.
 */
package com.galvedor.test.urn.image;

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

public class TestImageURNs
{
  // ===========================================================
  // Private Variables
  // ===========================================================

  private static final ArrayList<File> tempFiles = new ArrayList<>();
  /**
   * Set to 1 only when main catches a failure; cleanup passes it to System.exit, so a
   * timer-triggered exit reports it too.
   */
  private static int exitCode = 0;

  /**
   * Collects one HTML block per test case; run substitutes the whole buffer for the template
   * placeholder.
   */
  private final StringBuilder html;

  // ===========================================================
  // Main
  // ===========================================================

  @SuppressWarnings("Duplicates")
  public static void main(String[] args)
  {
    try
    {
      System.out.println("TestBarcodeURN");

      new TestImageURNs().run();
    }
    catch (Throwable e)
    {
      exitCode = 1;
      e.printStackTrace(System.err);
    }

    // Reached after success and after failure; cleanup ends the process through System.exit, so
    // nothing after it runs.
    cleanup();
  }

  /**
   * Registers each PNG so that cleanup deletes it later.
   */
  private static File createTempPng() throws IOException
  {
    File file = File.createTempFile("iizi-test-", ".png");
    tempFiles.add(file);
    return file;
  }

  private TestImageURNs()
  {
    html = new StringBuilder();
  }

  /**
   * Picks a default size by kind: 400x200 for PDF_417, 400x450 for other two-dimensional types,
   * 400x100 for linear types, each followed by a 0x0 smallest case. QR_CODE adds the L, M, Q and H
   * levels at both sizes, giving it 10 cases against 2 for every other type.
   */
  private void addTypeTests(String text, BarcodeType type) throws IOException, BarcodeException
  {
    if (type == BarcodeType.PDF_417)
    {
      addTest(text, type, 400, 200, null);
      addTest(text, type, 0, 0, null);
    }
    else if (type.isTwoDimensional)
    {
      addTest(text, type, 400, 450, null);
      addTest(text, type, 0, 0, null);

      if (type == BarcodeType.QR_CODE)
      {
        addTest(text, type, 400, 450, ErrorCorrectionLevel.L);
        addTest(text, type, 0, 0, ErrorCorrectionLevel.L);

        addTest(text, type, 400, 450, ErrorCorrectionLevel.M);
        addTest(text, type, 0, 0, ErrorCorrectionLevel.M);

        addTest(text, type, 400, 450, ErrorCorrectionLevel.Q);
        addTest(text, type, 0, 0, ErrorCorrectionLevel.Q);

        addTest(text, type, 400, 450, ErrorCorrectionLevel.H);
        addTest(text, type, 0, 0, ErrorCorrectionLevel.H);
      }
    }
    else
    {
      addTest(text, type, 400, 100, null);
      addTest(text, type, 0, 0, null);
    }
  }

  private void addTest(String text, BarcodeType type, int width, int height, ErrorCorrectionLevel correctionLevel) throws IOException, BarcodeException
  {
    // For example, CODE_39 at 400x100 gives "CODE_39 - (400 x 100):", and a 0 width gives "CODE_39
    // - (smallest):".
    String descr = (type.name() + (width > 0 ? " - (" + width + " x " + height + "):" : " - (smallest):"));

    if (correctionLevel != null)
    {
      descr += (" - Error correction = " + correctionLevel);
    }

    BarcodeBuilder builder = type.createBuilder().validate(true).text(text).size(width, height).errorCorrection(correctionLevel);

    // The builder's SVG is the reference that the two URN-based SVGs are compared against below.
    String svg0 = builder.asSVG();
    BufferedImage image = builder.asBufferedImage();

    BarcodeURN urn;

    try
    {
      urn = type.createBarcodeURN(text, width, height, correctionLevel);

      // The factory method on the type and the static BarcodeURN.from must agree; a difference is
      // logged, not thrown.
      BarcodeURN urn2 = BarcodeURN.from(type, text, width, height, correctionLevel);

      if (!urn.equals(urn2))
      {
        System.err.println("Barcode format " + type + " different URN's: " + "\n - 1 = " + urn + "\n - 2 = " + urn2);
      }
    }
    catch (BarcodeException e)
    {
      // The error is logged with its type and then rethrown, which stops run; main then sets
      // exitCode to 1.
      System.err.println("Barcode format " + type + " error: " + e);

      throw e;
    }

    String svg1 = urn.getSVG();

    String svg2 = type.getSVG(text, width, height, correctionLevel);

    // The builder, URN and type SVGs must all be equal; any pair that differs triggers a report of
    // all three.
    if (!svg1.equals(svg2) || !svg0.equals(svg1))
    {
      System.err.println("Barcode format " + type + " (ErrorCorrection = '" + correctionLevel + "') different SVG's: " + "\n - 0 = " +
          svg0 + "\n - 1 = " + svg1 + "\n - 2 = " + svg2);
    }

    // The image's own pixel size becomes the img width and height, so the PNG shows at its native
    // size.
    int w = image.getWidth();
    int h = image.getHeight();

    File file = createTempPng();
    ImageIO.write(image, "png", file);

    // Each block holds the escaped description with the text, the PNG by file URL, and then the
    // builder and URN SVGs inline for side-by-side comparison; svg2 is only compared, never shown.
    html.append("<div class=barcode>" + "<div class=descr>").append(HTMLUtilities.escapeString(descr + ": " + text, false)).append
        ("</div>" + "<div class=frame><img src='").append(file.toURI().toURL()).append("'" + " width=").append(w).append(" height=")
        .append(h).append("></div>" + "<div class=frame>").append(svg0).append("</div>" + "<div class=frame>").append(svg1).append("" +
        "</div>" + "</div>");
    appendSeparator();
  }

  private void appendSeparator()
  {
    html.append("<hr>" + "<br>");
  }

  @SuppressWarnings("Duplicates")
  private void run() throws IOException, BarcodeException
  {
    // Runs before any URN is created in addTest.
    ServerShell.initializeURNFactory();

    Class cls = getClass();
    String templateName = cls.getSimpleName() + ".html";

    String template;

    try (InputStream in = cls.getResource(templateName).openStream())
    {
      template = IOUtils.toString(in, StandardCharsets.UTF_8);
    }

    // Aztec

    addTypeTests("https://company.example/news", BarcodeType.AZTEC);

    // Codabar

    addTypeTests("A1234567890A", BarcodeType.CODABAR);

    // Code 128

    addTypeTests("Code 128", BarcodeType.CODE_128);

    // Code 39

    addTypeTests("CODE 39", BarcodeType.CODE_39);

    // Code 93

    addTypeTests("CODE 93", BarcodeType.CODE_93);

    // Data Matrix

    addTypeTests("https://support.product.example", BarcodeType.DATA_MATRIX);

    // EAN 13

    addTypeTests("0123456789012", BarcodeType.EAN_13);

    // EAN 8

    addTypeTests("0012348", BarcodeType.EAN_8);

    // ITF

    addTypeTests("12345678", BarcodeType.ITF);

    // PDF_417

    addTypeTests("https://company.example", BarcodeType.PDF_417);

    // QR CODE

    addTypeTests("https://support.company.example", BarcodeType.QR_CODE);

    // UPCA

    addTypeTests("987654321098", BarcodeType.UPC_A);

    // UPCE

    addTypeTests("12345670", BarcodeType.UPC_E);

    // Insert the generated barcodes into the HTML template

    template = template.replace("<!--%BARCODES%-->", html.toString());

    File file = File.createTempFile("iizi-test-", ".html");
    tempFiles.add(file);

    // Writes the filled template as UTF-8 over the empty temp file that createTempFile made.
    Files.copy(new ByteArrayInputStream(template.getBytes(StandardCharsets.UTF_8)), file.toPath(), StandardCopyOption.REPLACE_EXISTING);

    Desktop.getDesktop().browse(file.toURI());

    System.out.print("Press Enter to delete files... (in 20 seconds they will be deleted anyway):\n");

    // Captures the main thread so the timer thread can interrupt its wait for input.
    final Thread thread = Thread.currentThread();

    // Deletes the files and exits after the timeout if Enter is not pressed
    VirtualThreads.getVirtualThreads().startThread(() ->
                                    {
                                      try
                                      {
                                        // Waits 20000 ms, that is 20 seconds; an interrupt only
                                        // ends the wait early and still leads to cleanup.
                                        Thread.sleep(20000);
                                      }
                                      catch (InterruptedException e)
                                      {
                                      }

                                      // Deletes the files and exits with exitCode if Enter has not
                                      // ended the program first.
                                      cleanup();

                                      try
                                      {
                                        System.in.close();
                                      }
                                      catch (IOException ignored)
                                      {
                                      }

                                      thread.interrupt();
                                    });

    // Blocks until a line is entered; run then returns and main calls cleanup.
    try(Scanner scanner = new Scanner(System.in))
    {
      scanner.nextLine();
    }
  }

  // ===========================================================
  // Private Functions
  // ===========================================================

  private static void cleanup()
  {
    // Locks the shared list so the main thread and the timer thread cannot delete at once; the
    // first caller exits inside the lock, so the other never continues.
    synchronized (tempFiles)
    {
      System.out.println("Deleting files...");

      for (File file : tempFiles)
      {
        //noinspection ResultOfMethodCallIgnored
        file.delete();
      }

      System.out.println("Done: rc = " + exitCode);

      System.exit(exitCode);
    }
  }
}
