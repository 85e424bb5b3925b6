/*
 * Prints the gap between two fixed calendar days, both as years, months and days and as a plain
 * total of days.
 */
package jhg;

import java.time.LocalDate;
import java.time.Period;
import java.time.temporal.ChronoUnit;

public class TimeCheck {

	public static void main(String[] args) {
		LocalDate start = LocalDate.of(2014, 9, 29);
		LocalDate end = LocalDate.of(2016, 6, 6);
		Period p = Period.between(start, end);
		// This counts whole days from the start up to, but not including, the end day.
		long p2 = ChronoUnit.DAYS.between(start, end);
		System.out.println(p.getYears() + " years, " + p.getMonths() +
			" months, and " + p.getDays() + " days. " +
			"(" + p2 + " days total)");
	}
}
