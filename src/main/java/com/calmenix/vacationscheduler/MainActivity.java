/*
 * The main menu screen. It lays out edge to edge, pads its root view by the system bar insets, and
 * sends each of its two buttons to its own screen: the vacation list or the reports.
 */
package com.calmenix.vacationscheduler;

import android.content.Intent;
import android.os.Bundle;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.calmenix.vacationscheduler.ui.ReportActivity;
import com.calmenix.vacationscheduler.ui.VacationListActivity;

/**
 * Main menu, opened by PinActivity after unlock.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_main);
        // Without this padding the content would draw under the status and navigation bars that
        // EdgeToEdge no longer reserves space for. The insets are returned unconsumed so child
        // views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        findViewById(R.id.buttonViewVacations).setOnClickListener(v ->
                startActivity(new Intent(this, VacationListActivity.class)));
        findViewById(R.id.buttonViewReports).setOnClickListener(v ->
                startActivity(new Intent(this, ReportActivity.class)));
    }
}
