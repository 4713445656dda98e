/*
 * Room entity for one vacation row holding its title, hotel and date texts. Every column but the
 * generated key is final, so changing one means building a new object that carries the same key.
 */
package com.calmenix.vacationscheduler.entities;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A vacation; the dates are the MM/dd/yyyy text as typed.
 */
@Entity(tableName = "vacations")
public class Vacation {
    /**
     * Zero on a new object; Room fills it through setVacationId when reading, and update and
     * delete match rows by this key.
     */
    @PrimaryKey(autoGenerate = true)
    private int vacationId;
    private final String title;
    private final String hotel;
    private final String startDate;
    private final String endDate;

    public Vacation(String title, String hotel, String startDate, String endDate) {
        this.title = title;
        this.hotel = hotel;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public int getVacationId() {
        return vacationId;
    }

    public void setVacationId(int vacationId) {
        this.vacationId = vacationId;
    }

    public String getTitle() {
        return title;
    }

    public String getHotel() {
        return hotel;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }
}
