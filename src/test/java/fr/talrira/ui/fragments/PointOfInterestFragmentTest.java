/*
 * Tests PointOfInterestFragment hosted in MainActivity, fed with the sample route read from the
 * stubs file with the test server's URL put in place of its placeholder. setUp parses the route,
 * takes the second point of its first track, and registers each of that point's audio URLs with
 * ShadowMediaPlayer, keeping them in item order in mAudios. The tests open the dialog through
 * saveToBundle and show, then inspect only the page on screen through find and collect.
 * Audio.INSTANCE is shared and outlives any dialog, so the tests check how dismissal, recreation
 * and background trips start and stop it. tearDown closes the controller that setUp launched.
 */
package fr.talrira.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.talrira.core.App;
import fr.talrira.core.Events;
import fr.talrira.core.json.builders.Builder;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Panorama;
import fr.talrira.core.types.Route;
import fr.talrira.core.types.Sheet;
import fr.talrira.core.types.Video;
import fr.talrira.ui.R;
import fr.talrira.ui.Start;
import fr.talrira.ui.activities.MainActivity;
import fr.talrira.ui.activities.PicturesActivity;
import fr.talrira.ui.io.Audio;
import fr.talrira.ui.widgets.LinkedSheetView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * J18: the POI dialog on the sample route's "Old bridge", hosted by MainActivity against the
 * stubs/ server: media rows, audio and its autoplay chain, quiz, linked sheet, route, recreation.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class PointOfInterestFragmentTest {

    private ActivityController<MainActivity> mController;
    private String mJson;
    private Route.Detailed mRoute;
    private Route.PointOfInterest mBridge;
    /**
     * The bridge's audio URLs in item order; the autoplay chain must play them in exactly this
     * order.
     */
    private final List<String> mAudios = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        mController = Start.launch();
        // The stub route holds a {server} placeholder, and replacing it makes the media URLs
        // resolve against Start.server().
        mJson = new String(Files.readAllBytes(new File("stubs/content/demo/route.json").toPath()), "UTF-8").replace("{server}", Start.server().url());
        mRoute = Builder.Helper.buildDetailed("demo", "demo:/home", new JSONObject(mJson), null);
        // Index 1 of the first track's points is the bridge, shown as point number 2 in the later
        // assertions.
        mBridge = mRoute.getTracks()[0].getPointsOfInterest()[1];
        for (Item item : mBridge.getItems()) {
            if (item instanceof fr.talrira.core.types.Audio) {
                final String url = ((fr.talrira.core.types.Audio) item).getUrl();
                // MediaInfo(1000, 0) gives each track a one-second duration with no preparation
                // delay, which keeps the autoplay chain short and makes the time read "/ 0:01".
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(App.get(), Uri.parse(url)), new ShadowMediaPlayer.MediaInfo(1000, 0));
                mAudios.add(url);
            }
        }
    }

    @After
    public void tearDown() {
        Start.close(mController);
    }

    /**
     * Runs the main looper and the media clock 100 ms a step until done, for 10 s at most.
     */
    private static void await(Callable<Boolean> done) throws Exception {
        // Each round advances the main looper's clock by 100 ms and sleeps 10 ms of real time for
        // work on other threads. The 10 s limit is wall-clock time, so a condition that never
        // holds fails with "Timed out" instead of hanging.
        for (long end = System.currentTimeMillis() + 10000; !done.call(); Thread.sleep(10)) {
            assertTrue("Timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private PointOfInterestFragment show(Bundle args) {
        final PointOfInterestFragment fragment = new PointOfInterestFragment();
        fragment.setArguments(args);
        fragment.show(mController.get().getSupportFragmentManager(), PointOfInterestFragment.TAG);
        // show only commits the transaction, so the main looper is idled here to make the dialog's
        // views exist before callers query them.
        shadowOf(Looper.getMainLooper()).idle();
        return fragment;
    }

    private PointOfInterestFragment showBridge(boolean autoplay) {
        final Bundle args = new Bundle();
        // Passing true for autoplay asks the dialog to start the point's audio by itself.
        PointOfInterestFragment.saveToBundle(args, mRoute, mBridge.getId(), autoplay);
        return show(args);
    }

    /**
     * The views with that id, or of that class, in the page of the current point.
     */
    private static List<View> find(PointOfInterestFragment fragment, int id, Class<?> type) {
        final ViewPager pager = (ViewPager) fragment.getView().findViewById(R.id.poi_pager);
        final List<View> found = new ArrayList<>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            final View page = pager.getChildAt(i);
            // The pager also keeps the neighbouring pages as children; only the page whose left
            // edge equals the scroll offset is the one on screen.
            if (page.getLeft() == pager.getScrollX()) {
                collect(page, id, type, found);
            }
        }
        return found;
    }

    private static void collect(View view, int id, Class<?> type, List<View> found) {
        // Passing id 0 turns off the id match, so callers can look for views by class alone. A
        // view matches if either test holds, and the search runs depth-first, which is the order
        // that the index-based assertions rely on.
        if (view.getId() == id && id != 0 || type != null && type.isInstance(view)) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, type, found);
            }
        }
    }

    private static String text(PointOfInterestFragment fragment, int id) {
        // Takes the first match, and throws IndexOutOfBoundsException if the current page has no
        // view with that id.
        return ((TextView) find(fragment, id, null).get(0)).getText().toString();
    }

    @Test
    public void audioRowsPlayStopAndAutoplayToTheEnd() throws Exception {
        final List<String> played = new CopyOnWriteArrayList<>();
        // Registered on Events.MAIN, this object records the URL of each AudioPlayDurationEvent,
        // so the list names every track that started, in order.
        final Object player = new Object() {
            void onEvent(Audio.AudioPlayDurationEvent event) {
                played.add(event.url);
            }
        };
        Events.MAIN.register(player);
        // Autoplay: the first track, then the next one, then the dialog closes. On a route two
        // points longer, paging two points away and back meanwhile builds the page again.
        final JSONObject longer = new JSONObject(mJson);
        // Two extra points make the route two points longer, so a page 3 exists two pages away
        // from the bridge on page 1.
        longer.getJSONArray("pois").put(new JSONObject("{'type':'multi','name':'Quay','geolocation':{'latitude':48.855,'longitude':2.352}}"))
                .put(new JSONObject("{'type':'multi','name':'Park','geolocation':{'latitude':48.856,'longitude':2.353}}"));
        final Bundle args = new Bundle();
        PointOfInterestFragment.saveToBundle(args, (Route.Detailed) Builder.Helper.buildDetailed("demo", "demo:/home", longer, null), mBridge.getId(), true);
        final PointOfInterestFragment auto = show(args);
        List<View> buttons = find(auto, R.id.poi_audio_button, null);
        assertEquals(2, buttons.size());
        // The first row is already selected right after show, because autoplay started its track.
        assertTrue(buttons.get(0).isSelected());
        await(() -> Audio.INSTANCE.isPlayingUrl(mAudios.get(0)));
        final ViewPager pages = (ViewPager) auto.getView().findViewById(R.id.poi_pager);
        // A ViewPager keeps one page on each side by default, so jumping two pages away drops the
        // bridge's page and coming back builds it again. The rebuilt rows must still show the
        // track that is playing.
        pages.setCurrentItem(3, false);
        shadowOf(Looper.getMainLooper()).idle();
        pages.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        // The rows are looked up again because the rebuilt page holds new views.
        buttons = find(auto, R.id.poi_audio_button, null);
        await(() -> Audio.INSTANCE.isPlayingUrl(mAudios.get(1)));
        assertTrue(buttons.get(1).isSelected());
        // When the second track ends the chain has nothing left to play, and it closes the dialog.
        await(() -> !auto.isAdded());
        Events.MAIN.unregister(player);
        // Both URLs must appear exactly once and in order; a restart or a skip would give a
        // different list.
        assertEquals(mAudios, played);

        // A dismiss ends the chain: the next track does not start.
        final PointOfInterestFragment stopped = showBridge(true);
        await(() -> Audio.INSTANCE.isPlayingUrl(mAudios.get(0)));
        // Dismissing during the first track stops it.
        stopped.dismiss();
        await(() -> !Audio.INSTANCE.isPlayingUrl(mAudios.get(0)));
        shadowOf(Looper.getMainLooper()).idle();
        // stopPlaying returning false shows that nothing else started playing, so the second track
        // never began.
        assertFalse(Audio.INSTANCE.stopPlaying());

        // By hand: play, stop, play the second (now ten minutes long); closing the dialog stops it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(App.get(), Uri.parse(mAudios.get(1))), new ShadowMediaPlayer.MediaInfo(600000, 0));
        final PointOfInterestFragment fragment = showBridge(false);
        final List<View> rows = find(fragment, R.id.poi_audio_button, null);
        rows.get(0).performClick();
        await(() -> Audio.INSTANCE.isPlayingUrl(mAudios.get(0)));
        assertTrue(rows.get(0).isSelected());
        await(() -> text(fragment, R.id.poi_audio_time).endsWith("/ 0:01"));
        // A second click on the playing row clears its selection at once; the player itself stops
        // afterwards, which is why the next line waits.
        rows.get(0).performClick();
        assertFalse(rows.get(0).isSelected());
        await(() -> !Audio.INSTANCE.isPlayingUrl(mAudios.get(0)));
        rows.get(1).performClick();
        await(() -> Audio.INSTANCE.isPlayingUrl(mAudios.get(1)));
        // It plays on across a recreation; the restored dialog's dismiss stops it, also after the
        // app went to the background and came back (its state saved, no recreation).
        mController.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Audio.INSTANCE.isPlayingUrl(mAudios.get(1)));
        // This call chain mimics a trip to the background and back, with state saved but no
        // recreation; the dialog found afterwards must still be able to stop the playback.
        mController.pause().saveInstanceState(new Bundle()).stop().start().resume();
        final PointOfInterestFragment restored = (PointOfInterestFragment) mController.get().getSupportFragmentManager().findFragmentByTag(PointOfInterestFragment.TAG);
        restored.dismiss();
        await(() -> !Audio.INSTANCE.isPlayingUrl(mAudios.get(1)));
        // The dismissed dialog is either still being removed or already gone.
        assertTrue(restored.isRemoving() || !restored.isAdded());
    }

    @Test
    public void rowsOpenTheirMediaQuizAndLinkedSheet() throws Exception {
        final PointOfInterestFragment fragment = showBridge(false);
        final MainActivity activity = mController.get();
        // The bridge is shown as point 2, and goto_route stays hidden because the dialog was given
        // the whole route rather than a lone point.
        assertEquals("2", text(fragment, R.id.poi_number));
        assertEquals("Old bridge", text(fragment, R.id.poi_name));
        assertEquals(View.GONE, find(fragment, R.id.goto_route, null).get(0).getVisibility());
        // The point has one picture, and the first quiz question is worth 10 points.
        assertEquals("(1)", text(fragment, R.id.poi_picture_count));
        assertEquals("Easy (10 points)", text(fragment, R.id.poi_quiz_first_points));
        assertEquals("All around the bridge", text(fragment, R.id.poi_panorama_name));

        find(fragment, R.id.poi_pictures, null).get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final Intent pictures = shadowOf(activity).getNextStartedActivity();
        assertEquals(PicturesActivity.class.getName(), pictures.getComponent().getClassName());
        // The pictures row starts PicturesActivity, and the first URL it passes is resolved
        // against the test server.
        assertEquals(Start.server().url() + "demo/images/b.png", pictures.getStringArrayExtra("URLS")[0]);

        ((View) find(fragment, R.id.video_thumbnail, null).get(0).getParent()).performClick();
        // Start.current reports the item the activity shows. The video and then the panorama open
        // there, and the POI dialog stays added.
        await(() -> Start.current(activity).getItem() instanceof Video);
        find(fragment, R.id.poi_panorama_name, null).get(0).performClick();
        await(() -> Start.current(activity).getItem() instanceof Panorama);
        assertTrue(fragment.isAdded());

        // The quiz: its one question, answered right, against the route's totals.
        ((View) find(fragment, R.id.poi_quiz_count, null).get(0).getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The quiz opens as a child of the POI dialog under the tag QUIZ_DIALOG, so it is looked
        // up in the child fragment manager.
        final QuizFragment quiz = (QuizFragment) fragment.getChildFragmentManager().findFragmentByTag("QUIZ_DIALOG");
        final List<View> answers = new ArrayList<>();
        // collect with id 0 gathers every Button in depth-first order, and the second one is the
        // answer "Five".
        collect(quiz.getView(), 0, android.widget.Button.class, answers);
        assertEquals("Five", ((TextView) answers.get(1)).getText());
        answers.get(1).performClick();
        final List<View> texts = new ArrayList<>();
        collect(quiz.getView(), 0, TextView.class, texts);
        // After the answer, the first three TextViews hold the verdict, the count of right
        // answers, and the points out of the route's total of 10.
        assertEquals("Right!", ((TextView) texts.get(0)).getText());
        assertEquals("1 of 1 questions answered right", ((TextView) texts.get(1)).getText());
        assertEquals("10 of 10 points", ((TextView) texts.get(2)).getText());

        // The linked sheet, first under the header, opens its sheet and closes the dialog.
        final View linked = find(fragment, 0, LinkedSheetView.class).get(0);
        // Index 1 in its parent: the header sits at 0, and the linked sheet comes right after it.
        assertEquals(1, ((ViewGroup) linked.getParent()).indexOfChild(linked));
        linked.performClick();
        await(() -> Start.current(activity).getItem() instanceof Sheet && !fragment.isAdded());
        assertEquals("demo:/allsheets/detail/1", Start.current(activity).getItem().getFullId());
    }

    @Test
    public void pageSurvivesRecreationAndPointOpensItsRoute() throws Exception {
        // The page and the open quiz dialog come back.
        final PointOfInterestFragment fragment = showBridge(false);
        ((View) find(fragment, R.id.poi_quiz_count, null).get(0).getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((ViewPager) fragment.getView().findViewById(R.id.poi_pager)).setCurrentItem(2, false);
        mController.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        final PointOfInterestFragment restored = (PointOfInterestFragment) mController.get().getSupportFragmentManager().findFragmentByTag(PointOfInterestFragment.TAG);
        // Page 2 is River cafe, which is labelled "B" rather than with a number.
        assertEquals("River cafe", text(restored, R.id.poi_name));
        assertEquals("B", text(restored, R.id.poi_number));
        final QuizFragment quiz = (QuizFragment) restored.getChildFragmentManager().findFragmentByTag("QUIZ_DIALOG");
        final List<View> texts = new ArrayList<>();
        collect(quiz.getView(), 0, TextView.class, texts);
        assertEquals("Question 1 of 1 · Easy (10 points)", ((TextView) texts.get(1)).getText());
        texts.get(3).performClick();
        // Tapping the fourth TextView leaves the score at 0 of 10, so that choice was not the
        // right answer.
        assertEquals("0 of 10 points", ((TextView) texts.get(2)).getText());
        quiz.dismiss();
        restored.dismiss();

        // A point alone (as a listing's marker opens it) links to its route.
        final Bundle args = new Bundle();
        // A POIOverview holding the bridge alone, under demo:/listing, rather than the whole
        // route, is what makes goto_route visible.
        PointOfInterestFragment.saveToBundle(args, new Route.PointOfInterest.POIOverview("demo", "demo:/listing", mBridge, false), mBridge.getId(), false);
        final PointOfInterestFragment alone = show(args);
        final View link = find(alone, R.id.goto_route, null).get(0);
        assertEquals(View.VISIBLE, link.getVisibility());
        link.performClick();
        // The link opens the route demo:/route and closes the dialog.
        await(() -> Start.current(mController.get()).getItem() instanceof Route && !alone.isAdded());
        assertEquals("demo:/route", Start.current(mController.get()).getItem().getFullId());
    }
}
