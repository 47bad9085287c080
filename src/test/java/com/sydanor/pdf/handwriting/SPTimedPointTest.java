/*
 * Sets the default locale to Locale.GERMANY, whose decimal separator is a comma, and checks the
 * numbers that fastFormat and SPTimedPoint.update produce, restoring the locale in finally.
 */
package com.sydanor.pdf.handwriting;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Locale;

/** Pen points become PDF content text: fixed decimals with '.' whatever the locale. */
public class SPTimedPointTest {
	@Test
	public void contentTextUsesFixedDecimalsAndDotsInAnyLocale() {
		Locale saved = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			assertEquals("3.00", SPTimedPoint.fastFormat(3, 2));
			// 0.125 rounds half up to "0.13", and -0.001 below becomes "0.00" with no minus sign.
			assertEquals("0.13", SPTimedPoint.fastFormat(0.125f, 2));
			assertEquals("-0.50", SPTimedPoint.fastFormat(-0.5, 2));
			assertEquals("0.00", SPTimedPoint.fastFormat(-0.001, 2));

			SPTimedPoint point = new SPTimedPoint(10, 20, 1.5f, 0, 2);
			point.update(10, 20, 1.5f, 72.25f, -800.5f, 0, 2);
			assertEquals("72.25 -800.50", point.scoor);
			assertEquals("1.50", point.sp);
		} finally {
			Locale.setDefault(saved);
		}
	}
}
