/*
 * Checks TravelReport.toCsv both through an ExcursionReport and through the anonymous subclasses
 * that report builds with fixed headers and rows. Every field is quoted and every line ends in
 * CRLF. The column headers follow a block of title, generated time, filters and a blank line, and
 * onlyField takes the last line to show how a single value is written.
 */
package com.calmenix.vacationscheduler.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.calmenix.vacationscheduler.entities.Excursion;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class TravelReportTest {

    @Test
    public void csvQuotesEveryFieldAndDoublesInnerQuotes() {
        // The empty vacation-name map makes the excursion's vacation appear as "Unknown vacation".
        TravelReport report = new ExcursionReport(
                List.of(new Excursion("Wine, \"cheese\"\nand bread", "06/02/2030", 1)),
                Map.of(), "2030-06-01 10:00:00 Z", "From: Any | To: Any");

        // The embedded newline stays inside its quoted field, and each inner quote is doubled.
        assertEquals("\"Excursion Travel Report\"\r\n"
                + "\"Generated at\",\"2030-06-01 10:00:00 Z\"\r\n"
                + "\"Filters\",\"From: Any | To: Any\"\r\n"
                + "\r\n"
                + "\"Excursion\",\"Date\",\"Vacation\"\r\n"
                + "\"Wine, \"\"cheese\"\"\nand bread\",\"06/02/2030\",\"Unknown vacation\"\r\n",
                report.toCsv());
    }

    @Test
    public void csvGuardsFieldsThatASpreadsheetWouldRunAsFormulas() {
        // A value that starts with =, @ or a tab, even after leading spaces, gets an apostrophe
        // inside the quotes. A dash in the middle is left alone, and null becomes an empty quoted
        // field.
        assertEquals("\"'=SUM(A1)\"", onlyField("=SUM(A1)"));
        assertEquals("\"'  @cmd\"", onlyField("  @cmd"));
        assertEquals("\"'\tnote\"", onlyField("\tnote"));
        assertEquals("\"a-b\"", onlyField("a-b"));
        assertEquals("\"\"", onlyField(null));
    }

    @Test
    public void csvRefusesARowThatDoesNotMatchTheHeaders() {
        // Two values under one header make toCsv throw instead of writing a misaligned row.
        TravelReport shortRow = report(List.of("Title"), List.of(List.of("a", "b")));
        assertThrows(IllegalStateException.class, shortRow::toCsv);
    }

    private static String onlyField(String value) {
        // Arrays.asList is used here because List.of rejects the null value tested above.
        String[] lines = report(List.of("Value"), List.of(Arrays.asList(value))).toCsv().split("\r\n");
        return lines[lines.length - 1];
    }

    private static TravelReport report(List<String> headers, List<List<String>> rows) {
        return new TravelReport("Title", "now", "none") {
            @Override
            public List<String> getColumnHeaders() {
                return headers;
            }

            @Override
            public List<List<String>> getRows() {
                return rows;
            }
        };
    }
}
