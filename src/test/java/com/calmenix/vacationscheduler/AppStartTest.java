/*
 * Launches the app from its manifest launcher on empty data and prints the first screen's class,
 * with each text view's text or, if it is empty, its hint. It then checks that this screen is the
 * PIN creation screen.
 */
package com.calmenix.vacationscheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.calmenix.vacationscheduler.ui.PinActivity;

import org.junit.Test;

import java.util.List;

/** Job 1, and the README's start command: launches the app and prints the screen it shows. */
public class AppStartTest extends AppTestCase {

    @Test
    public void startShowsPinCreationOnFirstStart() {
        Activity screen = launch().get();
        List<TextView> texts = views(screen, TextView.class);
        System.out.println("Started " + screen.getClass().getSimpleName() + ":");
        for (TextView text : texts) {
            if (text.getText().length() > 0) System.out.println("  " + text.getText());
            else if (text.getHint() != null) System.out.println("  [" + text.getHint() + "]");
        }

        assertTrue(screen instanceof PinActivity);
        // The first TextView in view-tree order is taken as the screen's heading.
        assertEquals("Create Your PIN", texts.get(0).getText().toString());
    }
}
