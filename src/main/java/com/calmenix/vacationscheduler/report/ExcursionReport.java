/*
 * Turns a list of excursions into three-column report rows of title, date and vacation title,
 * looking each title up by the excursion's vacation id. The rows are built once in the constructor
 * and frozen through the base class helper, so the base class CSV output always reads the same
 * fixed snapshot.
 */
package com.calmenix.vacationscheduler.report;

import com.calmenix.vacationscheduler.entities.Excursion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Immutable report data for excursions.
 */
public final class ExcursionReport extends TravelReport {
    private final List<List<String>> rows;

    public ExcursionReport(List<Excursion> excursions, Map<Integer, String> vacationTitles,
                           String generatedAt, String filters) {
        super("Excursion Travel Report", generatedAt, filters);
        List<List<String>> values = new ArrayList<>();
        for (Excursion excursion : excursions) {
            // A missing map entry, or an entry mapped to null, becomes "Unknown vacation" instead
            // of a null cell.
            String vacationTitle = vacationTitles.get(excursion.getVacationId());
            values.add(Arrays.asList(
                    excursion.getTitle(),
                    excursion.getExcursionDate(),
                    vacationTitle == null ? "Unknown vacation" : vacationTitle));
        }
        this.rows = immutableRows(values);
    }

    @Override
    public List<String> getColumnHeaders() {
        return Collections.unmodifiableList(Arrays.asList("Excursion", "Date", "Vacation"));
    }

    @Override
    public List<List<String>> getRows() {
        return rows;
    }
}
