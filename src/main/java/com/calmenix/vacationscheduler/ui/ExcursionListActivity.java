/*
 * Lists the excursions of one vacation, filtered by the search box text, and opens
 * ExcursionDetailsActivity to add or edit one. Each load runs on VacationDatabase.databaseExecutor
 * through TravelRepository and takes a number from latestRequest. Its result is applied on the UI
 * thread only while that number is still the latest, so older searches and results that arrive
 * after onPause are dropped. onResume reloads, so changes made in the details screen show when the
 * user comes back.
 */
package com.calmenix.vacationscheduler.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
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
import com.calmenix.vacationscheduler.entities.Excursion;
import com.calmenix.vacationscheduler.entities.Vacation;
import com.calmenix.vacationscheduler.repository.TravelRepository;

import java.util.ArrayList;
import java.util.List;

public class ExcursionListActivity extends AppCompatActivity {

    private TravelRepository repository;
    private int vacationId;
    /**
     * Read and written only on the UI thread; each background task keeps its own copy in
     * requestId.
     */
    private int latestRequest = 0;

    private TextView vacationTitle;
    private TextView emptyView;
    private SearchView searchView;
    private Button addButton;
    private ArrayAdapter<String> adapter;
    /**
     * Holds the loaded excursions in the same order as the adapter's labels, so a clicked position
     * maps back to its excursion id.
     */
    private final List<Excursion> excursions = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_excursion_list);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        VacationDatabase database = VacationDatabase.getDatabase(getApplicationContext());
        repository = new TravelRepository(database);
        vacationId = getIntent().getIntExtra("vacationId", -1);
        vacationTitle = findViewById(R.id.textViewVacationTitle);
        emptyView = findViewById(R.id.textViewEmptyExcursions);
        searchView = findViewById(R.id.searchViewExcursions);
        addButton = findViewById(R.id.buttonAddExcursion);
        // Stays off until a load confirms that the vacation exists.
        addButton.setEnabled(false);

        ListView listView = findViewById(R.id.listViewExcursions);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        listView.setAdapter(adapter);
        listView.setEmptyView(emptyView);

        searchView.setIconifiedByDefault(false);
        searchView.setQueryHint("Search excursion titles");
        // Submitting and every text change both reload, so the list follows typing; a search still
        // in flight is dropped by the request number check.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                loadExcursions();
                searchView.clearFocus();
                return true;
            }
            @Override
            public boolean onQueryTextChange(String newText) {
                loadExcursions();
                return true;
            }
        });
        addButton.setOnClickListener(v -> {
            Intent intent = new Intent(this, ExcursionDetailsActivity.class);
            intent.putExtra("vacationId", vacationId);
            startActivity(intent);
        });
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // A position outside the current list is ignored.
            if (position < 0 || position >= excursions.size()) return;
            Excursion selected = excursions.get(position);
            Intent intent = new Intent(this, ExcursionDetailsActivity.class);
            intent.putExtra("vacationId", vacationId);
            intent.putExtra("excursionId", selected.getExcursionId());
            startActivity(intent);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The id is checked here rather than in onCreate; finish plus return skips the load.
        if (vacationId <= 0) {
            showMessage("Open excursions from a saved vacation.");
            finish();
            return;
        }
        loadExcursions();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Raising the counter makes any pending load stale, so results that finish while paused
        // leave the views alone; onResume then starts a new load.
        latestRequest++;
    }

    private void loadExcursions() {
        // Calls from the search listener do not pass through onResume's check, so the id is
        // guarded here too.
        if (vacationId <= 0) return;
        String query = searchView.getQuery().toString().trim();
        // Each load gets a number one above every earlier one. If load 3 starts while load 2 is
        // still running, load 2's result is ignored when it arrives.
        int requestId = ++latestRequest;
        // Only a successful load turns the button back on, so after an error or a missing vacation
        // it stays off.
        addButton.setEnabled(false);
        VacationDatabase.databaseExecutor.execute(() -> {
            try {
                Vacation vacation = repository.getVacationById(vacationId);
                if (vacation == null) {
                    runOnUiThread(() -> {
                        // A missing vacation closes the screen only if this is still the latest
                        // request.
                        if (!isFinishing() && !isDestroyed() && requestId == latestRequest) {
                            showMessage("This vacation no longer exists.");
                            finish();
                        }
                    });
                    return;
                }
                List<Excursion> loaded = repository.searchExcursionsForVacation(vacationId, query);
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed() || requestId != latestRequest) return;
                    vacationTitle.setText(vacation.getTitle());
                    // A blank query means the vacation has no excursions; otherwise the search
                    // matched nothing. The ListView shows this view when the adapter is empty.
                    emptyView.setText(query.isEmpty()
                            ? "No excursions yet. Tap Add Excursion to get started."
                            : "No excursions match your search.");
                    excursions.clear();
                    excursions.addAll(loaded);
                    List<String> labels = new ArrayList<>();
                    for (Excursion excursion : excursions) {
                        // Each row shows the title, a line break, then the stored date text.
                        labels.add(excursion.getTitle() + "\n" + excursion.getExcursionDate());
                    }
                    // With notify-on-change off, clear and addAll do not each refresh the list;
                    // the single notifyDataSetChanged below does.
                    adapter.setNotifyOnChange(false);
                    adapter.clear();
                    adapter.addAll(labels);
                    adapter.notifyDataSetChanged();
                    addButton.setEnabled(true);
                });
            } catch (Exception exception) {
                runOnUiThread(() -> {
                    if (!isFinishing() && !isDestroyed() && requestId == latestRequest) {
                        showMessage("Unable to load excursions. Please reopen this screen.");
                    }
                });
            }
        });
    }

    private void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
}
