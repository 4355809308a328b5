/*
 * Checks how route JSON becomes a Route.Detailed and its parts. The ROUTE fixture goes through
 * BuildersTest.detailed, and each test then inspects the tracks, points of interest, observation
 * points, transportations, sections and bundle copies that come out. Route coordinates arrive
 * either as an encoded polyline or as semicolon-separated latitude,longitude pairs. POI ids follow
 * the 1-based position in the JSON pois array: "Gone" (coordinate_index 9, past the three
 * coordinates) is dropped, so the survivors keep ids "1", "2" and "4". Sections are cut between
 * two POI ids and may run in either direction.
 */
package fr.talrira.core.json.builders;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import fr.talrira.core.Bundleable;
import fr.talrira.core.Locations;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Message;
import fr.talrira.core.types.Route;
import fr.talrira.core.types.Sheet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RouteBuilderTest {

    /**
     * The fourth POI keeps id "4" because "Gone" is dropped before it. Observation point o1 lists
     * "99", which matches no POI, and o2 lists none, so the tests expect only o1, holding two
     * POIs. The route lists two transportations, but the tests expect one.
     */
    private static final String ROUTE = "{'type':'route','id':'/routes/1','name':'Walk','coordinates':'_p~iF~ps|U_ulLnnqC_mqNvxq`@',"
            + "'transportations':[{'duration':30,'difficulty':'easy','img':{'url':'http://a/w.png'}},{'duration':10,'difficulty':'easy'}],"
            + "'pois':[{'type':'stage','name':'Start','coordinate_index':0,'topography_metrics':{'length':120,'positive_elevation':5,'negative_elevation':-3},"
            + "'transportations':[{'duration':7}],'medias':[{'type':'message','text':'Hi'},{'type':'sheet','id':'12','name':'Museum'}]},"
            + "{'type':'multi','name':'View','geolocation':{'latitude':39,'longitude':-121},'trigger_distance':50},"
            + "{'type':'stage','name':'Gone','coordinate_index':9},"
            + "{'type':'multi','stage':true,'name':'End','coordinate_index':2,'label':'Z','special':true}],"
            + "'observationPoints':[{'id':'o1','ids':['2','4','99'],'geolocation':{'latitude':40,'longitude':-120}},{'id':'o2','ids':[]}]}";

    /**
     * Parses ROUTE anew on every call, so each test works on its own object.
     */
    private static Route.Detailed route() throws Exception {
        return BuildersTest.detailed(ROUTE);
    }

    /**
     * Interleaves latitude and longitude so assertArrayEquals can compare a whole track with one
     * tolerance; n coordinates give 2n values, e.g. two points give {lat0, lon0, lat1, lon1}.
     */
    private static double[] flat(Locations.Coordinates[] coordinates) {
        double[] values = new double[coordinates.length * 2];
        for (int i = 0; i < coordinates.length; i++) {
            values[2 * i] = coordinates[i].latitude;
            values[2 * i + 1] = coordinates[i].longitude;
        }
        return values;
    }

    @Test
    public void decodesEncodedPolylinesAndPlainPairs() throws Exception {
        // The encoded polyline must decode to exactly the three points listed here.
        assertArrayEquals(new double[]{38.5, -120.2, 40.7, -120.95, 43.252, -126.453}, flat(route().getTracks()[0].getCoordinates()), 1e-5);
        // In the plain form the pair "bad,1" is skipped rather than failing the parse, which
        // leaves two points.
        RouteBuilder.Overview overview = BuildersTest.overview("{'type':'route','id':'/r','coordinates':'48.8,2.3;48.9,2.4;bad,1'}");
        assertArrayEquals(new double[]{48.8, 2.3, 48.9, 2.4}, flat(overview.getTrack().getCoordinates()), 1e-5);
        // Without a coordinates key the overview has no track at all, rather than an empty one.
        assertNull(((RouteBuilder.Overview) BuildersTest.overview("{'type':'route','id':'/r'}")).getTrack());
    }

    @Test
    public void buildsStagesPointsObservationPointsAndTransportations() throws Exception {
        Route.Detailed route = route();
        assertEquals(1, route.getTransportations().length);
        assertEquals("http://a/w.png", route.getTransportations()[0].getImageUrl());
        Route.Track track = route.getTracks()[0];
        Route.PointOfInterest[] pois = track.getPointsOfInterest();
        assertEquals(3, pois.length);

        // The stage JSON has no geolocation, so its latitude comes from coordinate 0. A
        // negative_elevation of -3 is reported as a descent of 3. Its own transportation has no
        // difficulty, so getDifficulty is null.
        Route.Stage start = (Route.Stage) pois[0];
        assertEquals("1", start.getId());
        assertEquals("demo:/routes/1", start.getRouteFullId());
        assertEquals("1", start.getLabel());
        assertEquals(38.5f, start.getLatitude(), 1e-5);
        assertEquals(120, start.getLength());
        assertEquals(5, start.getAscent());
        assertEquals(3, start.getDescent());
        assertEquals(7, start.getTransportations()[0].getDuration());
        assertNull(start.getTransportations()[0].getDifficulty());
        // Medias become items. The message's full id extends the POI's id with the 1-based media
        // position, giving demo:/routes/1/1/1. The sheet media points to the sheet detail by its
        // own id instead.
        Message.Detailed message = (Message.Detailed) start.getItems()[0];
        assertEquals("Hi", message.getText());
        assertEquals("demo:/routes/1/1/1", message.getFullId());
        assertEquals("POI 1", message.getName());
        assertTrue(start.getItems()[1] instanceof Sheet.Overview);
        assertEquals("demo:/allsheets/detail/12", start.getItems()[1].getFullId());

        // The multi POI placed by geolocation gets id "2" and keeps its trigger_distance of 50.
        assertEquals("2", pois[1].getId());
        assertEquals(50, pois[1].getTriggerDistance());
        // A multi POI flagged stage true is built as a Route.Stage. It keeps its own label and
        // special flag and takes the latitude of coordinate_index 2.
        Route.Stage end = (Route.Stage) pois[2];
        assertEquals("4", end.getId());
        assertEquals("Z", end.getLabel());
        assertTrue(end.isSpecial());
        assertEquals(43.252f, end.getLatitude(), 1e-5);

        // o1's unknown "99" is ignored, so its POIs are pois[1] and end, in the order of its ids.
        assertEquals(1, track.getObservationPoints().length);
        assertArrayEquals(new Object[]{pois[1], end}, track.getObservationPoints()[0].getPointsOfInterest());
    }

    @Test
    public void sectionsRunFromStartToFinishInEitherDirection() throws Exception {
        Route.Detailed route = route();
        // From "1" to "4" the section keeps all three POIs and coordinates 0 to 2. It keeps the
        // given parent route and gets the id demo:/routes/1/selection.
        Route.Section forward = route.getTracks()[0].section("A", route, "1", "4");
        assertEquals(3, forward.getTracks()[0].getPointsOfInterest().length);
        assertEquals(3, forward.getTracks()[0].getCoordinates().length);
        assertSame(route, forward.getParentRoute());
        assertEquals("demo:/routes/1/selection", forward.getFullId());
        // Swapping start and finish reverses the section, so End and its coordinate come first.
        Route.Section back = route.getTracks()[0].section("B", route, "4", "1");
        assertEquals("End", back.getTracks()[0].getPointsOfInterest()[0].getName());
        assertEquals(43.252, back.getTracks()[0].getCoordinates()[0].latitude, 1e-5);
        // Sections can be cut again from sections, forward and backward alike.
        Route.Section inner = forward.getTracks()[0].section("C", forward, "2", "4");
        assertEquals(2, inner.getTracks()[0].getPointsOfInterest().length);
        Route.Section innerBack = back.getTracks()[0].section("D", back, "4", "2");
        assertEquals(43.252, innerBack.getTracks()[0].getCoordinates()[0].latitude, 1e-5);
        // With the same POI as start and finish (POI "2" has no coordinate_index), the test
        // expects a section with no coordinates.
        assertEquals(0, route.getTracks()[0].section("E", route, "2", "2").getTracks()[0].getCoordinates().length);
    }

    @Test
    public void routesPointsAndSectionsComeBackWholeFromTheirBundles() throws Exception {
        Route.Detailed route = route();
        // The round trip through Bundleable.Extractor must restore the same concrete class, both
        // ids, and the nested POIs, sheet items and observation points.
        Route.Detailed again = (Route.Detailed) Bundleable.Extractor.fromBundle(route.toBundle());
        assertSame(route.getClass(), again.getClass());
        assertEquals("demo:/routes/1", again.getFullId());
        assertEquals("demo:/home", again.getParentId());
        Route.PointOfInterest[] pois = again.getTracks()[0].getPointsOfInterest();
        assertEquals(3, pois.length);
        assertEquals("demo:/allsheets/detail/12", pois[0].getItems()[1].getFullId());
        assertEquals(1, again.getTracks()[0].getObservationPoints().length);

        // A POIOverview wraps one POI together with a domain and a parent id. After its round
        // trip, the full id is the route's id plus the POI id, and the wrapped stage keeps its
        // length, coordinate index, null difficulty and both items.
        Route.PointOfInterest.POIOverview overview = new Route.PointOfInterest.POIOverview("demo", "demo:/l", route.getTracks()[0].getPointsOfInterest()[0], false);
        Route.PointOfInterest.POIOverview poi = (Route.PointOfInterest.POIOverview) Bundleable.Extractor.fromBundle(overview.toBundle());
        assertEquals("demo:/routes/1/1", poi.getFullId());
        assertEquals("demo:/l", poi.getParentId());
        Route.Stage stage = (Route.Stage) poi.getPointOfInterest();
        assertEquals(120, stage.getLength());
        assertEquals(0, stage.getCoordinateIndex());
        assertNull(stage.getTransportations()[0].getDifficulty());
        Item[] items = stage.getItems();
        assertEquals("Hi", ((Message.Detailed) items[0]).getText());
        assertEquals("demo:/allsheets/detail/12", items[1].getFullId());

        // A backward section restores its name, its parent route by full id, and its reversed POI
        // order.
        Route.Section section = route.getTracks()[0].section("A", route, "4", "2");
        Route.Section restored = (Route.Section) Bundleable.Extractor.fromBundle(section.toBundle());
        assertEquals("A", restored.getName());
        assertEquals("demo:/routes/1", restored.getParentRoute().getFullId());
        assertEquals("End", restored.getTracks()[0].getPointsOfInterest()[0].getName());
        assertEquals(2, restored.getTracks()[0].getPointsOfInterest().length);
    }
}
