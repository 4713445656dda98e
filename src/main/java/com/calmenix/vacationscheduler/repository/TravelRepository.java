/*
 * Wraps the database object and forwards each vacation and excursion read to its vacation or
 * excursion DAO. It adds only query normalization and a transaction pass-through. Both search
 * methods trim the query and fall back to the full listing when nothing remains, so callers can
 * pass raw text from a search field.
 */
package com.calmenix.vacationscheduler.repository;

import com.calmenix.vacationscheduler.database.VacationDatabase;
import com.calmenix.vacationscheduler.entities.Excursion;
import com.calmenix.vacationscheduler.entities.Vacation;

import java.util.List;

/**
 * Data access boundary over the vacation database's DAOs.
 */
public final class TravelRepository {
    private final VacationDatabase database;

    public TravelRepository(VacationDatabase database) {
        // Rejecting null here makes a missing database fail at construction instead of at the
        // first DAO call.
        if (database == null) {
            throw new IllegalArgumentException("Database must not be null.");
        }
        this.database = database;
    }

    public List<Vacation> getAllVacations() {
        return database.vacationDAO().getAllVacations();
    }

    public Vacation getVacationById(int vacationId) {
        return database.vacationDAO().getVacationById(vacationId);
    }

    public List<Vacation> searchVacations(String query) {
        String cleaned = normalizeQuery(query);
        // A null, empty or whitespace-only query returns all vacations instead of calling the DAO
        // search.
        if (cleaned.isEmpty()) {
            return getAllVacations();
        }
        return database.vacationDAO().searchVacations(cleaned);
    }

    public List<Excursion> getExcursionsForVacation(int vacationId) {
        return database.excursionDAO().getExcursionsForVacation(vacationId);
    }

    public Excursion getExcursionById(int excursionId) {
        return database.excursionDAO().getExcursionById(excursionId);
    }

    public List<Excursion> searchExcursionsForVacation(int vacationId, String query) {
        String cleaned = normalizeQuery(query);
        // This uses the same fallback as the vacation search, limited to one vacation id.
        if (cleaned.isEmpty()) {
            return getExcursionsForVacation(vacationId);
        }
        return database.excursionDAO().searchExcursionsForVacation(vacationId, cleaned);
    }

    public int getExcursionCountForVacation(int vacationId) {
        return database.vacationDAO().getExcursionCountForVacation(vacationId);
    }

    public void runInTransaction(Runnable action) {
        // Transactions make related changes finish together so the data stays tidy even if something fails.
        database.runInTransaction(action);
    }

    /**
     * Maps null to empty and strips leading and trailing whitespace, so "  beach " is searched as
     * "beach".
     */
    private static String normalizeQuery(String query) {
        if (query == null) {
            return "";
        }
        return query.trim();
    }
}
