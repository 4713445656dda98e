/*
 * Shows a searchable list of vacations and opens the details screen, either empty for a new
 * vacation or with a chosen vacation's id. Every load reads the search box, runs the repository
 * search on the database executor and posts the result back to the UI thread. There, the backing
 * list and the adapter labels are rebuilt together so that list positions match. A shared request
 * counter is bumped by each load and by each pause, and a result is applied only if its id is
 * still the latest and the activity is alive.
 */
package com.calmenix.vacationscheduler.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.calmenix.vacationscheduler.R;
import com.calmenix.vacationscheduler.database.VacationDatabase;
import com.calmenix.vacationscheduler.entities.Vacation;
import com.calmenix.vacationscheduler.repository.TravelRepository;

import java.util.ArrayList;
import java.util.List;

public class VacationListActivity extends AppCompatActivity {
    /**
     * Holds the vacations in the same order as the adapter labels, so a clicked position indexes
     * straight into it; it is only changed on the UI thread.
     */
    private final List<Vacation> vacations = new ArrayList<>();

    private TravelRepository repository;
    private ArrayAdapter<String> adapter;
    private SearchView searchView;
    private TextView emptyView;
    // Only results of the most recent load request are applied to the UI.
    private int latestRequest = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_vacation_list);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        VacationDatabase database = VacationDatabase.getDatabase(getApplicationContext());
        repository = new TravelRepository(database);

        ListView listView = findViewById(R.id.listViewVacations);
        searchView = findViewById(R.id.searchViewVacations);
        emptyView = findViewById(R.id.textViewEmptyVacations);
        // The adapter is given a growable list because each load clears it and adds to it.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());

        listView.setAdapter(adapter);
        // The list shows this view whenever the adapter is empty; each load sets its text.
        listView.setEmptyView(emptyView);
        searchView.setIconifiedByDefault(false);
        searchView.setQueryHint("Search vacation titles");
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                loadVacations();
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                loadVacations();
                return true;
            }
        });
        findViewById(R.id.buttonAddVacation).setOnClickListener(v ->
                startActivity(new Intent(this, VacationDetailsActivity.class)));

        listView.setOnItemClickListener((parent, view, position, id) -> {
            // Ignores a position that has no matching vacation.
            if (position < 0 || position >= vacations.size()) {
                return;
            }

            Vacation selectedVacation = vacations.get(position);
            Intent intent = new Intent(this, VacationDetailsActivity.class);
            intent.putExtra("vacationId", selectedVacation.getVacationId());
            startActivity(intent);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate and on every return to the foreground, so the list is refreshed each
        // time.
        loadVacations();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Invalidates any load still in flight: if load 3 is pending, a pause makes the counter 4,
        // so its result is dropped, and onResume then issues load 5.
        latestRequest++;
    }

    private void loadVacations() {
        String query = searchView.getQuery().toString().trim();
        // The counter is bumped on the UI thread before the work is queued, and its value is
        // captured as this load's id.
        int requestId = ++latestRequest;
        VacationDatabase.databaseExecutor.execute(() -> {
            try {
                List<Vacation> results = repository.searchVacations(query);
                runOnUiThread(() -> {
                    // The counter is only read on the UI thread. If typing issues loads 6 and 7
                    // and load 6 finishes last, its stale result is discarded.
                    if (!isFinishing() && !isDestroyed() && requestId == latestRequest) {
                        emptyView.setText(query.isEmpty()
                                ? "No vacations yet. Tap Add Vacation to get started."
                                : "No vacations match your search.");
                        vacations.clear();
                        vacations.addAll(results);

                        List<String> labels = new ArrayList<>();
                        for (Vacation vacation : vacations) {
                            labels.add(vacation.getTitle()
                                    + "\n"
                                    + vacation.getStartDate()
                                    + " - "
                                    + vacation.getEndDate());
                        }
                        // Automatic notifying is turned off so that clear and addAll do not each
                        // refresh the list; the single notifyDataSetChanged turns it back on.
                        adapter.setNotifyOnChange(false);
                        adapter.clear();
                        adapter.addAll(labels);
                        adapter.notifyDataSetChanged();
                    }
                });
            } catch (Exception e) {
                // When a search fails, the current list is left unchanged and only the latest
                // request shows the message.
                runOnUiThread(() -> {
                    if (!isFinishing() && !isDestroyed() && requestId == latestRequest) {
                        Toast.makeText(this, "Unable to load vacations. Please try again.", Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }
}
