package com.dradera.core;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import com.dradera.stubs.FestivalServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * Test helpers: the festival server stand-in on a copy of the sample festival, and waits for the
 * app's background work (downloads, loaders, posts) to land on the main looper.
 */
final class Festival {
    interface Change {
        void apply(JSONObject data) throws Exception;
    }

    static final long EVENT = 100;
    static Path folder;
    static FestivalServer server;

    private Festival() {
    }

    /** Starts the server once, on a copy of stubs/festival that a test may change. */
    static synchronized FestivalServer server() throws IOException {
        if (server == null) {
            folder = Files.createTempDirectory("festival");
            Path source = Paths.get("stubs/festival");
            try (Stream<Path> files = Files.walk(source)) {
                for (Path file : (Iterable<Path>) files::iterator) {
                    Path copy = folder.resolve(source.relativize(file).toString());
                    if (Files.isDirectory(file)) {
                        Files.createDirectories(copy);
                    } else {
                        Files.copy(file, copy);
                    }
                }
            }
            server = new FestivalServer(folder, 18531);
            server.start();
        }
        return server;
    }

    /**
     * Serves the sample festival at this data_version, changed by change (when not null); version 1
     * unchanged is the sample as it ships.
     */
    static void publish(int version, Change change) throws Exception {
        server();
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/festival/sample/data.json")), StandardCharsets.UTF_8));
        data.getJSONObject("event").put("data_version", version);
        if (change != null) {
            change.apply(data);
        }
        Files.write(folder.resolve("sample/data.json"), data.toString().getBytes(StandardCharsets.UTF_8));
        Files.write(folder.resolve("sample/info.json"), ("{\"event\":{\"id\":100,\"data_version\":" + version + "}}").getBytes(StandardCharsets.UTF_8));
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static Uri uri(String path) {
        return Uri.parse("content://" + context().getString(R.string.provider_authority) + "/" + path);
    }

    static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the background tasks started so far (downloads, posts) have run to the end. */
    static void settled() {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        until(() -> done.getCount() == 0);
    }

    /** Asks the provider to check the server, as the Refresh menu does, and waits for the data. */
    static void loaded() throws IOException {
        server();
        context().getContentResolver().delete(uri("update"), null, null);
        until(() -> rows("events", new String[] { "name" }, null, null, null).size() > 0);
        settled();
    }

    /** Column 1 (the first projected column) of each row. */
    static List<String> rows(String path, String[] projection, String selection, String[] args, String sort) {
        List<String> result = new ArrayList<String>();
        try (Cursor cursor = context().getContentResolver().query(uri(path), projection, selection, args, sort)) {
            while (cursor != null && cursor.moveToNext()) {
                result.add(cursor.getString(1));
            }
        }
        return result;
    }

    static void put(String path, String key, Object value) {
        ContentValues values = new ContentValues();
        if (value instanceof Boolean) {
            values.put(key, (Boolean) value);
        } else {
            values.put(key, String.valueOf(value));
        }
        context().getContentResolver().insert(uri(path), values);
    }

    /** Chooses a section in the app's drawer; returns the fragment it puts in the container. */
    static Fragment section(Activity activity, int position) {
        ListView drawer = (ListView) activity.getFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        drawer.performItemClick(drawer.getChildAt(position), position, position);
        until(() -> true);
        return activity.getFragmentManager().findFragmentById(R.id.container);
    }

    /** A touch at (x, y) of the view. */
    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** The options menu as the action bar builds it: the activity's items, then its fragments'. */
    static Menu menu(Activity activity) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        return menu;
    }

    /** Chooses a menu item as the action bar does: the activity first, then its fragments. */
    static void choose(Activity activity, Menu menu, int id) {
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
        until(() -> true);
    }

    /** The intent that the last chooser offered. */
    static Intent chosen(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent.getAction().equals(Intent.ACTION_CHOOSER) ? (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
    }

    /** A view's text as it reads (thin and no-break spaces as plain ones), or "-" when hidden. */
    static String text(View root, int id) {
        TextView view = (TextView) root.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? plain(view.getText()) : "-";
    }

    static String plain(CharSequence text) {
        return text.toString().replaceAll("[\\u2009\\u202f\\u00a0]", " ");
    }
}
