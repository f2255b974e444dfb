package com.dradera.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() throws Exception {
        Festival.loaded();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Festival.until(() -> true);
        System.out.println("TITLE " + activity.getActionBar().getTitle());
        System.out.println(Festival.rows("events/100/events", new String[] {"name", "time"}, null, null, null));
    }
}
