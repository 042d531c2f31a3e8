/*
 * Parses a string from the command line, or a built-in HTML sample when none is given, into a
 * KString and prints its plain and HTML forms, both raw and resolved. It then runs
 * testMultipleTags, which parses a source with bracketed tag markup as PLAIN, converts it to HTML,
 * and parses that HTML back. The result of that second test becomes the process exit code. A parse
 * error prints the message and the partly parsed output, and other KString errors print a stack
 * trace; both exit with 1.
 */
package com.galvedor.test.locale;

import com.galvedor.text.KString;
import com.galvedor.text.KStringException;
import com.galvedor.text.KStringParseException;

public class KStringTest {
	
	/**
	 * Launch the test.
	 *
	 * @param args The main arguments. Syntax is: <ul>
	 * <li>(0): {@code "0"} = PLAIN string, {@code "1"} = HTML string.
	 * <li>(1-n): All other arguments make up the string to be parsed. The characters {@code '['}, {@code ']'}
	 * and {@code '@'} are replaced by {@code '<'}, {@code '>'} and {@code '&'}. If the string is blank, a
	 * predefined HTML string is used.
	 * </ul>
	 */
	public static void main(String[] args) {
		String inputString = "";
		// The first argument is required; any value other than "1" selects PLAIN.
		KString.Type aInputType = args[0].equals("1") ? KString.Type.HTML : KString.Type.PLAIN;
		// Joins the remaining arguments with single spaces, so {"1", "a", "b"} gives "a b".
		for (int i = 1; i < args.length; i++) {
			if (i > 1) {
				inputString += " ";
			}
			inputString += args[i];
		}
		// The substitution lets markup be typed on a command line where '<', '>' and '&' are
		// special, e.g. "[b]x[/b]" becomes "<b>x</b>".
		inputString = inputString.replace('[', '<').replace(']', '>').replace('@', '&');
		
		// A blank input, including one of only spaces, selects the sample and forces HTML whatever
		// the first argument said, because the sample is HTML markup.
		if (inputString.isBlank()) {
			aInputType = KString.Type.HTML;
			inputString = "<font size='5' face='Verdana, Arial, Helvetica, sans-serif' color='#405D79'><b>Java Web Start Applications</b></p></font><font size='2' face='Verdana, Arial, Helvetica, sans-serif'><p>NetPhantom comes with a set of demonstration applications that also use the Java Web Start technology. Launch them by clicking below. NetPhantom Editor and Server includes a <a href='http://www.demo-vendor.example/Publish/publish.html'>facility to publish the applications</a> using Java Web Start.<h2><font size='3' color='#405D79'><br>"
			+ "About Java Web Start Technology"
			+ "</font></h2><p>Using Java Web Start technology, standalone Java software applications can be deployed with a"
			+ " single click over the network. Java Web Start ensures the most current version of the application will be"
			+ " deployed, as well as the correct version of the <a title='Java Runtime Environment (JRE)'"
			+ " href='http://java.sun.com/j2se/desktopjava/jre/index.jsp'>Java Runtime Environment (JRE)</a>. For more information"
			+ " about this technology, <a href='http://java.sun.com/javase/technologies/desktop/javawebstart/'>click here</a>."
			+ "<div align='left'>&nbsp;<table border='0' cellspacing='0' cellpadding='0'>"
			+ "<tr><td>"
			+ "<img border='0' src='http://www.demo-vendor.example/jnlp/launch.gif' width='88' height='34'>"
			+ "</td><td><font size='3' color='#405D79' face='Verdana, Arial, Helvetica, sans-serif'>"
			+ "<b>"
			+ "&nbsp; NetPhantom Applications"
			+ "</b>"
			+ "</font></td></tr></table></div>"
			+ "<p>Click on the Launch icon beside the application to start it. These applications will install an item in the Start menu, under the NetPhantom Demo Apps submenu and also create a short-cut on the desktop. These are uninstalled from the Windows Control Panel in the &quot;Programs and Features&quot; (Windows Vista) or &quot;Add/Remove Programs&quot; under previous Windows XP or earlier.";
		}
		
		System.out.println("----------------------\n"
				+ "Input string: \"" + inputString + "\"");
		
		try {
			// Parsing happens here, so a malformed input goes to one of the catch blocks below
			// before anything is printed.
			KString kString = new KString(aInputType, inputString);
			System.out.println("\nResult:"
					+"\n - PlainRaw   : \"" + kString.getRawPLAINString() + "\""
					+"\n - PlainString: \"" + kString.getPLAINString(null) + "\""
					+"\n - HTMLRaw    : \"" + kString.getRawHTMLString() + "\""
					+"\n - HTMLString : \"" + kString.getHTMLString(null) + "\"");
			
			// The result code of this test is the exit code, so a stack trace there exits with 1.
			System.exit(testMultipleTags());
		} catch(KStringParseException x) {
			// Show what was parsed before the error.
			System.err.println("\n" + x.getMessage() + "\n\n" + x.getFixedCharacterOutput());
			System.exit(1);
		} catch (KStringException x) {
			x.printStackTrace(System.err);
			System.exit(1);
		}
	}
	
	/**
	 * Returns 0 when every conversion completes and 1 when anything is thrown; the trace output
	 * goes to standard error.
	 */
	public static int testMultipleTags() {
		String source = "[{ tt = 'app:/text/abc/1' }] {{( {tt='app2:/text2/def/2'} )}";
		System.out.println("\nMultiple tags test:\n" + source);

		try {
			// Start with PLAIN.
			KString ks = new KString(KString.Type.PLAIN, source, true);
			String raw = ks.getRawString();
			System.err.println(" - raw  = " + raw);
			String txt = ks.getPLAINString(null);
			System.err.println(" - text = " + txt);
			String html = ks.getRawHTMLString();
			System.err.println(" - html = " + html);
			
			// Back to raw.
			KString ksHTML = new KString(KString.Type.HTML, html, true);
			raw = ksHTML.getRawString();
			System.err.println(" - raw  = " + raw);
			String htm = ks.getHTMLString(null);
			System.err.println(" - html = " + htm);
			txt = ks.getPLAINString(null);
			System.err.println(" - text = " + txt);
			String prettyText = ks.getRawPLAINString();
			System.err.println(" - raw text = " + prettyText);
			
			return 0;
		} catch (Throwable t) {
			t.printStackTrace();
			return 1;
		}
	}
}
