/*
 * Drives MainActivity's home screen under Robolectric in one long test and checks what a user
 * would see and trigger there. The test launches the app with Start.launch and reads the test
 * server's URL. It waits for the home view, then checks the slideshow by pixel colour. It then
 * checks the web block's URL, which carries the current location, and its hide and reload on
 * errors and reconnection. After that it follows each link scheme through the block's
 * WebViewClient, clicks the postcard button, recreates the activity and sends ms-goto links.
 * Start.close in the finally block releases the controller even when an assertion fails.
 */
package fr.talrira.ui.views;

import static fr.talrira.ui.Start.await;
import static fr.talrira.ui.Start.current;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import fr.talrira.core.App;
import fr.talrira.core.ConnectivityReceiver;
import fr.talrira.core.Events;
import fr.talrira.core.Locations;
import fr.talrira.core.types.Web;
import fr.talrira.ui.R;
import fr.talrira.ui.Start;
import fr.talrira.ui.activities.MainActivity;
import fr.talrira.ui.activities.PostcardActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * J8: the home of the sample content in MainActivity: slideshow, web blocks and their links,
 * postcard button, reload on reconnect, slide index across a recreation.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeViewTest {

    /**
     * Reads the top-left pixel of a slide's bitmap, so a slide is identified by comparing it with
     * an expected Color.rgb value; the slide must be an ImageView holding a BitmapDrawable or the
     * casts throw.
     */
    private static int color(View slide) {
        return ((BitmapDrawable) ((ImageView) slide).getDrawable()).getBitmap().getPixel(0, 0);
    }

    @Test
    public void home() throws Exception {
        final ActivityController<MainActivity> controller = Start.launch();
        try {
            final String server = Start.server().url();
            // The home view is built after launch, so every lookup below waits for it first rather
            // than reading a null.
            await(() -> controller.get().findViewById(R.id.home) != null);
            View home = controller.get().findViewById(R.id.home);
            final ViewFlipper flipper = (ViewFlipper) home.findViewById(R.id.slideshow);
            // The first slide's drawable stays null until its image has loaded, and color() would
            // throw on it, so the test waits for it.
            await(() -> ((ImageView) flipper.getChildAt(0)).getDrawable() != null);
            assertEquals(Color.rgb(200, 60, 60), color(flipper.getChildAt(0)));
            // The next slide loads into the hidden child, which then shows.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
            // Idling only advances the clock, so the test still waits for the flipper to move to
            // child 1 before reading that child's pixel.
            await(() -> flipper.getDisplayedChild() == 1);
            assertEquals(Color.rgb(60, 90, 200), color(flipper.getChildAt(1)));

            // The expected URL is built from the same location the block used, so the assertion
            // holds whether the value is a real fix or an override.
            final Location location = Locations.LISTENER.getLocationOrOverride();
            final WebView block = (WebView) ((LinearLayout) home.findViewById(R.id.blocks)).getChildAt(0);
            // Doubles are concatenated with Double.toString, so the block must format the latitude
            // and longitude the same way, for example 48.86 as "48.86".
            assertEquals(server + "demo/blocks/welcome.html?lat=" + location.getLatitude() + "&lng=" + location.getLongitude(),
                    shadowOf(block).getLastLoadedUrl());
            // The client is captured once and its callbacks are called directly, which simulates a
            // load error and link taps without any network.
            final WebViewClient client = shadowOf(block).getWebViewClient();

            // A failed block hides; connectivity back shows and reloads it.
            client.onReceivedError(block, -2, "offline", "x");
            assertEquals(View.GONE, block.getVisibility());
            Events.MAIN.post(ConnectivityReceiver.ConnectivityRestoredEvent.INSTANCE);
            // Posting only queues the event on the main looper, so idle() must run before the
            // visibility and reload count are checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.VISIBLE, block.getVisibility());
            // Exactly one reload is expected, so a block that reloaded twice for one event would
            // fail here.
            assertEquals(1, shadowOf(block).getReloadInvocations());

            // Returning true means the WebView does not load the link itself; the started intent
            // carries whatever follows the "ms-goto-ext:" prefix as its data.
            assertTrue(client.shouldOverrideUrlLoading(block, "ms-goto-ext:geo:1.5,2.5"));
            Intent intent = shadowOf(controller.get()).getNextStartedActivity();
            assertEquals("geo:1.5,2.5", intent.getDataString());
            // The museums app is not installed: its store page.
            assertTrue(client.shouldOverrideUrlLoading(block, "ms-goto-app:"));
            intent = shadowOf(controller.get()).getNextStartedActivity();
            assertEquals("market://details?id=fr.talrira.apps.museums", intent.getDataString());
            // A link that no installed app opens is still taken, and nothing starts.
            shadowOf(App.get()).checkActivities(true);
            assertTrue(client.shouldOverrideUrlLoading(block, "ms-goto-ext:geo:1.5,2.5"));
            assertEquals(null, shadowOf(controller.get()).getNextStartedActivity());
            shadowOf(App.get()).checkActivities(false);

            home.findViewById(R.id.postcard_button).performClick();
            intent = shadowOf(controller.get()).getNextStartedActivity();
            assertEquals(PostcardActivity.class.getName(), intent.getComponent().getClassName());
            // The postcard activity receives the frames URL under the "url" extra, built from the
            // same server URL as the blocks.
            assertEquals(server + "demo/postcard/frames", intent.getStringExtra("url"));

            // The recreated home shows the slide it was at.
            controller.recreate();
            await(() -> controller.get().findViewById(R.id.home) != null);
            home = controller.get().findViewById(R.id.home);
            // The current view, rather than child 0, is checked: finding the second slide's colour
            // there shows that the slide index survived the recreation.
            final ImageView shown = (ImageView) ((ViewFlipper) home.findViewById(R.id.slideshow)).getCurrentView();
            await(() -> shown.getDrawable() != null);
            assertEquals(Color.rgb(60, 90, 200), color(shown));

            // ms-goto: a web page, then an item of the source.
            final WebView again = (WebView) ((LinearLayout) home.findViewById(R.id.blocks)).getChildAt(0);
            final WebViewClient links = shadowOf(again).getWebViewClient();
            // An absolute URL after "ms-goto:" opens as a web item, and that item is loaded
            // asynchronously, so the test waits for Web.Detailed before comparing its URL.
            assertTrue(links.shouldOverrideUrlLoading(again, "ms-goto:" + server + "demo/blocks/welcome.html"));
            await(() -> current(controller.get()).getItem() instanceof Web.Detailed);
            assertEquals(server + "demo/blocks/welcome.html", ((Web.Detailed) current(controller.get()).getItem()).getUrl());
            // A path after "ms-goto:" is resolved against the current source, so "/listing"
            // becomes the full id "demo:/listing".
            assertTrue(links.shouldOverrideUrlLoading(again, "ms-goto:/listing"));
            await(() -> "demo:/listing".equals(current(controller.get()).getItem().getFullId()));
        } finally {
            Start.close(controller);
        }
    }
}
