/*
 * Room data access for the vacations table: single-row insert, update and delete, reads of all
 * vacations or those matching a search in vacationId order, and a count of one vacation's rows in
 * the excursions table.
 */
package com.calmenix.vacationscheduler.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import com.calmenix.vacationscheduler.entities.Vacation;

import java.util.List;

@Dao
public interface VacationDAO {
    @Insert
    void insert(Vacation vacation);

    /**
     * Returns the number of rows updated.
     */
    @Update
    int update(Vacation vacation);

    /**
     * Returns the number of rows deleted.
     */
    @Delete
    int delete(Vacation vacation);

    @Query("SELECT * FROM vacations ORDER BY vacationId")
    List<Vacation> getAllVacations();

    @Query("SELECT * FROM vacations WHERE vacationId = :vacationId")
    Vacation getVacationById(int vacationId);

    /**
     * Titles containing the text, ignoring case; instr keeps % and _ from acting as wildcards.
     */
    @Query("SELECT * FROM vacations WHERE instr(lower(title), lower(:query)) > 0 ORDER BY vacationId")
    List<Vacation> searchVacations(String query);

    /**
     * Counts rows in the excursions table by vacationId, so a caller can learn whether a vacation
     * still has excursions without loading them. The count is zero when it has none or does not
     * exist.
     */
    @Query("SELECT COUNT(*) FROM excursions WHERE vacationId = :vacationId")
    int getExcursionCountForVacation(int vacationId);
}
