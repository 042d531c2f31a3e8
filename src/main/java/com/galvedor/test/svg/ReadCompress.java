package com.galvedor.test.svg;

import com.galvedor.prop.image.SVGInfo;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Reads an SVG file and writes its SVG for HTML to an output file or to standard output.
 */
public class ReadCompress {
	
	/**
	 * Launch the test giving an input SVG file name as first argument and optionally an output file name as
	 * second argument.
	 */
	public static void main(String[] args) {
		int lArgs = args.length;
		// Usage errors exit with 9. Failures while processing exit with 1.
		if (lArgs < 1) {
			System.err.println("File name as argument 1 is required as SVG file name");
			System.exit(9);
		} else if (lArgs > 2) {
			System.err.println("Syntax: ReadCompress input-svg-filename [output-svg-filename]");
			System.exit(9);
		} else {
			try {
				new ReadCompress(args[0], lArgs > 1 ? args[1] : null);
			} catch (Throwable t) {
				t.printStackTrace(System.err);
				System.exit(1);
			}
		}
	}
	
	private ReadCompress(String aSVGFileName, String aOutputFileName) throws IOException {
		// Closing this writer also closes the stream beneath it, including System.out. Output is
		// buffered until close, so the size lines printed below appear before the SVG.
		try (PrintWriter pw = aOutputFileName != null ? new PrintWriter(aOutputFileName) : new PrintWriter(System.out)) {
			File svgOnFile = new File(aSVGFileName).getCanonicalFile();
			SVGInfo svgInfo = SVGInfo.fromDefinition(svgOnFile);
			String sOutput = svgInfo.getSVGForHTML();
			// Width and height are shown only when the SVG goes to standard output.
			if (aOutputFileName == null) {
				System.out.println("SVG in " + svgOnFile + ":"
						+ "\nwidth  = " + svgInfo.getWidth()
						+ "\nheight = " + svgInfo.getHeight());
			}
			
			pw.println(sOutput);
		}
	}
	
}
