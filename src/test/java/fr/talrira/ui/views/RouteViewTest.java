/*
 * Opens the sample routes in MainActivity and checks their screens, comments, bookmark and
 * pictures. setUp and tearDown give each test a freshly launched activity and close it afterwards.
 * The helpers work together: open posts an overview event as the home's links do, and shown waits
 * for a new RouteView with the given id. texts collects the visible text depth-first, and dialog
 * waits until a child fragment with a tag is added and has its view. The test sends a comment to
 * the test server and toggles the bookmark, then reopens the route to see both kept, and finally
 * checks a second route, the all-comments dialog and the picture gallery.
 */
package fr.talrira.ui.views;

import static fr.talrira.ui.Start.await;
import static fr.talrira.ui.Start.current;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.talrira.core.Events;
import fr.talrira.core.json.builders.Builder;
import fr.talrira.core.types.Item;
import fr.talrira.ui.R;
import fr.talrira.ui.Start;
import fr.talrira.ui.activities.MainActivity;
import fr.talrira.ui.activities.PicturesActivity;
import fr.talrira.ui.fragments.AllCommentsFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * J16: the route screen of the sample routes in MainActivity: name, length, transportations,
 * points, comments, a new comment through the stubs/ server, all comments, bookmark, pictures.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteViewTest {

    /**
     * The controller is set in setUp, used by every helper and closed in tearDown.
     */
    private ActivityController<MainActivity> mController;

    @Before
    public void setUp() throws Exception {
        mController = Start.launch();
    }

    @After
    public void tearDown() {
        Start.close(mController);
    }

    private RouteView shown(final String fullId, final View old) throws Exception {
        // Comparing with the old view makes the wait skip a screen that already showed the same
        // id, so each open() returns a new screen; old is null when no route screen came before.
        await(() -> current(mController.get()).getView() instanceof RouteView && current(mController.get()).getView() != old
                && fullId.equals(current(mController.get()).getItem().getFullId()));
        return (RouteView) current(mController.get()).getView();
    }

    /**
     * As the home's links open a route: a new request of the route, shown in a new screen.
     */
    private RouteView open(String id) throws Exception {
        final View old = current(mController.get()).getView();
        // The overview JSON carries only a type and an id, so the route screen must request the
        // rest of the route itself.
        Events.MAIN.post(new Item.OverviewEvent(Builder.Helper.buildOverview("demo", null, new JSONObject("{\"type\": \"route\", \"id\": \"" + id + "\"}")), null, null, null));
        return shown("demo:" + id, old);
    }

    /**
     * Pre-order traversal keeps the texts in layout order, which the point list's order check
     * relies on. isShown() drops views that are hidden themselves or sit inside a hidden parent.
     */
    private static List<String> texts(View view, List<String> texts) {
        if (view instanceof TextView && view.isShown()) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), texts);
        }
        return texts;
    }

    private Fragment dialog(String tag) throws Exception {
        // Fragment transactions are committed asynchronously, so the test first waits for the
        // tagged fragment to be added and then for its view.
        await(() -> current(mController.get()).getChildFragmentManager().findFragmentByTag(tag) != null);
        final Fragment dialog = current(mController.get()).getChildFragmentManager().findFragmentByTag(tag);
        await(() -> dialog.getView() != null);
        return dialog;
    }

    @Test
    public void showsRoutesSendsCommentsAndKeepsBookmarks() throws Exception {
        // From the side menu of the start: the lat,lng route, its start, three points and finish.
        final LinearLayout menu = (LinearLayout) mController.get().findViewById(R.id.side_menu);
        // More than four children means entry 4 exists before it is clicked.
        await(() -> menu.getChildCount() > 4);
        menu.getChildAt(4).performClick();
        RouteView view = shown("demo:/route", null);
        List<String> texts = texts(view, new ArrayList<>());
        // "(1)" is the comment count before a new comment is sent.
        for (String text : new String[]{"Old town walk", "1.2 km", "1 h", "Easy", "(1)", "Short and sweet.", "The old town in an hour."}) {
            assertTrue(text + " in " + texts, texts.contains(text));
        }
        // The list must match exactly and in this order, start and finish included.
        assertEquals(Arrays.asList("Start", "Cathedral square", "Old bridge", "River cafe", "Finish"),
                texts(view.findViewById(R.id.route_list_pois), new ArrayList<>()));
        // With a single comment, the link to all comments is hidden.
        assertEquals(View.GONE, view.findViewById(R.id.route_comments_all).getVisibility());
        // A point's row opens its dialog; the map button the route's map.
        ((ViewGroup) view.findViewById(R.id.route_list_pois)).getChildAt(2).performClick();
        ((DialogFragment) dialog("POI_DIALOG")).dismiss();
        view.findViewById(R.id.route_map_button).performClick();
        ((DialogFragment) dialog("ROUTE_MAP_DIALOG")).dismiss();

        // Bookmark, then a comment with three stars; both are there after a reload.
        view.findViewById(R.id.bookmark).performClick();
        assertTrue(view.findViewById(R.id.bookmark).isSelected());
        // The third star opens the comment dialog with a rating of 3, which the reloaded route
        // shows below.
        view.findViewById(R.id.new_comment_rating_3).performClick();
        final DialogFragment comment = (DialogFragment) dialog("NEW_COMMENT_DIALOG");
        ((TextView) comment.getView().findViewById(R.id.new_comment_author)).setText("Zoe");
        ((TextView) comment.getView().findViewById(R.id.new_comment_text)).setText("Nice bridge.");
        comment.getView().findViewById(R.id.new_comment_send).performClick();
        // The dialog is removed only after the send completes, so the thank-you toast is checked
        // only after that.
        await(() -> !comment.isAdded());
        assertEquals("Thank you, your comment was sent", ShadowToast.getTextOfLatestToast());
        // Reopening requests the route again, so the comment and the bookmark must come from what
        // was stored and sent.
        view = open("/route");
        // The new comment comes first and is counted.
        assertTrue(texts(view, new ArrayList<>()).containsAll(Arrays.asList("Zoe", "Nice bridge.", "(2)")));
        // Comment 0 is the newest, which carries the three stars chosen above.
        assertEquals(3, current(mController.get()).getItem().getComments()[0].rating);
        assertTrue(view.findViewById(R.id.bookmark).isSelected());
        view.findViewById(R.id.bookmark).performClick();
        // Removing the bookmark must also persist across a reopen.
        assertTrue(!open("/route").findViewById(R.id.bookmark).isSelected());

        // The encoded polyline route: two transportations, two of its three comments, all of them in the dialog.
        view = open("/route2");
        texts = texts(view, new ArrayList<>());
        for (String text : new String[]{"River loop", "2.4 km", "50 min", "15 min", "Medium", "Mia", "Tom", "See all comments (3)"}) {
            assertTrue(text + " in " + texts, texts.contains(text));
        }
        // Only two of the three comments are shown inline, so "Eva" appears only in the dialog.
        assertTrue(!texts.contains("Eva"));
        // With two transportations, the third transportation image is hidden.
        assertEquals(View.GONE, view.findViewById(R.id.transportation_img3).getVisibility());
        assertEquals(5, ((ViewGroup) view.findViewById(R.id.route_list_pois)).getChildCount());
        view.findViewById(R.id.route_comments_all).performClick();
        final AllCommentsFragment all = (AllCommentsFragment) dialog("ALL_COMMENTS_DIALOG");
        assertTrue(texts(all.getView(), new ArrayList<>()).containsAll(Arrays.asList("Mia", "Tom", "Eva", "Too windy on the island.")));
        all.dismiss();

        // Pictures: the pager opens the gallery.
        view.findViewById(R.id.photo_pager).performClick();
        final Intent intent = shadowOf(mController.get()).getNextStartedActivity();
        assertEquals(PicturesActivity.class.getName(), intent.getComponent().getClassName());
        // The gallery receives the picture URLs in this order, b then a, each prefixed with the
        // test server's URL.
        assertEquals(Arrays.asList(Start.server().url() + "demo/images/b.png", Start.server().url() + "demo/images/a.png"), Arrays.asList(intent.getStringArrayExtra("URLS")));
        // The names are passed in a parallel array, so NAMES[0] goes with the first URL.
        assertEquals("Ann", intent.getStringArrayExtra("NAMES")[0]);
    }
}
