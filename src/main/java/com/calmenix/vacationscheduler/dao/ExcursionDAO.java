/*
 * Room data access for the excursions table: single-row insert, update and delete, plus reads of
 * one vacation's excursions, either all of them or those whose title matches a search. Every list
 * comes back in excursionId order, which is insertion order.
 */
package com.calmenix.vacationscheduler.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import com.calmenix.vacationscheduler.entities.Excursion;

import java.util.List;

@Dao
public interface ExcursionDAO {
    @Insert
    void insert(Excursion excursion);

    /**
     * Returns the number of rows updated.
     */
    @Update
    int update(Excursion excursion);

    /**
     * Returns the number of rows deleted.
     */
    @Delete
    int delete(Excursion excursion);

    /**
     * Ordering by the generated key keeps rows in insertion order; the test helper saveExcursion
     * relies on the last row being the newest.
     */
    @Query("SELECT * FROM excursions WHERE vacationId = :vacationId ORDER BY excursionId")
    List<Excursion> getExcursionsForVacation(int vacationId);

    /**
     * Returns null when no row has that id.
     */
    @Query("SELECT * FROM excursions WHERE excursionId = :excursionId")
    Excursion getExcursionById(int excursionId);

    /**
     * That vacation's excursions whose title contains the text, ignoring case.
     */
    @Query("SELECT * FROM excursions WHERE vacationId = :vacationId"
            + " AND instr(lower(title), lower(:query)) > 0 ORDER BY excursionId")
    List<Excursion> searchExcursionsForVacation(int vacationId, String query);
}
