/*
 * Loads the sample "/planning" listing through Version.CURRENT, links its first page's items into
 * row views built directly on the App context, then shows the whole listing on a launched
 * MainActivity to check its grid. The items are taken by position, so the sample must keep its
 * order: a planned item, a lodging, a planned item that is missing, a sub-listing and a web page.
 */
package fr.talrira.ui.views.adapterviews;

import static fr.talrira.ui.Start.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import fr.talrira.core.App;
import fr.talrira.core.Events;
import fr.talrira.core.Requests;
import fr.talrira.core.Version;
import fr.talrira.core.json.builders.ListingBuilder;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Listing;
import fr.talrira.core.types.Plannings;
import fr.talrira.core.types.Web;
import fr.talrira.ui.R;
import fr.talrira.ui.Start;
import fr.talrira.ui.activities.MainActivity;
import fr.talrira.ui.views.ListingView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * J14: the rows of a listing's planned items, sub-listings and web pages, from the sample
 * planning listing, and its grid.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ListingRowsTest {

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void rowsShowPlannedItemsListingsAndWebPages() throws Exception {
        final ActivityController<MainActivity> controller = Start.launch();
        // A one-element array, because the anonymous callback can only capture final locals; it
        // stays null until success runs.
        final Listing.Detailed[] listing = new Listing.Detailed[1];
        Version.CURRENT.requestItem("demo", null, "/planning", new Requests.ItemEventCreator<Listing.Detailed>() {
            @Override
            public Events.Event success(int requestId, Listing.Detailed item) {
                listing[0] = item;
                return new Events.Event() {
                };
            }

            @Override
            public Events.Event failure(int requestId) {
                throw new AssertionError();
            }
        });
        await(() -> listing[0] != null);
        final List<? extends Item.Overview> items = ((ListingBuilder.Detailed) listing[0]).getPages().get(0).getContent();
        try {
            final App app = App.get();
            // One row view is linked to three items in turn, so each link must reset what the one
            // before set: the date hidden for the first item is shown for the lodging, and the
            // image and category shown before are hidden for the missing item.
            PlanningActivityAdapterView planned = new PlanningActivityAdapterView(app, false, false).inflate();
            planned.link((Plannings.PlanningActivity.Overview) items.get(0), 1, false, false);
            assertEquals("Cathedral", text(planned, R.id.title));
            assertTrue(text(planned, R.id.subtitle).startsWith("9:30"));
            assertTrue(text(planned, R.id.location).endsWith(" away"));
            assertEquals(View.VISIBLE, planned.findViewById(R.id.activity_category).getVisibility());
            assertEquals(View.GONE, planned.findViewById(R.id.activity_date).getVisibility());

            // In a map's pager: the lodging with its day, and the planned item that is missing.
            planned.link((Plannings.PlanningActivity.Overview) items.get(1), 0, true, false);
            assertEquals(app.getString(R.string.activity_lodging), text(planned, R.id.subtitle));
            assertEquals("August 5, 2017", text(planned, R.id.activity_date));
            assertEquals("Quay", text(planned, R.id.location));
            planned.link((Plannings.PlanningActivity.Overview) items.get(2), 2, false, false);
            assertEquals(app.getString(R.string.missing_name), text(planned, R.id.title));
            assertEquals(View.GONE, planned.findViewById(R.id.image).getVisibility());
            assertEquals(View.GONE, planned.findViewById(R.id.activity_category).getVisibility());

            final ListingAdapterView sub = new ListingAdapterView(app, true, false).inflate();
            sub.link((Listing.Overview) items.get(3), 3, false, false);
            assertEquals("Places", text(sub, R.id.title));
            assertEquals("(23)", text(sub, R.id.count));

            final WebAdapterView web = new WebAdapterView(app, false, false).inflate();
            web.link((Web.Overview) items.get(4), 4, false, false);
            assertEquals("Website", text(web, R.id.title));

            // In the screen's grid the cells are of one height: none runs under a cell of the next row.
            Events.MAIN.post(new Item.DetailedEvent(listing[0], null));
            await(() -> Start.current(controller.get()).getView() instanceof ListingView);
            final GridView grid = (GridView) Start.current(controller.get()).getView().findViewById(R.id.listing_grid);
            // A GridView holds children only for the cells it lays out, so this count is reached
            // only when every item fits on the 360 by 640 dp screen at once.
            await(() -> grid.getChildCount() == items.size());
            for (int i = 0; i < items.size(); i++) {
                // i - i % 2 is the first index of i's row when the grid has two columns. For i = 3
                // it is 2, so cell 3 must start at or below the bottoms of cells 0 and 1; for i =
                // 4 the check covers cells 0 to 3.
                for (int above = 0; above < i - i % 2; above++) {
                    assertTrue(i + " under " + above, grid.getChildAt(i).getTop() >= grid.getChildAt(above).getBottom());
                }
            }
        } finally {
            // The activity is closed even when an assertion fails.
            Start.close(controller);
        }
    }
}
