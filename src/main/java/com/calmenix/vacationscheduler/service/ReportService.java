/*
 * Parses optional date-range text, checks that the range is ordered, and builds vacation or
 * excursion reports from the records whose dates fall inside it. User input and stored record
 * dates share one strict month/day/year formatter, and the chosen range becomes the report's
 * filter line. Both report builders validate the range before filtering, so an inverted range
 * fails before any record date is parsed.
 */
package com.calmenix.vacationscheduler.service;

import com.calmenix.vacationscheduler.entities.Excursion;
import com.calmenix.vacationscheduler.entities.Vacation;
import com.calmenix.vacationscheduler.report.ExcursionReport;
import com.calmenix.vacationscheduler.report.TravelReport;
import com.calmenix.vacationscheduler.report.VacationReport;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Validates report inputs and creates immutable report data.
 */
public final class ReportService {
    /**
     * STRICT resolving with the uuuu year field rejects impossible days, such as day 30 of
     * February, instead of adjusting them. Month and day must each have two digits, or parsing
     * throws DateTimeParseException.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("MM/dd/uuuu")
            .withResolverStyle(ResolverStyle.STRICT);

    /**
     * Null or blank input means no bound and returns null, which the other methods treat as an
     * open end.
     */
    public LocalDate parseOptionalDate(String value) {
        String cleaned = value == null ? "" : value.trim();
        if (cleaned.isEmpty()) {
            return null;
        }
        return LocalDate.parse(cleaned, DATE_FORMAT);
    }

    /**
     * Equal dates are allowed; only a start after the end is rejected.
     */
    public void validateRange(LocalDate from, LocalDate to) {
        if (from != null && to != null && from.isAfter(to)) {
            throw new IllegalArgumentException("From date must be on or before To date.");
        }
    }

    /**
     * With no bounds the text is "From: Any | To: Any". A set bound is printed in the same
     * MM/dd/uuuu form used for parsing.
     */
    public String describeFilters(LocalDate from, LocalDate to) {
        validateRange(from, to);
        return "From: " + (from == null ? "Any" : from.format(DATE_FORMAT))
                + " | To: " + (to == null ? "Any" : to.format(DATE_FORMAT));
    }

    public TravelReport createVacationReport(List<Vacation> vacations, Map<Integer, Integer> excursionCounts,
                                             LocalDate from, LocalDate to, String generatedAt) {
        validateRange(from, to);
        List<Vacation> filtered = new ArrayList<>();
        for (Vacation vacation : vacations) {
            // Stored dates must use the same format, and one unparsable start or end date aborts
            // the whole report with DateTimeParseException.
            LocalDate start = LocalDate.parse(vacation.getStartDate(), DATE_FORMAT);
            LocalDate end = LocalDate.parse(vacation.getEndDate(), DATE_FORMAT);
            // Filtering happens in the service layer so the report only contains matching records.
            if ((from == null || !end.isBefore(from)) && (to == null || !start.isAfter(to))) {
                filtered.add(vacation);
            }
        }
        // The count map is passed through whole, and VacationReport looks up only the kept
        // vacations.
        return new VacationReport(filtered, excursionCounts, generatedAt, describeFilters(from, to));
    }

    public TravelReport createExcursionReport(List<Excursion> excursions, Map<Integer, String> vacationTitles,
                                              LocalDate from, LocalDate to, String generatedAt) {
        validateRange(from, to);
        List<Excursion> filtered = new ArrayList<>();
        for (Excursion excursion : excursions) {
            // An excursion is kept when its single date lies within the range, inclusive of both
            // bounds. A null bound leaves that side open.
            LocalDate excursionDate = LocalDate.parse(excursion.getExcursionDate(), DATE_FORMAT);
            if ((from == null || !excursionDate.isBefore(from))
                    && (to == null || !excursionDate.isAfter(to))) {
                filtered.add(excursion);
            }
        }
        return new ExcursionReport(filtered, vacationTitles, generatedAt, describeFilters(from, to));
    }
}
