/*
 * Checks that ReadCompress rewrites an SVG file into one compact line without XML declaration,
 * doctype, comments or indentation, with attributes in alphabetical order. It also checks that
 * SVGInfo reads the size from the viewBox, keeps whitespace that is text, and throws IOException
 * for files that are not SVG or do not exist.
 */
package com.galvedor.test.svg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.galvedor.prop.image.SVGInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReadCompressTest {
	/**
	 * JUnit gives each test a fresh temporary directory and deletes it afterwards, so the files
	 * written below never clash between tests.
	 */
	@TempDir
	Path dir;
	
	@Test
	void writesTheSVGForHTML() throws IOException {
		Path in = Files.writeString(dir.resolve("in.svg"), "<?xml version='1.0'?>\n"
				+ "<!DOCTYPE svg PUBLIC '-//W3C//DTD SVG 1.1//EN' 'http://www.w3.org/Graphics/SVG/1.1/DTD/svg11.dtd'>\n"
				+ "<!-- c --><svg xmlns='http://www.w3.org/2000/svg' viewBox='0 0 40 30'>\n  <!-- c -->\n  <rect width='4' height='3'/>\n</svg>\n");
		Path out = dir.resolve("out.svg");
		ReadCompress.main(new String[] { in.toString(), out.toString() });
		// trim() allows for a trailing line break in the written file; height comes before width
		// here, the reverse of the input order.
		assertEquals("<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 40 30\"><rect height=\"3\" width=\"4\"/></svg>",
				Files.readString(out).trim());
		SVGInfo info = SVGInfo.fromDefinition(in.toFile());
		// The root has no width or height attributes, so 40 and 30 can only come from the last two
		// numbers of viewBox '0 0 40 30'.
		assertEquals("40", info.getWidth());
		assertEquals("30", info.getHeight());
		// The single space between the two tspans is text content and must survive, while the line
		// breaks and indentation around text are dropped.
		Files.writeString(in, "<svg xmlns='http://www.w3.org/2000/svg'>\n <text><tspan>Hello</tspan> <tspan>world</tspan></text>\n</svg>");
		assertEquals("<svg xmlns=\"http://www.w3.org/2000/svg\"><text><tspan>Hello</tspan> <tspan>world</tspan></text></svg>",
				SVGInfo.fromDefinition(in.toFile()).getSVGForHTML());
	}
	
	@Test
	void refusesWhatIsNotSVG() throws IOException {
		File text = Files.writeString(dir.resolve("a.txt"), "hello").toFile();
		File html = Files.writeString(dir.resolve("a.html"), "<html/>").toFile();
		// A plain text file, an html root and a missing file must all end in IOException rather
		// than in an empty result.
		assertThrows(IOException.class, () -> SVGInfo.fromDefinition(text));
		assertThrows(IOException.class, () -> SVGInfo.fromDefinition(html));
		assertThrows(IOException.class, () -> SVGInfo.fromDefinition(dir.resolve("missing.svg").toFile()));
	}
}
