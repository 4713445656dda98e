/*
 * Tests ReportService as plain Java: optional-date parsing, range checks and the filtering done by
 * the two report builders. Results are read back one column at a time. vacation builds entities
 * with explicit ids so that excursion counts and names can be keyed by id.
 */
package com.calmenix.vacationscheduler.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.calmenix.vacationscheduler.entities.Excursion;
import com.calmenix.vacationscheduler.entities.Vacation;
import com.calmenix.vacationscheduler.report.TravelReport;

import org.junit.Test;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Map;

public class ReportServiceTest {
    private final ReportService service = new ReportService();

    private static Vacation vacation(int id, String start, String end) {
        Vacation vacation = new Vacation("Trip " + id, "Hotel", start, end);
        vacation.setVacationId(id);
        return vacation;
    }

    private static List<String> column(TravelReport report, int column) {
        return report.getRows().stream().map(row -> row.get(column)).toList();
    }

    @Test
    public void optionalDatesAreBlankOrStrictMonthDayYear() {
        assertNull(service.parseOptionalDate("  "));
        assertNull(service.parseOptionalDate(null));
        assertEquals(LocalDate.of(2030, 6, 1), service.parseOptionalDate(" 06/01/2030 "));
        // 2031 is not a leap year, so 29 February fails to parse.
        assertThrows(DateTimeParseException.class, () -> service.parseOptionalDate("02/29/2031"));
    }

    @Test
    public void rangesMayBeOneDayButNotBackwards() {
        LocalDate day = LocalDate.of(2030, 6, 1);
        // A one-day range and a range with no start both pass; only a From after To throws.
        service.validateRange(day, day);
        service.validateRange(null, day);
        assertThrows(IllegalArgumentException.class, () -> service.validateRange(day, day.minusDays(1)));
    }

    @Test
    public void vacationReportKeepsTripsTouchingTheRangeOnEitherEnd() {
        List<Vacation> vacations = List.of(
                vacation(1, "05/20/2030", "05/31/2030"),
                vacation(2, "05/25/2030", "06/01/2030"),
                vacation(3, "06/10/2030", "06/20/2030"),
                vacation(4, "06/11/2030", "06/12/2030"));
        // Map.of(2, 3) gives Trip 2 three excursions, and trips missing from the map count 0. Trip
        // 1 ends before the range and Trip 4 starts after it, while Trip 2 ending on 06/01 and
        // Trip 3 starting on 06/10 touch the range and stay.
        TravelReport report = service.createVacationReport(vacations, Map.of(2, 3),
                LocalDate.of(2030, 6, 1), LocalDate.of(2030, 6, 10), "now");

        assertEquals(List.of("Trip 2", "Trip 3"), column(report, 0));
        assertEquals(List.of("3", "0"), column(report, 4));
        assertEquals("From: 06/01/2030 | To: 06/10/2030", report.getFilters());
    }

    @Test
    public void excursionReportKeepsBothBoundaryDaysAndNamesUnknownVacations() {
        List<Excursion> excursions = List.of(
                new Excursion("Before", "05/31/2030", 1),
                new Excursion("First day", "06/01/2030", 1),
                new Excursion("Last day", "06/10/2030", 2),
                new Excursion("After", "06/11/2030", 1));
        TravelReport report = service.createExcursionReport(excursions, Map.of(1, "Paris"),
                LocalDate.of(2030, 6, 1), LocalDate.of(2030, 6, 10), "now");

        assertEquals(List.of("First day", "Last day"), column(report, 0));
        // Vacation 2 has no name in the map, so it appears as "Unknown vacation".
        assertEquals(List.of("Paris", "Unknown vacation"), column(report, 2));
        // With both bounds null, every excursion is kept.
        assertEquals(4, service.createExcursionReport(excursions, Map.of(), null, null, "now")
                .getRows().size());
    }
}
