/*
 * Shows detailed items on a launched MainActivity by posting them on Events.MAIN, then checks what
 * each screen displays and which activities or pages its clicks start. setUp and tearDown give
 * every test its own activity in mController. show builds an item from JSON under the source
 * "demo" and waits until the current screen holds that very item and has a view. texts and loaded
 * read that view back for the assertions.
 */
package fr.talrira.ui.views;

import static fr.talrira.ui.Start.await;
import static fr.talrira.ui.Start.current;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.talrira.core.Events;
import fr.talrira.core.json.builders.Builder;
import fr.talrira.core.types.Item;
import fr.talrira.ui.R;
import fr.talrira.ui.Start;
import fr.talrira.ui.activities.MainActivity;
import fr.talrira.ui.activities.PicturesActivity;
import fr.talrira.ui.activities.SubmitPictureActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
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
 * J12: the sheet, web page, panorama and video screens as MainActivity shows them; J6: the
 * sheet's share action through the Facebook sign-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SheetViewTest {

    private static final String SHEET = "{\"id\": \"1\", \"type\": \"sheet\", \"name\": \"Cathedral\", \"description\": \"Gothic <b>stone</b>\","
            + " \"address\": \"1 Square\", \"phone\": \"+33 1\", \"email\": \"a@b.c\", \"website\": \"http://127.0.0.1/site\","
            + " \"pictures\": [{\"url\": \"http://127.0.0.1/a.png\", \"author\": \"Ann\", \"copyright\": \"CC0\"}, {\"url\": \"http://127.0.0.1/b.png\"}]}";

    private ActivityController<MainActivity> mController;

    @Before
    public void setUp() throws Exception {
        mController = Start.launch();
    }

    @After
    public void tearDown() {
        Start.close(mController);
    }

    /**
     * The wait compares the current item by identity, so a screen still showing an earlier item
     * built from the same JSON does not satisfy it.
     */
    private View show(String json) throws Exception {
        final Item.Detailed item = Builder.Helper.buildDetailed("demo", null, new JSONObject(json), null);
        Events.MAIN.post(new Item.DetailedEvent(item, null));
        await(() -> current(mController.get()).getItem() == item && current(mController.get()).getView() != null);
        return current(mController.get()).getView();
    }

    /**
     * Walks the view tree depth first, appending the text of every TextView, nested ones included,
     * to texts and returning that same list.
     */
    private static List<String> texts(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), texts);
        }
        return texts;
    }

    /**
     * Expects the screen's view to be a ViewGroup whose first child is an android.webkit.WebView,
     * and returns the last URL that web view loaded; the package is written out because WebView
     * alone names this package's screen class.
     */
    private String loaded(View view) {
        return shadowOf((android.webkit.WebView) ((ViewGroup) view).getChildAt(0)).getLastLoadedUrl();
    }

    @Test
    public void showsSheetWebPanoramaAndVideoScreens() throws Exception {
        final View sheet = show(SHEET);
        assertTrue(sheet instanceof SheetView);
        final List<String> texts = texts(sheet, new ArrayList<>());
        for (String text : new String[]{"Cathedral", "Gothic stone", "1 Square", "+33 1", "a@b.c", "http://127.0.0.1/site"}) {
            assertTrue(text + " in " + texts, texts.contains(text));
        }

        final ViewPager pager = (ViewPager) sheet.findViewById(R.id.photo_pager);
        // Two pictures give three pages: the extra last page, index 2, is the one whose click
        // starts SubmitPictureActivity below.
        assertEquals(3, pager.getAdapter().getCount());
        pager.performClick();
        // getNextStartedActivity consumes the intent, so the call after the second click sees only
        // the intent that click started.
        Intent intent = shadowOf(mController.get()).getNextStartedActivity();
        assertEquals(PicturesActivity.class.getName(), intent.getComponent().getClassName());
        assertArrayEquals(new String[]{"http://127.0.0.1/a.png", "http://127.0.0.1/b.png"}, intent.getStringArrayExtra("URLS"));
        assertArrayEquals(new String[]{"CC0", null}, intent.getStringArrayExtra("COPYRIGHTS"));
        pager.setCurrentItem(2);
        pager.performClick();
        intent = shadowOf(mController.get()).getNextStartedActivity();
        assertEquals(SubmitPictureActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("demo:/allsheets/detail/1", intent.getStringExtra("FULLID"));

        // The website line opens the page that Version.createWeb builds.
        final ViewGroup lines = (ViewGroup) pager.getParent();
        // The website line is found by position, second from the end among the pager's siblings,
        // so reordering the sheet's lines changes which one is clicked.
        lines.getChildAt(lines.getChildCount() - 2).performClick();
        await(() -> current(mController.get()).getView() instanceof WebView);
        assertEquals("http://127.0.0.1/site", loaded(current(mController.get()).getView()));

        // A panorama's screen also has a web view as its first child, loading the item's url.
        assertEquals("http://127.0.0.1/p.html", loaded(show("{\"id\": \"/p\", \"type\": \"panorama\", \"name\": \"Sky\", \"url\": \"http://127.0.0.1/p.html\"}")));
        final View video = show("{\"id\": \"/v\", \"type\": \"video\", \"name\": \"Film\", \"url\": \"http://127.0.0.1/v.mp4\"}");
        assertEquals("http://127.0.0.1/v.mp4", shadowOf((android.widget.VideoView) ((ViewGroup) video).getChildAt(0)).getVideoURIString());
    }

    @Test
    public void shareSignsInThenPostsTheSheet() throws Exception {
        final View share = show(SHEET).findViewById(R.id.share);
        share.performClick();
        // peekNextStartedActivity leaves the intent in place for the getNextStartedActivity call
        // that reads the login URL.
        await(() -> shadowOf(mController.get()).peekNextStartedActivity() != null);
        final String login = shadowOf(mController.get()).getNextStartedActivity().getDataString();
        assertTrue(login, login.startsWith(Start.server().url() + "facebook/login.php?uuid="));
        // Fetching the login page over HTTP plays the part of the browser the first click opened;
        // only after that must the second click end with the share_posted toast.
        final HttpURLConnection page = (HttpURLConnection) new URL(login).openConnection();
        assertEquals(200, page.getResponseCode());
        page.disconnect();
        share.performClick();
        await(() -> mController.get().getString(R.string.share_posted).equals(ShadowToast.getTextOfLatestToast()));
    }
}
