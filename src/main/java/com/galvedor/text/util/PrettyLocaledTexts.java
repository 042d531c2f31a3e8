package com.galvedor.text.util;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Readable texts of distances and durations. The words are English; numbers are formatted for the locale.
 */
public class PrettyLocaledTexts {
	
	private static final PrettyLocaledTexts DEFAULT = new PrettyLocaledTexts(Locale.getDefault());
	
	private static final long[] SECONDS = { 365 * 86400, 86400, 3600, 60, 1 };
	private static final String[] SHORT_UNITS = { "y", "d", "h", "min", "s" };
	private static final String[] UNITS = { "year", "day", "hour", "minute", "second" };
	
	private final Locale locale;
	
	private PrettyLocaledTexts(Locale locale) {
		this.locale = locale;
	}
	
	/**
	 * Returns the texts of the default locale.
	 */
	public static PrettyLocaledTexts getDefault() {
		return DEFAULT;
	}
	
	private String format(double value, int maxDecimals) {
		NumberFormat nf = NumberFormat.getNumberInstance(locale);
		nf.setMaximumFractionDigits(maxDecimals);
		return nf.format(value);
	}
	
	private static double roundTwoDigits(double value) {
		if (value == 0) {
			return 0;
		}
		double magnitude = Math.pow(10, Math.floor(Math.log10(value)) - 1);
		return Math.round(value / magnitude) * magnitude;
	}
	
	private static String pad(String text, int width) {
		return text.length() < width ? " ".repeat(width - text.length()) + text : text;
	}
	
	/**
	 * Returns a distance as a short text, such as "120 m" or "1.234 km".
	 *
	 * @param distance the distance in metres.
	 * @param width    0 leaves the text as it is, else it is right-aligned in at least width characters.
	 * @param rounded  0 exact, 1 rounded to two significant digits.
	 * @param ft       0 metres and kilometres, 1 feet and miles, 2 yards and miles.
	 */
	public String decorateDistance(long distance, int width, int rounded, int ft) {
		double value = ft == 0 ? distance : distance / (ft == 1 ? 0.3048 : 0.9144);
		double large = ft == 0 ? 1000 : ft == 1 ? 5280 : 1760;
		boolean isLarge = (rounded == 1 ? roundTwoDigits(value) : value) >= large;
		if (isLarge) {
			value /= large;
		}
		if (rounded == 1) {
			value = roundTwoDigits(value);
		}
		String text = format(value, isLarge ? 3 : 0)
				+ (isLarge ? (ft == 0 ? " km" : " mi") : (ft == 0 ? " m" : ft == 1 ? " ft" : " yd"));
		return pad(text, width);
	}
	
	private static String unit(int index, String count) {
		return UNITS[index] + (count.equals("1") ? "" : "s");
	}
	
	/**
	 * Returns a duration as a text.
	 *
	 * @param duration the duration in seconds.
	 * @param width    0 leaves the text as it is, else it is right-aligned in at least width characters.
	 * @param style    0 short units ("1d 2h 3min"), 1 words ("1 day 2 hours 3 minutes"), 2 words as a list ("1
	 *                 day, 2 hours and 3 minutes"), 3 days and a clock ("1d 02:03:00"), 4 a decimal number of
	 *                 the largest unit ("1.085 d"), 5 the same in words ("1.085 days").
	 * @param rounded  0 exact; 1, 2 or 3 keep only the three, two or one largest units. Styles 4 and 5 show 3
	 *                 less rounded decimals.
	 */
	public String decorateDuration(long duration, int width, int style, int rounded) {
		int first = 0;
		while (first < SECONDS.length - 1 && duration < SECONDS[first]) {
			first++;
		}
		String text;
		if (style >= 4) {
			String count = format((double) duration / SECONDS[first], 3 - rounded);
			text = count + " " + (style == 4 ? SHORT_UNITS[first] : unit(first, count));
		} else {
			long value = duration;
			if (rounded > 0) {
				long step = SECONDS[Math.min(SECONDS.length - 1, first + 3 - rounded)];
				value = (value + step / 2) / step * step;
			}
			if (style == 3) {
				text = (value >= 86400 ? value / 86400 + "d " : "")
						+ String.format("%02d:%02d:%02d", value / 3600 % 24, value / 60 % 60, value % 60);
			} else {
				ArrayList<String> items = new ArrayList<>();
				for (int i = 0; i < SECONDS.length; i++) {
					long count = value / SECONDS[i];
					value %= SECONDS[i];
					if (count > 0 || (i == SECONDS.length - 1 && items.isEmpty())) {
						items.add(style == 0 ? count + SHORT_UNITS[i] : count + " " + unit(i, Long.toString(count)));
					}
				}
				int last = items.size() - 1;
				text = style == 2 && last > 0
						? String.join(", ", items.subList(0, last)) + " and " + items.get(last)
						: String.join(" ", items);
			}
		}
		return pad(text, width);
	}
}
