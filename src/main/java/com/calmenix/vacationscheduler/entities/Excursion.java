/*
 * Room entity for one excursion row, tied to a vacation by vacationId. That column is indexed so
 * per-vacation queries avoid a full table scan, and only the generated key can change after
 * construction.
 */
package com.calmenix.vacationscheduler.entities;

import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * An excursion of one vacation; the date is the MM/dd/yyyy text as typed.
 */
@Entity(tableName = "excursions", indices = {@Index("vacationId")})
public class Excursion {
    // Zero on a new object until Room assigns the key on insert; since the constructor does not
    // take it, Room fills it through the setter when reading.
    @PrimaryKey(autoGenerate = true)
    private int excursionId;
    private final String title;
    private final String excursionDate;
    private final int vacationId;

    public Excursion(String title, String excursionDate, int vacationId) {
        this.title = title;
        this.excursionDate = excursionDate;
        this.vacationId = vacationId;
    }

    public int getExcursionId() {
        return excursionId;
    }

    public void setExcursionId(int excursionId) {
        this.excursionId = excursionId;
    }

    public String getTitle() {
        return title;
    }

    public String getExcursionDate() {
        return excursionDate;
    }

    public int getVacationId() {
        return vacationId;
    }
}
