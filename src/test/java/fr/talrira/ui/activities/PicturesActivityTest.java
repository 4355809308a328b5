package fr.talrira.ui.activities;

import static fr.talrira.ui.Start.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import fr.talrira.core.App;
import fr.talrira.core.Events;
import fr.talrira.core.json.builders.Builder;
import fr.talrira.core.types.Item;
import fr.talrira.ui.R;
import fr.talrira.ui.Start;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * J10: the gallery that a pictures item opens, and a picture submitted from it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PicturesActivityTest {

    /**
     * Gets the page's fragment from the adapter and returns its view, which is null until the
     * fragment has made it.
     */
    private static View page(ViewPager pager, int position) {
        return ((Fragment) pager.getAdapter().instantiateItem(pager, position)).getView();
    }

    @Test
    public void showsPicturesAndSubmitsOneOnlyWhenConnected() throws Exception {
        final ActivityController<MainActivity> main = Start.launch();
        try {
            // No callbacks are given, as only the started intent matters here.
            Events.MAIN.post(new Item.OverviewEvent(Builder.Helper.buildOverview("demo", null,
                    new JSONObject("{\"id\": \"/pictures\", \"type\": \"pictures\", \"name\": \"Gallery\"}")), null, null, null));
            // peek leaves the intent in place for the get on the next line.
            await(() -> shadowOf(main.get()).peekNextStartedActivity() != null);
            final Intent open = shadowOf(main.get()).getNextStartedActivity().putExtra("COPYRIGHTS", new String[]{"© Ann", null});
            final ActivityController<PicturesActivity> controller = Robolectric.buildActivity(PicturesActivity.class, open).setup();
            // Recreated, as after a rotation, it shows the same pages.
            final PicturesActivity activity = controller.recreate().get();
            final ViewPager pager = (ViewPager) activity.findViewById(R.id.photo_pager);
            // Three pages: the two pictures and the submit page after them.
            assertEquals(3, pager.getAdapter().getCount());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.photo_pager_indicator).getVisibility());

            // Each page: its picture from the server, its name and copyright when it has them.
            final ViewGroup first = (ViewGroup) page(pager, 0);
            // The picture is loaded from the server, so the test waits for its bitmap.
            await(() -> ((ImageView) first.getChildAt(0)).getDrawable() instanceof BitmapDrawable);
            assertEquals("© Ann", ((TextView) first.findViewById(R.id.text)).getText().toString());
            assertEquals("Old square", ((TextView) first.getChildAt(2)).getText().toString());
            final ViewGroup second = (ViewGroup) page(pager, 1);
            // Without one there is no R.id.text view and the name moves to child 1.
            assertNull(second.findViewById(R.id.text));
            assertEquals("Harbour", ((TextView) second.getChildAt(1)).getText().toString());

            // The submit page: a toast while offline, the submission screen once connected.
            pager.setCurrentItem(2);
            await(() -> page(pager, 2) != null);
            final ConnectivityManager connectivity = (ConnectivityManager) App.get().getSystemService(Context.CONNECTIVITY_SERVICE);
            // The current network is kept so it can be restored after the offline step.
            final NetworkInfo network = connectivity.getActiveNetworkInfo();
            // No active network makes the app treat the device as offline.
            shadowOf(connectivity).setActiveNetworkInfo(null);
            page(pager, 2).performClick();
            assertEquals(activity.getString(R.string.internet_required), ShadowToast.getTextOfLatestToast());
            shadowOf(connectivity).setActiveNetworkInfo(network);
            // Connected again, the same click starts the submission screen instead of a toast.
            page(pager, 2).performClick();
            final Intent submit = shadowOf(activity).getNextStartedActivity();

            // The picked picture goes to the server with its author.
            final SubmitPictureActivity submitter = Robolectric.buildActivity(SubmitPictureActivity.class, submit).setup().get();
            // On setup the submitter asks for a picture with ACTION_GET_CONTENT.
            final Intent pick = shadowOf(submitter).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
            // The picture is copied to the cache so it can be returned as a file Uri.
            final File picture = new File(submitter.getCacheDir(), "a.png");
            Files.copy(new File("stubs/content/demo/images/a.png").toPath(), picture.toPath());
            shadowOf(submitter).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
            ((EditText) submitter.findViewById(R.id.author)).setText("Ann");
            submitter.findViewById(R.id.send).performClick();
            // The activity finishing shows the send is done, so the toast and the server gallery
            // can be checked.
            await(submitter::isFinishing);
            assertEquals(submitter.getString(R.string.picture_sent), ShadowToast.getTextOfLatestToast());
            // The \A delimiter makes the Scanner read the whole answer as one token.
            final JSONObject gallery = new JSONObject(new Scanner(new URL(Start.server().url() + "demo/pictures?version=78").openStream(), "UTF-8").useDelimiter("\\A").next());
            // Index 2 is the new picture, after the two the gallery had.
            final JSONObject sent = gallery.getJSONArray("pictures").getJSONObject(2);
            assertEquals("Ann", sent.getString("author"));
            assertEquals("Photo gallery", sent.getString("name"));

            // More than 20 pictures hide the indicator; nothing to show closes the screen.
            final String[] many = new String[21];
            // 21 copies of one url go past the limit of 20, which hides the indicator.
            Arrays.fill(many, sent.getString("url"));
            assertEquals(View.GONE, Robolectric.buildActivity(PicturesActivity.class, new Intent().putExtra("URLS", many)).setup().get()
                    .findViewById(R.id.photo_pager_indicator).getVisibility());
            // With no URLS extra, there is nothing to show and the activity finishes during
            // create.
            assertTrue(Robolectric.buildActivity(PicturesActivity.class, new Intent()).create().get().isFinishing());
        } finally {
            Start.close(main);
        }
    }
}
