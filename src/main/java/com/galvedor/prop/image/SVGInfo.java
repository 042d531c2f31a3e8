package com.galvedor.prop.image;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An SVG definition read from a file: its size and its SVG ready to be put inline in an HTML page.
 */
public class SVGInfo {
	private final String svgForHTML;
	private final String width;
	private final String height;
	
	private SVGInfo(Element svg) throws Exception {
		String[] viewBox = svg.getAttribute("viewBox").trim().split("[\\s,]+");
		width = sizeOf(svg.getAttribute("width"), viewBox, 2);
		height = sizeOf(svg.getAttribute("height"), viewBox, 3);
		strip(svg, false);
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter sw = new StringWriter();
		transformer.transform(new DOMSource(svg), new StreamResult(sw));
		svgForHTML = sw.toString();
	}
	
	private static String sizeOf(String attribute, String[] viewBox, int index) {
		return !attribute.isEmpty() ? attribute : viewBox.length > index ? viewBox[index] : null;
	}
	
	/**
	 * Removes the comments and the whitespace between tags, but for the whitespace within a text element.
	 */
	private static void strip(Node node, boolean inText) {
		for (Node child = node.getFirstChild(); child != null; ) {
			Node next = child.getNextSibling();
			if (child.getNodeType() == Node.COMMENT_NODE
					|| (!inText && child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().isBlank())) {
				node.removeChild(child);
			} else {
				strip(child, inText || "text".equals(child.getLocalName()));
			}
			child = next;
		}
	}
	
	/**
	 * Reads the SVG file. An external DTD is not fetched.
	 *
	 * @throws IOException if the file is missing or is not SVG.
	 */
	public static SVGInfo fromDefinition(File file) throws IOException {
		Element root;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			db.setErrorHandler(null);
			root = db.parse(file).getDocumentElement();
		} catch (IOException x) {
			throw x;
		} catch (Exception x) {
			throw new IOException("Not an SVG file: " + file, x);
		}
		if (!"svg".equals(root.getLocalName())) {
			throw new IOException("Not an SVG file, root element is <" + root.getTagName() + ">: " + file);
		}
		try {
			return new SVGInfo(root);
		} catch (Exception x) {
			throw new IOException("Failed to write the SVG of " + file, x);
		}
	}
	
	public String getSVGForHTML() {
		return svgForHTML;
	}
	
	public String getWidth() {
		return width;
	}
	
	public String getHeight() {
		return height;
	}
}
