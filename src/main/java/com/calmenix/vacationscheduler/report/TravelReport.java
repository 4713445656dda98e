/*
 * Holds a report's title, generation time and filter text, and renders them together with
 * subclass-supplied headers and rows as one CSV string. toCsv writes three metadata lines, a blank
 * line, the header line and then each data row, ending every line with CRLF. Subclasses are
 * expected to build their rows with immutableRows and to keep each row the same length as their
 * header list.
 */
package com.calmenix.vacationscheduler.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Immutable travel report data that produces a CSV document on demand.
 */
public abstract class TravelReport {
    private final String title;
    private final String generatedAt;
    private final String filters;

    protected TravelReport(String title, String generatedAt, String filters) {
        this.title = title;
        this.generatedAt = generatedAt;
        this.filters = filters;
    }

    public final String getTitle() {
        return title;
    }

    public final String getGeneratedAt() {
        return generatedAt;
    }

    public final String getFilters() {
        return filters;
    }

    public final String toCsv() {
        List<String> headers = getColumnHeaders();
        List<List<String>> rows = getRows();
        StringBuilder csv = new StringBuilder();
        appendCsvRow(csv, Collections.singletonList(title));
        appendCsvRow(csv, Arrays.asList("Generated at", generatedAt));
        appendCsvRow(csv, Arrays.asList("Filters", filters));
        // The empty line separates the metadata block from the table, so the header row starts its
        // own section.
        csv.append("\r\n");
        appendCsvRow(csv, headers);
        for (List<String> row : rows) {
            // Every row must have exactly as many cells as there are headers, and one mismatch
            // aborts the whole export.
            if (row.size() != headers.size()) {
                throw new IllegalStateException("Report row must match the number of columns.");
            }
            appendCsvRow(csv, row);
        }
        return csv.toString();
    }

    /**
     * Copies each inner list and wraps both levels as unmodifiable, so later changes to the
     * caller's lists do not reach the report.
     */
    protected static List<List<String>> immutableRows(List<List<String>> values) {
        List<List<String>> rows = new ArrayList<>();
        for (List<String> value : values) {
            rows.add(Collections.unmodifiableList(new ArrayList<>(value)));
        }
        return Collections.unmodifiableList(rows);
    }

    private static void appendCsvRow(StringBuilder csv, List<String> values) {
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) {
                csv.append(',');
            }
            csv.append(escapeCsv(values.get(i)));
        }
        csv.append("\r\n");
    }

    private static String escapeCsv(String value) {
        // A null cell is written as an empty quoted field.
        String safeValue = value == null ? "" : value;
        String trimmed = safeValue.trim();
        // A value is prefixed when its raw first character is a formula sign, tab, CR or LF, or
        // when its first non-blank character is a formula sign. For example, "  =SUM(A1)" is
        // caught by the second branch and becomes "'  =SUM(A1)". Whitespace-only values skip both
        // branches.
        if (!trimmed.isEmpty() && "=+-@\t\r\n".indexOf(safeValue.charAt(0)) >= 0) {
            // A single quote prevents spreadsheet apps from evaluating user text as a formula.
            safeValue = "'" + safeValue;
        } else if (!trimmed.isEmpty() && "=+-@".indexOf(trimmed.charAt(0)) >= 0) {
            // Keep the CSV self-defending against spreadsheet formula injection.
            safeValue = "'" + safeValue;
        }
        // Every field is quoted and inner double quotes are doubled, so a,"b is written as
        // "a,""b".
        return "\"" + safeValue.replace("\"", "\"\"") + "\"";
    }

    public abstract List<String> getColumnHeaders();

    public abstract List<List<String>> getRows();
}
