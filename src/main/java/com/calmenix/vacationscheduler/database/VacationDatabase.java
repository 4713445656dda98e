/*
 * Room database holding the vacations and excursions tables. It has one lazily built instance
 * shared by the whole process, and one background thread on which queries are queued and run in
 * order.
 */
package com.calmenix.vacationscheduler.database;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.calmenix.vacationscheduler.dao.ExcursionDAO;
import com.calmenix.vacationscheduler.dao.VacationDAO;
import com.calmenix.vacationscheduler.entities.Excursion;
import com.calmenix.vacationscheduler.entities.Vacation;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@Database(entities = {Vacation.class, Excursion.class}, version = 1, exportSchema = false)
public abstract class VacationDatabase extends RoomDatabase {
    /**
     * The screens run their queries here, one at a time, in the order they were submitted.
     */
    public static final ExecutorService databaseExecutor = Executors.newSingleThreadExecutor();

    // Volatile, so a thread that reads a non-null value also sees the fully built database; the
    // tests clear this field by reflection to start each test fresh.
    private static volatile VacationDatabase instance;

    public abstract VacationDAO vacationDAO();

    public abstract ExcursionDAO excursionDAO();

    /**
     * One instance per process, on one database file.
     */
    public static VacationDatabase getDatabase(Context context) {
        if (instance == null) {
            synchronized (VacationDatabase.class) {
                // The second check inside the lock stops two threads that both saw null from each
                // building a database.
                if (instance == null) {
                    instance = Room.databaseBuilder(context.getApplicationContext(),
                            VacationDatabase.class, "vacation_scheduler.db").build();
                }
            }
        }
        return instance;
    }
}
