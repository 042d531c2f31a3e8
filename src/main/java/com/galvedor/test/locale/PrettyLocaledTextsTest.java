/*
 * Prints two tables of values formatted by the default PrettyLocaledTexts instance. The first
 * table covers distances below 10000, formatted for three ft values and two rounded values. The
 * second covers durations below 157680000, formatted for four rounded values and six styles. Each
 * row starts with the right-aligned number, and every result is padded or cut to a fixed column
 * width.
 */
package com.galvedor.test.locale;

import com.galvedor.text.util.PrettyLocaledTexts;

public class PrettyLocaledTextsTest {
	public static void main(String[] args) {
		PrettyLocaledTexts prettyLocaledTexts = PrettyLocaledTexts.getDefault();
		
		String space = "                                         ";
		
		long increment;
		long distance = 0;
		
		while (distance < 10000) {
			String sDistance = Long.toString(distance);
			// Right-aligns the number in 5 characters; every distance here has at most 4 digits.
			String aOutput = space.substring(0, 5 - sDistance.length()) + sDistance + "  --  ";
			for (int ft = 0; ft <= 2; ft++) {
				for (int rounded = 0; rounded <= 1; rounded++) {
					String vDistance = prettyLocaledTexts.decorateDistance(distance, 0, rounded, ft);
					// Appending spaces and then cutting to 30 characters pads short results and
					// truncates long ones, which keeps the columns aligned.
					aOutput += (vDistance + space).substring(0, 30);
				}
			}
			System.out.println(aOutput);
			// Gives the sequence 0, 1, 10, 20, 30, and so on: 0 steps by 1, 1 steps by 9, and
			// anything above 9 steps by 10.
			increment = (distance > 9 ? 10 : (distance == 0 ? 1 : 9));
			distance += increment;
		}

		distance = 0;
		while (distance < 157680000) {
			String sDistance = Long.toString(distance);
			// Width 11 fits the largest value here, which has at most 9 digits.
			String aOutput = space.substring(0, 11 - sDistance.length()) + sDistance + "  --  ";

			for (int rounded = 0; rounded <= 3; rounded++) {
				for (int style = 0; style <= 5; style++) {
					String vDuration = prettyLocaledTexts.decorateDuration(distance, 0, style, rounded);
					aOutput += (vDuration + space).substring(0, 20);
				}
			}
			System.out.println(aOutput);
			// The step grows with the distance. For example 0 goes to 1, 1 goes to 20 (step 19),
			// 20 goes to 39 (it is not above 20), then 59, 79 and so on, with steps of 20 up to
			// 1000.
			increment = (distance > 32000000 ? 32000000
					: (distance > 400000 ? 400000 : (distance > 100000 ? 100000
							: (distance > 1000 ? 1000 : (distance > 20 ? 20 : (distance == 0 ? 1 : 19))))));
			distance += increment;
		}
	}
}
