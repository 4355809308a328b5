package fr.talrira.ui.views.adapterviews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.TextView;

import fr.talrira.core.Selection;
import fr.talrira.core.json.builders.Builder;
import fr.talrira.core.types.Route;
import fr.talrira.ui.R;
import fr.talrira.ui.views.helpers.MapView;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * J14: the rows of a route's points, as listings show their "pois".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PointOfInterestItemAdapterViewTest {

    @Test
    public void rowsShowNameDistanceMediaKindsAndStagePin() throws Exception {
        // Files.readAllBytes on a relative path needs the tests to run from the folder that holds
        // stubs/.
        final String json = new String(Files.readAllBytes(new File("stubs/content/demo/route.json").toPath()), "UTF-8");
        final Route.Detailed route = Builder.Helper.buildDetailed("demo", "demo:/home", new JSONObject(json.replace("{server}", "http://127.0.0.1/")), null);
        Selection.MANAGER.setRoute(route);
        final Route.PointOfInterest[] pois = route.getTracks()[0].getPointsOfInterest();
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // The last stage: its finish pin (no picture), its sheet mark, its distance from the user.
        final PointOfInterestItemAdapterView row = new PointOfInterestItemAdapterView(activity, false, false).inflate();
        row.link(new Route.PointOfInterest.POIOverview("demo", null, pois[2], false), 0, false, false);
        assertEquals("River cafe", ((TextView) row.findViewById(R.id.title)).getText());
        assertEquals("111 m away", ((TextView) row.findViewById(R.id.location)).getText());
        final BitmapDrawable pin = (BitmapDrawable) ((android.widget.ImageView) row.findViewById(R.id.image)).getDrawable();
        // sameAs compares configuration, size and every pixel, so the row must draw exactly this
        // pin, built with these same arguments.
        assertTrue(MapView.Pin.STAGE_FINISH.createBitmap("demo", 0, "B", false, false).sameAs(pin.getBitmap()));
        assertEquals(View.VISIBLE, row.findViewById(R.id.poi_sheet).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.poi_audio).getVisibility());

        // A point with pictures shows its picture and a mark for each kind of media it holds.
        final PointOfInterestItemAdapterView cell = new PointOfInterestItemAdapterView(activity, true, false).inflate();
        cell.link(new Route.PointOfInterest.POIOverview("demo", null, pois[1], false), 1, false, false);
        assertEquals("Old bridge", ((TextView) cell.findViewById(R.id.title)).getText());
        // A point with pictures gets no pin, so the image is left without a drawable once linked.
        assertNull(((android.widget.ImageView) cell.findViewById(R.id.image)).getDrawable());
        // Each media mark is checked on its own: these six visible, while the text mark below is
        // gone.
        for (int id : new int[]{R.id.poi_picture, R.id.poi_audio, R.id.poi_video, R.id.poi_quiz, R.id.poi_sheet, R.id.poi_360}) {
            assertEquals(View.VISIBLE, cell.findViewById(id).getVisibility());
        }
        assertEquals(View.GONE, cell.findViewById(R.id.poi_text).getVisibility());
    }
}
