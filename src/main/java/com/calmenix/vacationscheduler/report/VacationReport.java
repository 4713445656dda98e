/*
 * Turns vacations into five-column report rows of title, hotel, start date, end date and excursion
 * count, taking each count from a map keyed by vacation id. The rows are copied into an
 * unmodifiable snapshot during construction and handed to the base class for CSV output.
 */
package com.calmenix.vacationscheduler.report;

import com.calmenix.vacationscheduler.entities.Vacation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Immutable report data for vacations.
 */
public final class VacationReport extends TravelReport {
    private final List<List<String>> rows;

    public VacationReport(List<Vacation> vacations, Map<Integer, Integer> excursionCounts,
                          String generatedAt, String filters) {
        super("Vacation Travel Report", generatedAt, filters);
        List<List<String>> values = new ArrayList<>();
        for (Vacation vacation : vacations) {
            // A vacation with no entry in the map is reported with a count of 0 rather than the
            // text "null".
            Integer count = excursionCounts.get(vacation.getVacationId());
            values.add(Arrays.asList(
                    vacation.getTitle(),
                    vacation.getHotel(),
                    vacation.getStartDate(),
                    vacation.getEndDate(),
                    String.valueOf(count == null ? 0 : count)));
        }
        this.rows = immutableRows(values);
    }

    @Override
    public List<String> getColumnHeaders() {
        return Collections.unmodifiableList(Arrays.asList(
                "Vacation", "Accommodation", "Start Date", "End Date", "Excursion Count"));
    }

    @Override
    public List<List<String>> getRows() {
        return rows;
    }
}
