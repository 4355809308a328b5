/*
 * Builds items from JSON through Builder.Helper under Robolectric. It checks the class chosen for
 * each "type", the full ids derived from relative ones, URL re-encoding and the parsed values of
 * each item kind. It also checks round trips through Bundle, the failure on unknown detailed
 * types, and the shared state that bus route selectors and side menus publish. All items use the
 * source "demo" and the parent id "demo:/home".
 */
package fr.talrira.core.json.builders;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import fr.talrira.core.App;
import fr.talrira.core.Bundleable;
import fr.talrira.core.Selection;
import fr.talrira.core.Version;
import fr.talrira.core.json.builders.busrouteselector.BusRouteSelector;
import fr.talrira.core.json.builders.listing2.Listing2;
import fr.talrira.core.types.Account;
import fr.talrira.core.types.Audio;
import fr.talrira.core.types.Coupon;
import fr.talrira.core.types.Home;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Listing;
import fr.talrira.core.types.Message;
import fr.talrira.core.types.Panorama;
import fr.talrira.core.types.Pdf;
import fr.talrira.core.types.Picture;
import fr.talrira.core.types.Pictures;
import fr.talrira.core.types.Plannings;
import fr.talrira.core.types.Postcard;
import fr.talrira.core.types.Quiz;
import fr.talrira.core.types.Route;
import fr.talrira.core.types.Settings;
import fr.talrira.core.types.Sheet;
import fr.talrira.core.types.SideMenu;
import fr.talrira.core.types.Video;
import fr.talrira.core.types.Web;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BuildersTest {

    /**
     * org.json accepts single-quoted strings, which lets the JSON below be written without
     * escaping.
     */
    static JSONObject j(String json) throws Exception {
        return new JSONObject(json);
    }

    /**
     * Builds an overview as if listed under demo:/home of the source "demo".
     */
    static <T extends Item.Overview> T overview(String json) throws Exception {
        return Builder.Helper.buildOverview("demo", "demo:/home", j(json));
    }

    /**
     * Same for a detailed item; the last builder argument is left null.
     */
    static <T extends Item.Detailed> T detailed(String json) throws Exception {
        return Builder.Helper.buildDetailed("demo", "demo:/home", j(json), null);
    }

    @Test
    public void overviewsOfEveryNamedTypeAndTheGenericOne() throws Exception {
        // Several JSON types share one overview class: list, list_highlighted, list2 and search
        // all give Listing.Overview, and web and webcam give Web.Overview.
        Object[][] cases = {{"home", Home.Overview.class}, {"list", Listing.Overview.class}, {"list_highlighted", Listing.Overview.class},
                {"list2", Listing.Overview.class}, {"search", Listing.Overview.class}, {"web", Web.Overview.class}, {"webcam", Web.Overview.class},
                {"sheet", Sheet.Overview.class}, {"linked_sheet", Sheet.Overview.class}, {"sheet_with_coupon", Coupon.Overview.class},
                {"route", Route.Overview.class}, {"picture", Picture.Overview.class}, {"pdf", Pdf.Overview.class}, {"postcard", Postcard.Overview.class},
                {"alerts", Account.AlertsOverview.class}, {"people", Account.PeopleOverview.class}, {"settings", Settings.Overview.class},
                {"busrouteselector", BusRouteSelector.Overview.class}};
        for (Object[] c : cases) {
            Item.Overview item = overview("{'type':'" + c[0] + "','id':'7','name':'N','count':3,'url':'http://a.b/x y'}");
            assertTrue((String) c[0], ((Class<?>) c[1]).isInstance(item));
            // A bare id such as '7' becomes a sheet id of the source, "demo:/allsheets/detail/7",
            // whatever the type.
            assertEquals("demo:/allsheets/detail/7", item.getFullId());
        }
        // With id '/b' the bus route selector overview is also an Item.Hidden.
        assertTrue(overview("{'type':'busrouteselector','id':'/b'}") instanceof Item.Hidden);
        // Overview URLs are re-encoded: the space becomes %20.
        assertEquals("http://a.b/x%20y", ((Pdf.Overview) overview("{'type':'pdf','id':'/d','url':'http://a.b/x y'}")).getUrl());
        assertEquals(3, ((Listing.Overview) overview("{'type':'list','id':'/l','count':3}")).getCount());
        assertEquals("-20%", ((Coupon.Overview) overview("{'type':'sheet_with_coupon','id':'/c','coupon_name':'-20%'}")).getOffer());
        // A missing coupon_name gives an empty offer, not null.
        assertEquals("", ((Coupon.Overview) overview("{'type':'sheet_with_coupon','id':'/c'}")).getOffer());

        // One sheet carrying every optional overview field. The lower-case category maps to the
        // enum and the non-ASCII image path is percent-encoded as UTF-8. The rating comes from
        // comment_summary.average and its count from count, and 'YES' reads as available offline.
        Sheet.Overview sheet = overview("{'type':'sheet','id':'/s/1','name':'Louvre','category':'monument','img':{'url':'http://a.b/é.png'},"
                + "'geolocation':{'latitude':48.5,'longitude':2.25},'comment_summary':{'count':4,'average':3},'available_offline':'YES'}");
        // An id starting with '/' is prefixed with the source and a colon.
        assertEquals("demo:/s/1", sheet.getFullId());
        assertEquals("Louvre", sheet.getName());
        assertEquals(Sheet.Category.MONUMENT, sheet.getCategory());
        assertEquals("http://a.b/%C3%A9.png", sheet.getImageUrl());
        assertEquals(48.5f, sheet.getLatitude(), 0);
        assertEquals(3, sheet.getRating());
        assertEquals(4, sheet.getRatingCount());
        assertTrue(sheet.isAvailableOffline());
        assertFalse(sheet.canDisplayAsMenu());

        // An unknown type and a missing type both fall back to exactly GenericBuilder.Overview.
        // They keep an id that already names its source, and report a NaN latitude without
        // geolocation.
        for (String json : new String[]{"{'type':'unknown','id':'x:/u'}", "{'id':'x:/u'}"}) {
            Item.Overview item = overview(json);
            assertSame(GenericBuilder.Overview.class, item.getClass());
            assertEquals("x:/u", item.getFullId());
            assertTrue(Float.isNaN(item.getLatitude()));
        }
    }

    @Test
    public void detailedItemsOfEveryNamedTypeWithTheirValues() throws Exception {
        // Detailed builders differ from the overview mapping: aroundme, list and closable_list
        // share ListingBuilder, and sheet_with_coupon uses the plain SheetBuilder.
        Object[][] cases = {{"sidebar", SideMenuBuilder.Detailed.class}, {"home", HomeBuilder.Detailed.class},
                {"aroundme", ListingBuilder.Detailed.class}, {"list", ListingBuilder.Detailed.class}, {"closable_list", ListingBuilder.Detailed.class},
                {"search", SearchBuilder.Detailed.class}, {"list2", fr.talrira.core.json.builders.listing2.Builder.Detailed.class},
                {"web", WebBuilder.Detailed.class}, {"sheet", SheetBuilder.Detailed.class}, {"sheet_with_coupon", SheetBuilder.Detailed.class},
                {"route", RouteBuilder.Detailed.class}, {"pictures", PicturesBuilder.Detailed.class}, {"message", MessageBuilder.Detailed.class},
                {"audio", AudioBuilder.Detailed.class}, {"video", VideoBuilder.Detailed.class}, {"quiz", QuizBuilder.Detailed.class},
                {"panorama", PanoramaBuilder.Detailed.class}, {"settings", SettingsBuilder.Detailed.class}};
        for (Object[] c : cases) {
            assertSame((String) c[0], c[1], detailed("{'type':'" + c[0] + "','id':'/i','url':'u'}").getClass());
        }
        // A 'search' key turns a plain list into a SearchBuilder item, and the search type's
        // default display is SEARCH.
        assertSame(SearchBuilder.Detailed.class, detailed("{'type':'list','id':'/i','search':'q'}").getClass());
        assertEquals(Listing.Detailed.Display.SEARCH, ((Listing.Detailed) detailed("{'type':'search','id':'/i'}")).getDefaultDisplay());
        assertTrue(detailed("{'type':'list2','id':'/i'}") instanceof Listing2.Detailed);

        // The non-object entry 7 in content is skipped, leaving one child, whose parent id is the
        // home's own full id.
        Home.Detailed home = detailed("{'type':'home','id':'/home','content':[{'type':'sheet','id':'1','img':{'url':'http://a/1.png'}},7],"
                + "'blocks':[{'url':'http://a/b','height':90}],'postcard_frames_url':'http://a/f'}");
        assertEquals("http://a/1.png", home.getContent().get(0).getImageUrl());
        assertEquals("demo:/home", home.getContent().get(0).getParentId());
        assertEquals(1, home.getContent().size());
        assertEquals(90, home.getBlocks().get(0).getHeight());
        // hasPostcard follows the presence of postcard_frames_url.
        assertTrue(home.hasPostcard());
        assertFalse(((Home.Detailed) detailed("{'type':'home','id':'/home'}")).hasPostcard());

        SideMenu.Detailed menu = detailed("{'type':'sidebar','id':'/menu','content':[{'type':'web','id':'2'}],'zones':[{'label':'nice','id':'nice:/home'}]}");
        assertEquals(1, menu.getEntries().size());
        // Building a side menu publishes its zone array, the same instance, into
        // App.Sources.ZONES, so the build leaves global state behind.
        assertSame(menu.getZones(), App.Sources.ZONES.get());
        assertEquals("nice", App.Sources.ZONES.get()[0].label);
        assertEquals("nice:/home", menu.getZones()[0].id);

        Web.Detailed web = detailed("{'type':'web','id':'/w','url':'http://a/ü','needs_account':true}");
        assertEquals("http://a/%C3%BC", web.getUrl());
        assertTrue(web.needsAccount());
        // createWeb builds a web item without JSON input. Its URL is encoded the same way, and the
        // JSON it keeps, rebuilt as an overview, cannot display as a menu.
        Web.Prebuilt prebuilt = Version.CURRENT.createWeb("demo", "demo:/home", "web", "Site", "http://a/b c", false);
        assertEquals("http://a/b%20c", prebuilt.getUrl());
        assertFalse(prebuilt.needsAccount());
        assertFalse(((Web.Overview) overview(((GenericBuilder.Base) prebuilt).getJSON().toString())).canDisplayAsMenu());

        Pictures.Detailed pictures = detailed("{'type':'pictures','id':'/p','pictures':[{'url':'http://a/1','name':'One'},{'url':'http://a/2'}]}");
        assertArrayEquals(new String[]{"http://a/1", "http://a/2"}, pictures.getPictureUrls());
        // A picture without a name gets an empty string, keeping both arrays the same length.
        assertArrayEquals(new String[]{"One", ""}, pictures.getPictureNames());
        assertEquals("Hi", ((Message.Detailed) detailed("{'type':'message','id':'/m','text':'Hi'}")).getText());
        assertEquals("http://a/s.mp3", ((Audio.Detailed) detailed("{'type':'audio','id':'/a','url':'http://a/s.mp3'}")).getUrl());
        assertEquals("http://a/v", ((Video.Detailed) detailed("{'type':'video','id':'/v','url':'http://a/v'}")).getUrl());
        assertEquals("http://a/p", ((Panorama.Detailed) detailed("{'type':'panorama','id':'/v','url':'http://a/p'}")).getUrl());

        Quiz.Question question = ((Quiz.Detailed) detailed("{'type':'quiz','id':'/q','questions':[{'text':'Why?','difficulty':'medium',"
                + "'points':5,'answers':['a','b'],'answer':1}]}")).getQuestions()[0];
        assertEquals("Why?", question.getText());
        // The difficulty's label is a localised string read through the app context, here "Medium"
        // for 'medium'.
        assertEquals("Medium", question.getDifficulty().getString(App.get()));
        assertEquals(5, question.getPoints());
        // answer is an index into answers: 1 picks "b".
        assertEquals("b", question.getAnswers()[question.getRightAnswer()]);

        Sheet.Detailed sheet = detailed("{'type':'sheet_with_coupon','id':'/s','coupon_name':'Free','pictures':[{'url':'http://a/1','author':'Me'}],"
                + "'social_media':{'trip_advisor':'http://t'},'spoken_languages':['fr','xx','EN'],'business_hours2':[{'monday':[{'start':'9:00','end':'12:00'}]}],"
                + "'prices':[{'value':'5 €','description':'Adult'}],'comments':[{'author':'Al','text':'Nice','rating':4,'date':9}]}");
        assertEquals("Me", sheet.getPictures()[0].getAuthor());
        assertEquals("http://t", sheet.getSocialMediaLinks().get(Sheet.SocialMedia.TRIP_ADVISOR));
        // Unknown language codes such as 'xx' are dropped and case is ignored, so ['fr','xx','EN']
        // gives French then English.
        assertEquals(Arrays.asList(fr.talrira.core.Locales.Languages.FRENCH, fr.talrira.core.Locales.Languages.ENGLISH), Arrays.asList(sheet.getSpokenLanguages()));
        assertEquals("12:00", sheet.getBusinessHours2()[0].getMondayPeriods()[0].getEnd());
        // Days missing from business_hours2 give empty period arrays, not null.
        assertEquals(0, sheet.getBusinessHours2()[0].getEverydayPeriods().length);
        assertEquals("5 €", sheet.getPrices()[0].getValue());
        assertEquals(4, sheet.getComments()[0].rating);
        // simplify() turns the detailed coupon sheet back into a Coupon.Overview carrying the same
        // offer.
        assertEquals("Free", ((Coupon.Overview) sheet.simplify()).getOffer());
        // The Bundle round trip restores the same builder class, the id and the comments.
        Sheet.Detailed back = (Sheet.Detailed) Bundleable.Extractor.fromBundle(sheet.toBundle());
        assertSame(SheetBuilder.Detailed.class, back.getClass());
        assertEquals(sheet.getFullId(), back.getFullId());
        assertEquals("Al", back.getComments()[0].author);
    }

    @Test
    public void unknownOrMissingDetailedTypesThrow() throws Exception {
        // Unlike overviews, detailed items have no generic fallback: an unknown or absent type
        // throws a RuntimeException whose message starts with "Unknown item type".
        for (String json : new String[]{"{'type':'nothing','id':'/x'}", "{'id':'/x'}"}) {
            try {
                detailed(json);
                fail(json);
            } catch (RuntimeException e) {
                assertTrue(e.getMessage(), e.getMessage().startsWith("Unknown item type"));
            }
        }
    }

    @Test
    public void theBusRouteSelectorPublishesItsRoutesAsOneSectionAndASelectorGivesItsSection() throws Exception {
        // Route template with two stages, one at coordinate index 1, and a multi point placed by
        // geolocation; %s sets the route's id.
        String route = "{'type':'route','id':'/r/%s','coordinates':'1,1;2,2','pois':[{'type':'stage','name':'S','coordinate_index':1},"
                + "{'type':'multi','name':'M','geolocation':{'latitude':1.5,'longitude':1.5}}]}";
        // The route section lives in the shared Selection.MANAGER, so it is cleared first to make
        // sure the build below is what sets it.
        Selection.MANAGER.setRouteSection(null);
        // The bare 3 between the two routes is not a route and is skipped.
        Item.Detailed selector = detailed("{'type':'busrouteselector','id':'/bus','content':[" + String.format(route, 1) + ",3,"
                + String.format(route, 2) + "]}");
        assertTrue(selector instanceof BusRouteSelector.Detailed);
        Route.Section section = Selection.MANAGER.getRouteSection();
        // The section's id is the selector's full id plus "/selection", with one track per route.
        assertEquals("demo:/bus/selection", section.getFullId());
        assertEquals(2, section.getTracks().length);
        assertEquals("4", section.getTracks()[1].getPointsOfInterest()[1].getId());
        // Each point of interest keeps the full id of the route it came from.
        assertEquals("demo:/r/2", section.getTracks()[1].getPointsOfInterest()[1].getRouteFullId());
        Route.Section back = (Route.Section) Bundleable.Extractor.fromBundle(section.toBundle());
        assertEquals(section.getFullId(), back.getFullId());
        assertEquals("S", back.getTracks()[1].getPointsOfInterest()[0].getName());

        // start '2' and finish '1' count stages from 1, in reverse route order. The section spans
        // the second stage (index 2) to the first (index 0), so it holds three coordinates and
        // starts at latitude 3.0.
        Route.Section part = detailed("{'type':'routesection','id':'/sel','name':'Part','start':'2','finish':'1','route':"
                + "{'type':'route','id':'/r','coordinates':'1,1;2,2;3,3','pois':[{'type':'stage','coordinate_index':0},{'type':'stage','coordinate_index':2}]}}");
        assertEquals("Part", part.getName());
        assertEquals("demo:/r", part.getParentRoute().getFullId());
        assertEquals(3, part.getTracks()[0].getCoordinates().length);
        assertEquals(3.0, part.getTracks()[0].getCoordinates()[0].latitude, 0);
    }

    @Test
    public void listingPagesFacetsAndTheirBundle() throws Exception {
        // Content mixes a sheet with geolocation, a hidden bus route selector, a planning entry
        // wrapping a sheet and a planning entry with no item.
        ListingBuilder.Detailed listing = detailed("{'type':'list','id':'/l','count':5,'display':'map','content':["
                + "{'type':'sheet','id':'1','geolocation':{'latitude':1,'longitude':2}},{'type':'busrouteselector','id':'/b'},"
                + "{'planning_start_day':'2015-06-01','planning_start_time':'10:00','item':{'type':'sheet','id':'2'}},{'planning_start_day':'2015-06-02','name':'Gone'}],"
                + "'pois':[{'type':'multi','name':'P','route_id':'/r/9','geolocation':{'latitude':3,'longitude':4}}],'facets':["
                + "{'key':'cat','type':'radio','choices':[{'key':'a','name':'A','count':2}],'value':'a'},"
                + "{'key':'tags','type':'checkboxes','value':['x']},"
                + "{'key':'zone','type':'expandable_checkboxes','choices':[{'key':'n','facet':{'key':'n','value':['n1']}}],'value':['n']},"
                + "{'key':'price','type':'number_range','min':0,'max':50},"
                + "{'key':'dist','type':'slider','min':1,'max':20,'distance':true},"
                + "{'key':'when','type':'date_range_period','min':'2015-01-01','max':'2015-12-31','default':{'min':'2015-06-01','max':'2015-06-30'}}]}");
        assertEquals(Listing.Detailed.Display.MAP, listing.getDefaultDisplay());
        Listing.Detailed.Page first = listing.getPages().get(0);
        // Three items remain of four: the hidden bus route selector is left out of the page.
        assertEquals(3, first.getCount());
        Plannings.PlanningActivity.Overview planned = (Plannings.PlanningActivity.Overview) first.getContent().get(1);
        assertEquals("demo:/allsheets/detail/2", planned.getFullId());
        // A planning entry without an item wraps an Item.Missing.
        assertTrue(((Plannings.PlanningActivity.Overview) first.getContent().get(2)).getDelegate() instanceof Item.Missing);
        // Coordinates are keyed by full id in content order, the point of interest under its
        // route's full id plus "/1".
        assertEquals(Arrays.asList("demo:/allsheets/detail/1", "demo:/r/9/1"), new java.util.ArrayList<>(listing.getAllCoordinates().keySet()));
        assertEquals("demo:/r/9", ((Route.PointOfInterestItem) listing.getPois()[0]).getPointOfInterest().getRouteFullId());
        assertTrue(listing.hasMore());
        assertTrue(listing.isSinglePage());

        // After this second page is added, hasMore turns false.
        listing.addPage(new ListingBuilder.Page("demo", listing.getFullId(), j("{'content':[{'type':'web','id':'3'}]}")));
        assertFalse(listing.hasMore());

        // Each facet writes its value under its key. A radio writes its string, checkboxes an
        // array, and expandable checkboxes an object of each choice's sub-facet values. A number
        // range without a value writes its min and max as low and high, a distance slider without
        // a value its max, and a date range its default.
        JSONObject filters = new JSONObject();
        for (Listing.Detailed.Facet facet : listing.getFacets()) {
            facet.writeValue(filters);
        }
        assertEquals(j("{'cat':'a','tags':['x'],'zone':{'n':['n1']},'price':{'low':0,'high':50},'dist':20,"
                + "'when':{'min':'2015-06-01','max':'2015-06-30'}}").toString(), filters.toString());

        Listing.Detailed.RadioButtonsFacet radio = (Listing.Detailed.RadioButtonsFacet) listing.getFacets().get(0);
        Listing.Detailed.CheckBoxesFacet tags = (Listing.Detailed.CheckBoxesFacet) listing.getFacets().get(1);
        Listing.Detailed.ExpandableCheckBoxesFacet zone = (Listing.Detailed.ExpandableCheckBoxesFacet) listing.getFacets().get(2);
        // Edits stay pending until commitValue(). revertFacets() drops the uncommitted ones, so
        // tags returns to {x} and the slider to 20, while the cleared radio and the zone choice's
        // n2 are kept.
        radio.setValue(null);
        radio.commitValue();
        tags.setValue("y", true);
        zone.getChoices().get(0).getFacet().setValue(Collections.singleton("n2"));
        zone.commitValue();
        ((Listing.Detailed.SliderFacet) listing.getFacets().get(4)).setValue(5);
        listing.revertFacets();
        assertEquals(Collections.singleton("x"), tags.getValue());
        assertEquals(20, ((Listing.Detailed.SliderFacet) listing.getFacets().get(4)).getValue());
        // resetValue clears the tags before z is added, so the committed set is {z}, not {x, z}.
        tags.resetValue();
        tags.setValue("z", true);
        tags.commitValue();

        // The Bundle keeps both pages, the hasMore state and only the committed facet values.
        ListingBuilder.Detailed back = (ListingBuilder.Detailed) Bundleable.Extractor.fromBundle(listing.toBundle());
        assertEquals(2, back.getPages().size());
        assertFalse(back.hasMore());
        assertNull(((Listing.Detailed.RadioButtonsFacet) back.getFacets().get(0)).getValue());
        assertEquals(Collections.singleton("z"), ((Listing.Detailed.CheckBoxesFacet) back.getFacets().get(1)).getValue());
        assertEquals(Collections.singleton("n2"), ((Listing.Detailed.ExpandableCheckBoxesFacet) back.getFacets().get(2)).getChoices().get(0).getFacet().getValue());

        ListingBuilder.Detailed filtered = detailed("{'type':'list','id':'/l','count':1,'content':[{'type':'web','id':'4'}]}");
        // replacePages(0, …) swaps the pages from index 0 on for the filtered result's single page
        // and takes its count of 1.
        listing.replacePages(0, filtered);
        assertEquals(1, listing.getPages().size());
        assertEquals(1, listing.getCount());
        assertEquals("demo:/allsheets/detail/4", listing.getPages().get(0).getContent().get(0).getFullId());
    }

    @Test
    public void fixEncodeEncodesSpacesAndNonAsciiAndKeepsEscapesAndSyntax() {
        // Only what is not valid in a URL is encoded: é and the space become UTF-8 escapes and |
        // becomes %7C, while the existing %20 and the ?, &, = and # syntax stay.
        assertEquals("http://a.b/%C3%A9%20t.jpg?x=1%20&y=%7C#f", Web.Utils.fixEncode("http://a.b/é t.jpg?x=1%20&y=|#f"));
        // A % not followed by two hex digits is itself encoded as %25.
        assertEquals("a%25zz%25", Web.Utils.fixEncode("a%zz%"));
        assertNull(Web.Utils.fixEncode(null));
    }
}
