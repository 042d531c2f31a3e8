/*
 * Tests KString parsing and rendering of tags in PLAIN and HTML text, the place a
 * KStringParseException points to, and the distance and duration texts of PrettyLocaledTexts. The
 * number checks assume a default locale that writes "." as the decimal separator, because
 * PrettyLocaledTexts formats numbers for that locale.
 */
package com.galvedor.test.locale;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.text.KString;
import com.galvedor.text.KStringException;
import com.galvedor.text.KStringParseException;
import com.galvedor.text.util.PrettyLocaledTexts;

import org.junit.jupiter.api.Test;

class LocaleToolsTest {
	
	@Test
	void tagsAreKeptRawAndRenderedByReference() throws KStringException {
		// The raw forms keep the tag as written; a null resolver renders the reference itself, and
		// HTML output escapes "<" and the resolved text and turns the newline into <br>.
		KString ks = new KString(KString.Type.PLAIN, "a < {tt='app:/t/1'}\nb");
		assertEquals("a < {tt='app:/t/1'}\nb", ks.getRawPLAINString());
		assertEquals("a < app:/t/1\nb", ks.getPLAINString(null));
		assertEquals("a &lt; {tt='app:/t/1'}<br>b", ks.getRawHTMLString());
		assertEquals("a &lt; x &amp; y<br>b", ks.getHTMLString(ref -> "x & y"));
		assertEquals(0, KStringTest.testMultipleTags());
	}
	
	@Test
	void rawStringSurvivesTheWayThroughHTML() throws KStringException {
		// Mixes a tag with spaces, a double-quoted tag, doubled braces and HTML characters; the
		// raw string must survive PLAIN to raw HTML and back, and "{{" renders as "{".
		String source = "[{ tt = 'app:/text/abc/1' }] {{( {tt=\"app2:/x\"} )} & <i>";
		KString plain = new KString(KString.Type.PLAIN, source, true);
		KString html = new KString(KString.Type.HTML, plain.getRawHTMLString(), true);
		assertEquals(plain.getRawString(), html.getRawString());
		assertEquals("[app:/text/abc/1] {( app2:/x )} & <i>", html.getPLAINString(null));
	}
	
	@Test
	void htmlBecomesPlainText() throws KStringException {
		KString ks = new KString(KString.Type.HTML, "<b>A</b>&nbsp;&quot;&lt;&gt;&#65;&#x42;<br/>x<p align='l'>y</p>");
		assertEquals("A \"<>AB\nx\ny", ks.getPLAINString(null));
		// A numeric entity out of range is kept as written.
		assertEquals("x &#99999999; y", new KString(KString.Type.HTML, "x &#99999999; y").getPLAINString(null));
	}
	
	@Test
	void malformedTagsThrowWithThePlace() {
		KStringParseException x = assertThrows(KStringParseException.class,
				() -> new KString(KString.Type.PLAIN, "Hello {tt='app:/x"));
		assertTrue(x.getMessage().contains("quote"), x.getMessage());
		// Position 17 is the input length; the whole input fits one line, its start is 0, so the
		// caret stands 17 spaces in, just past the last character.
		assertEquals("Hello {tt='app:/x\n" + " ".repeat(17) + "^ " + x.getMessage(), x.getFixedCharacterOutput());
		x = assertThrows(KStringParseException.class, () -> new KString(KString.Type.PLAIN, "a {tt 'x'}"));
		// The error is reported at position 6, the quote that stands where '=' belongs.
		assertTrue(x.getMessage().contains("'='") && x.getMessage().endsWith(" 6"), x.getMessage());
		assertThrows(KStringParseException.class, () -> new KString(KString.Type.HTML, "a {tt='x'"));
		x = assertThrows(KStringParseException.class, () -> new KString(KString.Type.PLAIN, "x".repeat(55) + "{tt='"));
		// 55 characters plus "{tt='" make a full 60-character line; the failure at position 60
		// gives a line start of 59/60*60 = 0, so 60 spaces put the caret past that line.
		assertTrue(x.getFixedCharacterOutput().endsWith("\n" + " ".repeat(60) + "^ " + x.getMessage()), x.getFixedCharacterOutput());
		assertThrows(KStringParseException.class, () -> new KString(KString.Type.PLAIN, "{tt='x'} {tt='y'}"));
	}
	
	@Test
	void distancesChangeUnitAndRound() {
		PrettyLocaledTexts texts = PrettyLocaledTexts.getDefault();
		// 9990 m reaches 1000 and becomes 9.99 km; with rounding, 9990 becomes 10000 and 9.99
		// becomes 10.
		assertEquals("990 m", texts.decorateDistance(990, 0, 0, 0));
		assertEquals("9.99 km", texts.decorateDistance(9990, 0, 0, 0));
		assertEquals("10 km", texts.decorateDistance(9990, 0, 1, 0));
		assertEquals("33 ft", texts.decorateDistance(10, 0, 0, 1));
		// 9990 m is about 10925 yd, rounded to 11000, which is at least 1760 yd, so 6.2075 mi is
		// shown and rounded to 6.2.
		assertEquals("6.2 mi", texts.decorateDistance(9990, 0, 1, 2));
		// 995 rounds to 1000 and becomes 0.995 km, rounded to 1.0, then padded to six characters.
		assertEquals("  1 km", texts.decorateDistance(995, 6, 1, 0));
	}
	
	@Test
	void durationsFollowStyleAndRounding() {
		PrettyLocaledTexts texts = PrettyLocaledTexts.getDefault();
		long d = 86400 + 2 * 3600 + 3 * 60 + 40;
		assertEquals("1d 2h 3min 40s", texts.decorateDuration(d, 0, 0, 0));
		assertEquals("1 day 2 hours 3 minutes 40 seconds", texts.decorateDuration(d, 0, 1, 0));
		// The day is the largest unit, so rounding 1 gives a 60 s step: 93820 becomes 93840, and
		// the zero seconds are left out.
		assertEquals("1 day, 2 hours and 4 minutes", texts.decorateDuration(d, 0, 2, 1));
		// A step of 3600 makes 93820 into 93600, exactly 1 day and 2 hours.
		assertEquals("1d 02:00:00", texts.decorateDuration(d, 0, 3, 2));
		assertEquals("1 d", texts.decorateDuration(d, 0, 4, 3));
		// Two decimals give 1.09, and since the count is not "1" the unit is plural.
		assertEquals("1.09 days", texts.decorateDuration(d, 0, 5, 1));
		// Zero stays in seconds, and the last unit is written even when its count is 0.
		assertEquals("0 seconds", texts.decorateDuration(0, 0, 2, 0));
	}
}
