/*
 * Start gives screen tests a shared entry: online waits for the source the app chose at startup,
 * points server_url at a fresh stub server, restarts Offline.DATA and waits until ONLINE is chosen
 * again; launch then builds MainActivity and waits for its home. The server is kept in a static
 * field, so server and close act on the one from the latest online call, which must come before
 * them. close tears the activity down before it stops that server. The start test itself prints
 * the visible texts and saves the screen after a one-second wait.
 */
package fr.talrira.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.talrira.core.App;
import fr.talrira.core.Events;
import fr.talrira.core.json.requests.Offline;
import fr.talrira.core.types.Home;
import fr.talrira.stubs.ContentServer;
import fr.talrira.ui.activities.MainActivity;
import fr.talrira.ui.fragments.MainFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (J1): the stubs/ content server on 127.0.0.1 as the app's server, MainActivity
 * launched, its home shown, its visible texts printed and its screen saved as target/start.png.
 * Its static helpers start the app the same way for the other screen tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start {

    /**
     * Set by online and read by server and close.
     */
    private static ContentServer sServer;

    /**
     * Starts the server, points the server_url setting at it and waits until Version selected
     * the online source again.
     */
    public static ContentServer online() throws Exception {
        final LinkedBlockingQueue<Events.Event> selections = new LinkedBlockingQueue<>();
        // The listener only queues each DataSourceSelectionEvent it is given, for the waits below.
        final Object listener = new Object() {
            public void onEvent(Events.Sticky.DataSourceSelectionEvent event) {
                selections.add(event);
            }
        };
        Events.MAIN.register(listener);
        try {
            // The selection that the app made when it started.
            await(() -> selections.poll() != null);
            // Port 0 lets the stub server take a free port.
            sServer = new ContentServer().start(0);
            PreferenceManager.getDefaultSharedPreferences(App.get()).edit().putString("server_url", sServer.url()).commit();
            // Restarting Offline.DATA after the url changed makes the app choose its source again.
            Offline.DATA.start();
            // Each poll takes one event off the queue, so any selection other than ONLINE is
            // discarded while waiting; == holds because ONLINE is a single instance.
            await(() -> selections.poll() == Events.Sticky.DataSourceSelectionEvent.ONLINE);
            // One more idle runs the main-thread work queued by that selection before returning.
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // Unregistering in finally keeps the listener off the bus even when a wait times out.
            Events.MAIN.unregister(listener);
        }
        return sServer;
    }

    /**
     * Online, then MainActivity, once its home item is in its fragment.
     */
    public static ActivityController<MainActivity> launch() throws Exception {
        online();
        final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Both checks are needed: the fragment may be missing at first, and then may hold an item
        // other than the home.
        await(() -> current(controller.get()) != null && current(controller.get()).getItem() instanceof Home.Detailed);
        return controller;
    }

    public static ContentServer server() {
        return sServer;
    }

    public static void close(ActivityController<MainActivity> controller) {
        // The activity goes through pause, stop and destroy in order before the server it reads
        // from is stopped.
        controller.pause().stop().destroy();
        sServer.stop();
    }

    public static MainFragment current(MainActivity activity) {
        // The fragment in R.id.main_fragment is the one holding the shown item.
        return (MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment);
    }

    /**
     * Runs the main looper until done, for 10 s at most.
     */
    public static void await(Callable<Boolean> done) throws Exception {
        final long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("Timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /**
     * Walks the view tree depth first, printing the text of each shown TextView that is not empty.
     */
    private static void print(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    @Test
    public void start() throws Exception {
        final ActivityController<MainActivity> controller = launch();
        try {
            final MainActivity activity = controller.get();
            await(() -> current(activity).getView() != null);
            // Time for the slideshow's first picture.
            final long end = System.currentTimeMillis() + 1000;
            // Waiting through await instead of sleeping keeps the main looper running, so the
            // slideshow can load its picture.
            await(() -> System.currentTimeMillis() > end);
            final View screen = activity.getWindow().getDecorView();
            print(screen);
            // The bitmap matches the decor view's size, so the whole window is drawn into it.
            final Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            final File file = new File("target/start.png");
            // Makes the target folder if needed, since FileOutputStream does not.
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen saved as " + file.getAbsolutePath());
        } finally {
            close(controller);
        }
    }
}
