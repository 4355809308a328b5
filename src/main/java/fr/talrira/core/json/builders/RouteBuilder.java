/*
 * Turns route JSON into Route objects in two forms: an Overview with an optional bare track and
 * transportations, and a Detailed route with a full track, stages, points of interest, observation
 * points, transportations and pictures. Coordinates come first, decoded from either an encoded
 * polyline or plain "lat,lng" pairs; stages then take their position from those coordinates, and
 * observation points refer to POIs by their generated ids, so the constructor has to build things
 * in that order. Track.section creates a RouteSection holding the POIs between two POI ids and the
 * coordinates spanned by their stages. A RouteSection is saved to a Bundle as parent route, track
 * index and POI positions, and rebuilt from one.
 */
package fr.talrira.core.json.builders;

import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import fr.talrira.core.AnalyticsTracker;
import fr.talrira.core.Bundleable;
import fr.talrira.core.Locations;
import fr.talrira.core.NotNull;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Route;
import fr.talrira.core.types.Sheet;
import fr.talrira.core.types.Web;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each constant pairs a builder kind with the Route class it produces, which getItemClass reports.
 */
public enum RouteBuilder implements Builder<Route> {
    OVERVIEW(Overview.class),
    DETAILED(Detailed.class);

    private Class<? extends Route> mClass;

    RouteBuilder(Class<? extends Route> clazz) {
        mClass = clazz;
    }

    @NotNull
    @Override
    public Class<? extends Route> getItemClass() {
        return mClass;
    }

    /**
     * Returns an empty array for null or empty input, and otherwise picks one of two formats by
     * whether a comma shows up early in the string. The result is never null.
     */
    private static Locations.Coordinates[] decode(final String encodedPolyLine) {
        if (encodedPolyLine == null || encodedPolyLine.length() == 0) {
            return new Locations.Coordinates[0];
        }

        {
            // No comma in the first characters: the string is an encoded polyline

            final int maximumIndexToCheck = encodedPolyLine.length() < 20? encodedPolyLine.length() : 20;

            // Only the first 20 characters (or fewer, for a shorter string) are searched. A comma
            // there means plain pairs, and no comma means the encoded polyline algorithm format,
            // whose alphabet has no comma.
            if (encodedPolyLine.substring(0, maximumIndexToCheck).indexOf(",") == -1) {
                final List<Locations.Coordinates> poly = new ArrayList<>();

                // The encoded values are deltas from the previous point, so lat and lng carry
                // running sums across points in units of 1e-5 degrees.
                int index = 0, len = encodedPolyLine.length();
                int lat = 0, lng = 0;

                while (index < len) {
                    char c;
                    int shift = 0, result = 0, b;
                    // Each character minus 63 gives 5 payload bits plus a continuation bit (0x20),
                    // least significant chunk first. For example 'A' (65) gives b = 2, which is
                    // below 0x20, so result = 2 after a single character.
                    do {
                        c = encodedPolyLine.charAt(index++);
                        // A newline ends decoding at once and returns the points finished so far,
                        // even halfway through a point.
                        if (c == '\n') {
                            return poly.toArray(new Locations.Coordinates[poly.size()]);
                        }
                        b = c - 63;
                        result |= (b & 0x1F) << shift;
                        shift += 5;
                    } while (b >= 0x20);
                    // The low bit carries the sign. result 2 gives +1 and result 3 gives ~1 = -2.
                    // So "??" decodes to one point at (0, 0) and "AA" to a point at (1e-5, 1e-5).
                    final int dlat = ((result & 1) != 0) ? ~(result >> 1) : (result >> 1);
                    lat += dlat;

                    shift = 0;
                    result = 0;
                    do {
                        c = encodedPolyLine.charAt(index++);
                        if (c == '\n') {
                            return poly.toArray(new Locations.Coordinates[poly.size()]);
                        }
                        b = c - 63;
                        result |= (b & 0x1F) << shift;
                        shift += 5;
                    } while (b >= 0x20);

                    final int dlng = ((result & 1) != 0) ? ~(result >> 1) : (result >> 1);
                    lng += dlng;

                    poly.add(new Locations.Coordinates(lat * 1e-5, lng * 1e-5));
                }

                return poly.toArray(new Locations.Coordinates[poly.size()]);
            }
        }
        {
            // Plain "lat,lng" pairs separated by the first non-numeric character

            final List<Locations.Coordinates> poly = new ArrayList<>(128);

            // Characters that may appear inside a number or between latitude and longitude. Any
            // other character is taken as the pair separator.
            final char[] digits = new char[] {
                    '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', ',', '.', '-', '+'
            };
            // The separator is the first character of the string that is not in digits. If there
            // is none (a single pair), it stays '\n' and the whole rest of the string after the
            // comma becomes the longitude.
            char split = '\n';
            outer: for (int i = 0; i < encodedPolyLine.length(); i++) {
                final char c = encodedPolyLine.charAt(i);
                for (int j = 0; j < digits.length; j++) {
                    if (c == digits[j]) {
                        continue outer;
                    }
                }
                split = c;
                break outer;
            }

            // index points at the separator before the next pair, so -1 starts at position 0. For
            // "48.85,2.35;48.86,2.36" the comma is at 5, ';' at 10, the second comma at 16, and
            // the second pair runs to the end (21). The next comma search then fails and the loop
            // stops.
            int index = -1;
            do {
                final int comma = encodedPolyLine.indexOf(',', index + 1);
                if (comma != -1) {
                    final String substringLat = encodedPolyLine.substring(index + 1, comma);
                    int next = encodedPolyLine.indexOf(split, comma + 1);
                    // The last pair has no separator after it, so it runs to the end of the
                    // string.
                    if (next == -1) {
                        next = encodedPolyLine.length();
                    }
                    index = next;
                    final String substringLng = encodedPolyLine.substring(comma + 1, next);
                    // A pair that does not parse as two doubles is dropped silently, and the loop
                    // carries on with the next pair.
                    try {
                        final double latitude = Double.parseDouble(substringLat);
                        final double longitude = Double.parseDouble(substringLng);
                        poly.add(new Locations.Coordinates(latitude, longitude));
                    } catch (NumberFormatException ignored) {
                    }
                } else {
                    index = -1;
                }
            } while (index != -1);

            return poly.toArray(new Locations.Coordinates[poly.size()]);
        }
    }

    private static class PictureImpl implements Sheet.Picture {
        private final String mUrl;
        private final String mAuthor;
        private final String mCopyright;

        public PictureImpl(@NotNull String url, String author, String copyright) {
            mUrl = url;
            mAuthor = author;
            mCopyright = copyright;
        }

        public PictureImpl(@NotNull String url) {
            this(url, null, null);
        }

        @NotNull
        @Override
        public String getUrl() {
            return mUrl;
        }

        @Override
        public String getAuthor() {
            return mAuthor;
        }

        @Override
        public String getCopyright() {
            return mCopyright;
        }
    }

    /**
     * A sub-route holding the POIs of one track from a start POI to a finish POI, in that
     * direction, together with the coordinates spanned by their stages. Most sheet properties
     * return empty or zero values. It keeps its parent so it can report ids and source and rebuild
     * itself from a Bundle.
     */
    private static class RouteSection
            implements Route.Section, AnalyticsTracker.CustomTrack {
        private final String mName;
        /**
         * The slice of route coordinates between the lowest and highest stage coordinate index in
         * the section, ordered to match the section's direction.
         */
        private Locations.Coordinates[] mCoordinates;
        /**
         * The full route's coordinates, which the Stage coordinate indices address.
         */
        private Locations.Coordinates[] mRouteCoordinates;
        private Route.PointOfInterest[] mPois;
        /**
         * Position of the source track in the parent's getTracks(), stored so fromBundle can find
         * the same track on the rebuilt parent.
         */
        private final int mTrackIndex;
        private final Route.Detailed mParent;
        /**
         * mStart and mFinish are positions in the source track's POI array, and mStart may be
         * greater than mFinish for a reversed section.
         */
        private final int mStart;
        private final int mFinish;
        /**
         * The section's own track exposes only the sliced coordinates and POIs, and getTracks
         * returns it as the single track.
         */
        private final Route.Track mTrack = new Route.Track() {
            @NotNull
            @Override
            public Locations.Coordinates[] getCoordinates() {
                return mCoordinates;
            }

            @NotNull
            @Override
            public Route.PointOfInterest[] getPointsOfInterest() {
                return mPois;
            }

            @NotNull
            @Override
            public Route.ObservationPoint[] getObservationPoints() {
                // Observation points are not carried over into sections.
                return new Route.ObservationPoint[0];
            }

            @Override
            public int getColor() {
                return 0xffee3333;
            }

            @NotNull
            @Override
            public Route.Section section(@NotNull String name, @NotNull Route.Detailed parent, @NotNull String startPOIId, @NotNull String finishPOIId) {
                // The nested section's parent is this section, not the parent argument. That is
                // what lets init see that the track is this section's own and use
                // mRouteCoordinates to resolve stage indices.
                return new RouteSection(name, RouteSection.this, mTrack, startPOIId, finishPOIId);
            }
        };

        /**
         * Used by fromBundle, with start and finish already resolved to POI positions.
         */
        private RouteSection(@NotNull String name, @NotNull Route.Detailed parent, @NotNull Route.Track track, int start, int finish) {
            mName = name;
            mParent = parent;
            int t = -1;
            // The match is by identity, so track must be the same instance that parent.getTracks()
            // returns. Both Detailed and RouteSection return their one stored track each time.
            for (int i = 0; i < parent.getTracks().length; i++) {
                if (parent.getTracks()[i] == track) {
                    t = i;
                    break;
                }
            }
            if (t == -1) {
                throw new RuntimeException();
            }
            mTrackIndex = t;
            mStart = start;
            mFinish = finish;
            init(track);
        }

        /**
         * Resolves the start and finish POI ids to positions in track.getPointsOfInterest() and
         * then builds the section like the other constructor.
         */
        public RouteSection(@NotNull String name, @NotNull Route.Detailed parent, @NotNull Route.Track track, @NotNull String start, @NotNull String finish) {
            mName = name;
            mParent = parent;
            int t = -1;
            for (int i = 0; i < parent.getTracks().length; i++) {
                if (parent.getTracks()[i] == track) {
                    t = i;
                    break;
                }
            }
            if (t == -1) {
                throw new RuntimeException();
            }
            mTrackIndex = t;
            int s = -1;
            int f = -1;
            int i = -1;
            // The loop stops only once both ids have been seen. If start and finish are the same
            // id, one POI sets both positions in the same pass and the section holds just that
            // POI.
            for (Route.PointOfInterest poi : track.getPointsOfInterest()) {
                i++;
                if (start.equals(poi.getId())) {
                    s = i;
                    if (f != -1) {
                        break;
                    }
                }
                if (finish.equals(poi.getId())) {
                    f = i;
                    if (s != -1) {
                        break;
                    }
                }
            }
            assert s != -1;
            assert f != -1;
            mStart = s;
            mFinish = f;
            init(track);
        }

        /**
         * Copies the POIs from mStart to mFinish inclusive, walking backwards when mStart >
         * mFinish, and records the lowest and highest coordinate index among the Stage POIs it
         * copies.
         */
        private void init(@NotNull Route.Track track) {
            // Example: start 5 and finish 2 give 4 POIs, taken at positions 5, 4, 3, 2.
            mPois = new Route.PointOfInterest[Math.abs(mFinish - mStart) + 1];
            int min = Integer.MAX_VALUE;
            int max = Integer.MIN_VALUE;
            Route.PointOfInterest[] pois = track.getPointsOfInterest();
            int i, j;
            if (mStart < mFinish) {
                for (i = mStart, j = 0; i <= mFinish; i++, j++) {
                    final Route.PointOfInterest poi = pois[i];
                    mPois[j] = poi;
                    if (poi instanceof Route.Stage) {
                        final int k = ((Route.Stage) poi).getCoordinateIndex();
                        if (k < min) {
                            min = k;
                        }
                        if (k > max) {
                            max = k;
                        }
                    }
                }
            } else {
                for (i = mStart, j = 0; i >= mFinish; i--, j++) {
                    final Route.PointOfInterest poi = pois[i];
                    mPois[j] = poi;
                    if (poi instanceof Route.Stage) {
                        final int k = ((Route.Stage) poi).getCoordinateIndex();
                        if (k < min) {
                            min = k;
                        }
                        if (k > max) {
                            max = k;
                        }
                    }
                }
            }
            // Only Stage POIs set min and max, so the span comes entirely from stage coordinate
            // indices. Plain POIs in the range do not widen it, and a range without stages has no
            // coordinates.
            mCoordinates = new Locations.Coordinates[max < min ? 0 : max - min + 1];
            // A section's own track holds a slice, so its stage indices still address the route's.
            Locations.Coordinates[] coordinates = mParent instanceof RouteSection && track == ((RouteSection) mParent).mTrack
                    ? ((RouteSection) mParent).mRouteCoordinates : track.getCoordinates();
            mRouteCoordinates = coordinates;
            // Example: stage indices 10 and 40 give 31 coordinates, which are copied 10..40 for a
            // forward section or 40 down to 10 for a reversed one.
            if (mStart < mFinish) {
                for (i = min, j = 0; i <= max; i++, j++) {
                    mCoordinates[j] = coordinates[i];
                }
            } else {
                for (i = max, j = 0; i >= min; i--, j++) {
                    mCoordinates[j] = coordinates[i];
                }
            }
        }

        @NotNull
        @Override
        public Route.Track[] getTracks() {
            return new Route.Track[]{mTrack};
        }

        @NotNull
        @Override
        public String getCustomTrack() {
            // Records the names of the first and last Stage POIs in section order, so a reversed
            // section reports its start stage as "from". With no stages, both stay null and show
            // up as "null" in the string.
            String firstStage = null;
            String lastStage = null;
            for (Route.PointOfInterest poi : mTrack.getPointsOfInterest()) {
                if (poi instanceof Route.Stage) {
                    lastStage = poi.getName();
                    if (firstStage == null) {
                        firstStage = lastStage;
                    }
                }
            }
            return "/section/" + AnalyticsTracker.Helper.track(getParentRoute()) + "[from:" + firstStage + "|to:" + lastStage + "]";
        }

        @NotNull
        @Override
        public Route.Detailed getParentRoute() {
            return mParent;
        }

        @NotNull
        @Override
        public Route.Overview simplify() {
            // A section has no Overview form.
            throw new UnsupportedOperationException();
        }

        @Override
        public int getRatingCount() {
            return 0;
        }

        @Override
        public int getRating() {
            return 0;
        }

        @Override
        public String getLongDescription() {
            return null;
        }

        @Override
        public int getTotalQuizQuestionPoints() {
            return 0;
        }

        @Override
        public int getTotalQuizQuestionCount() {
            return 0;
        }

        @NotNull
        @Override
        public Item.Comment[] getComments() {
            return new Item.Comment[0];
        }

        @NotNull
        @Override
        public Item.Deal[] getDeals() {
            return new Item.Deal[0];
        }

        @Override
        public Route.Transportation[] getTransportations() {
            return new Route.Transportation[0];
        }

        @NotNull
        @Override
        public String getCatchphrase() {
            return "";
        }

        @Override
        public float getLength() {
            return 0;
        }

        @Override
        public Sheet.Picture[] getPictures() {
            return new Sheet.Picture[0];
        }

        @NotNull
        @Override
        public String getType() {
            return "route";
        }

        @NotNull
        @Override
        public String getName() {
            return mName;
        }

        @NotNull
        @Override
        public String getFullId() {
            // Every section of a route shares this id, whatever its bounds.
            return mParent.getFullId() + "/selection";
        }

        @NotNull
        @Override
        public String getSource() {
            return mParent.getSource();
        }

        @Override
        public String getParentId() {
            return mParent.getFullId();
        }

        @NotNull
        @Override
        public Bundle toBundle() {
            // Holds only what the int constructor needs. The parent route is nested as its own
            // Bundle, which makes a section of a section nest twice.
            Bundle bundle = new Bundle();
            bundle.putString("CLASSNAME", RouteSection.class.getName());
            bundle.putString("SECTION_NAME", mName);
            bundle.putBundle("PARENT_ROUTE", mParent.toBundle());
            bundle.putInt("TRACK_INDEX", mTrackIndex);
            bundle.putInt("SECTION_START", mStart);
            bundle.putInt("SECTION_FINISH", mFinish);
            return bundle;
        }

        @NotNull
        public static RouteSection fromBundle(@NotNull Bundle bundle) {
            final Bundle bundleRoute = bundle.getBundle("PARENT_ROUTE");
            final Route.Detailed route = (Route.Detailed) Bundleable.Extractor.fromBundle(bundleRoute);
            final int t = bundle.getInt("TRACK_INDEX", -1);
            assert t != -1;
            final Route.Track track = route.getTracks()[t];
            final int start = bundle.getInt("SECTION_START", -1);
            assert start != -1;
            final int finish = bundle.getInt("SECTION_FINISH", -1);
            assert finish != -1;
            // Falls back to the parent route's name when the bundle has no section name.
            final String name = bundle.getString("SECTION_NAME", route.getName());
            return new RouteSection(name, route, track, start, finish);
        }
    }

    /**
     * Full route parsed from JSON. The constructor builds one track from the decoded coordinates,
     * the POIs and the observation points, with a color from "color".
     */
    static class Detailed extends GenericBuilder.Detailed implements Route.Detailed {
        private final String mCatchPhrase;
        private final float mLength;
        private final String mDescription;
        private final int mRatingCount;
        private final int mRating;
        private final Route.Transportation[] mTransportations;
        private final Route.Track mTrack;
        private final Sheet.Picture[] mPictures;
        private final int mTotalPoints;
        private final int mTotalQuestions;

        /**
         * Order matters. POIs look up their coordinates by index and take getFullId() as their
         * route id, and observation points resolve POI ids. So coordinates come before POIs, and
         * POIs before observation points.
         */
        Detailed(@NotNull String source, String parentId, @NotNull JSONObject json, Location location) {
            super(source, parentId, json);

            mCatchPhrase = stringValue(json, "catchphrase", "");
            mLength = floatValue(json, "length", 0f);
            mDescription = stringValue(json, "description", null);

            // A missing "coordinates" field gives an empty track. Every stage is then dropped,
            // because no coordinate index is in range.
            final String coordsStr = stringValue(json, "coordinates", null);
            final Locations.Coordinates[] coordinates;
            if (coordsStr == null) {
                coordinates = new Locations.Coordinates[0];
            } else {
                coordinates = buildCoordinates(coordsStr);
            }

            final JSONArray poiArr = arrayValue(json, "pois", null);
            final Route.PointOfInterest[] pointsOfInterest;
            if (poiArr == null) {
                pointsOfInterest = new Route.PointOfInterest[0];
            } else {
                // Passing getFullId() makes all POIs of this route share one route id, so their
                // generated ids run "1", "2", ... in JSON array order.
                pointsOfInterest = buildPointsOfInterest(source, getFullId(), poiArr, coordinates);
            }

            final JSONObject commentSummary = objectValue(json, "comment_summary", null);
            // Both values are read from "comment_summary" and are 0 when it is absent.
            mRatingCount = commentSummary == null? 0 : commentSummary.optInt("count", 0);
            mRating = commentSummary == null? 0 : commentSummary.optInt("average", 0);

            final JSONArray trans = arrayValue(json, "transportations", null);
            if (trans == null) {
                mTransportations = new Route.Transportation[0];
            } else {
                final int length = trans.length();
                final List<Route.Transportation> list = new ArrayList<>(length);
                for (int i = 0; i < length; i++) {
                    final JSONObject transportation = trans.optJSONObject(i);
                    if (transportation != null) {
                        final int duration = transportation.optInt("duration");
                        final Route.Difficulty difficulty = Route.Difficulty.parse(transportation.optString("difficulty", null));
                        JSONObject thumb = null;
                        // A route-level transportation is kept only if it has a positive duration,
                        // a difficulty that parses and an "img" object with a non-empty url.
                        // Anything else is skipped.
                        if (duration > 0 && difficulty != null && (thumb = transportation.optJSONObject("img")) != null) {
                            final String url = thumb.optString("url", null);
                            if (url != null && url.length() != 0) {
                                list.add(new TransportationImpl(duration, difficulty, Web.Utils.fixEncode(url)));
                            }
                        }
                    }
                }
                mTransportations = list.toArray(new Route.Transportation[list.size()]);
            }

            mTotalPoints = intValue(json, "total_points", 0);
            mTotalQuestions = intValue(json, "total_count_questions", 0);

            final Route.ObservationPoint[] observationPoints;

            final JSONArray observationPointsArr = arrayValue(json, "observationPoints", null);

            if (observationPointsArr == null) {
                observationPoints = new Route.ObservationPoint[0];
            } else {
                // Runs only after pointsOfInterest exists, since observation points refer to POIs
                // by id.
                observationPoints = buildPoints(observationPointsArr, pointsOfInterest);
            }

            // Color.parseColor throws IllegalArgumentException on a string it cannot parse, and
            // that exception would abort the constructor.
            final int color = Color.parseColor(stringValue(json, "color", "#ff7f1c"));

            mTrack = new TrackImpl(coordinates, pointsOfInterest, observationPoints, color);

            final JSONArray imgArr = arrayValue(json, "pictures", null);
            if (imgArr == null) {
                final JSONObject img = objectValue(json, "img", null);
                final String url = img == null? null : stringValue(img, "url", null);
                mPictures = url == null? new Sheet.Picture[0] : new Sheet.Picture[] {
                        new PictureImpl(Web.Utils.fixEncode(url))
                };
            } else {
                final int length = imgArr.length();
                final List<Sheet.Picture> urls = new ArrayList<>(length);
                for (int i = 0; i < length; i++) {
                    final JSONObject img = imgArr.optJSONObject(i);
                    if (img != null) {
                        final String url = img.optString("url", null);
                        final String author = img.optString("author", null);
                        final String copyright = img.optString("copyright", null);
                        if (url != null && url.length() != 0) {
                            urls.add(new PictureImpl(Web.Utils.fixEncode(url), author, copyright));
                        }
                    }
                }
                if (urls.size() == 0) {
                    final JSONObject img = objectValue(json, "img", null);
                    final String url = img == null? null : stringValue(img, "url", null);
                    mPictures = url == null? new Sheet.Picture[0] : new Sheet.Picture[] {
                            new PictureImpl(Web.Utils.fixEncode(url))
                    };
                } else {
                    mPictures = urls.toArray(new Sheet.Picture[urls.size()]);
                }
            }
        }

        @NotNull
        @Override
        public Route.Overview simplify() {
            // Builds a new Overview from the same source, parent id and JSON. The Overview decodes
            // the coordinates again and reads its length with a default of -1 instead of 0.
            return new RouteBuilder.Overview(getSource(), getParentId(), getJSON());
        }

        @NotNull
        static Locations.Coordinates[] buildCoordinates(@NotNull String coordsStr) {
            return RouteBuilder.decode(coordsStr);
        }

        /**
         * Turns "route_id" into a source-qualified id and returns null when the field is missing.
         * Examples: "123" becomes source + ":/allsheets/detail/123". "/a/b" and "a/b:c" (colon
         * after the first slash) become source + ":" + id. "x:/a" is kept as it is.
         */
        private static String fullId(String source, JSONObject json) {
            String id = json.optString("route_id", null);
            if (id != null) {
                int firstSlashIndex = id.indexOf('/');
                if (firstSlashIndex == -1) {
                    id = source + ":/allsheets/detail/" + id;
                } else {
                    int colonIndex = id.indexOf(':');
                    if (colonIndex == -1 || colonIndex > firstSlashIndex) {
                        id = source + ":" + id;
                    }
                }
            }
            return id;
        }

        /**
         * Builds Stage POIs and plain POIs from the "pois" array and skips entries that fail
         * validation. A Stage takes its position from coordinates[coordinate_index].
         */
        @NotNull
        static Route.PointOfInterest[] buildPointsOfInterest(String source, String fullIdOrNull, @NotNull JSONArray poiArr, @NotNull Locations.Coordinates[] coordinates) {
            final List<Route.PointOfInterest> list = new ArrayList<>(32);
            int length = poiArr.length();
            int counter = 0;
            // Counts entries per route id, so POI ids are 1-based positions among non-null entries
            // of that route. Entries skipped later still use up a number, which leaves gaps in the
            // ids.
            Map<String, Integer> ids = new HashMap<>();
            for (int i = 0; i < length; i++) {
                final JSONObject json = poiArr.optJSONObject(i);
                if (json != null) {
                    // When no route id is given, each entry supplies its own through "route_id".
                    // fullId(...) may return null, and the map accepts null as a key.
                    String fullId = fullIdOrNull == null ? fullId(source, json) : fullIdOrNull;
                    Integer prev = ids.get(fullId);
                    int cur = prev == null? 1 : prev + 1;
                    ids.put(fullId, cur);
                    String id = String.valueOf(cur);
                    final String name = json.optString("name", null);
                    final String type = json.optString("type", null);
                    // An entry is a stage when its type is "stage", or "multi" with "stage": true.
                    // A "multi" entry without that flag becomes a plain POI, and every other type
                    // is ignored.
                    if ("stage".equals(type) || ("multi".equals(type) && booleanValue(json, "stage", false))) {
                        // The counter rises before the coordinate index is checked, so a dropped
                        // stage still uses up a default label number.
                        ++counter;
                        final int triggerDistance = 30;
                        // A missing index defaults to 0, the first coordinate of the route.
                        final int coordinateIndex = json.optInt("coordinate_index", 0);
                        final boolean special = booleanValue(json, "special", false);
                        final JSONObject topography = objectValue(json, "topography_metrics", null);
                        final JSONArray transportationsArr = arrayValue(json, "transportations", null);
                        final Route.Transportation[] transportations;
                        if (transportationsArr == null) {
                            transportations = new Route.Transportation[0];
                        } else {
                            final int len = transportationsArr.length();
                            final List<Route.Transportation> lst = new ArrayList<>(length);
                            for (int j = 0; j < len; j++) {
                                final JSONObject transportation = transportationsArr.optJSONObject(j);
                                if (transportation != null) {
                                    final int duration = transportation.optInt("duration");
                                    final Route.Difficulty difficulty = Route.Difficulty.parse(transportation.optString("difficulty", null));
                                    // Unlike at route level, a stage transportation needs only a
                                    // positive duration. Difficulty and image url may be null.
                                    if (duration > 0) {
                                        final JSONObject img = transportation.optJSONObject("img");
                                        final String url = img == null ? null : img.optString("url", null);
                                        lst.add(new Route.Transportation() {
                                            @Override
                                            public Route.Difficulty getDifficulty() {
                                                return difficulty;
                                            }

                                            @Override
                                            public int getDuration() {
                                                return duration;
                                            }

                                            @Override
                                            public String getImageUrl() {
                                                return url == null ? null : Web.Utils.fixEncode(url);
                                            }
                                        });
                                    }
                                }
                            }
                            transportations = lst.toArray(new Route.Transportation[lst.size()]);
                        }
                        // A stage whose index falls outside the decoded coordinates is dropped,
                        // since it has no position.
                        if (coordinateIndex < 0 || coordinateIndex >= coordinates.length) {
                            continue;
                        }
                        final int length_m = topography == null ? 0 : intValue(topography, "length", 0);
                        final int ascent_m = topography == null ? 0 : intValue(topography, "positive_elevation", 0);
                        // "negative_elevation" is negated, so a stored -120 reads as a descent of
                        // 120.
                        final int descent_m = topography == null ? 0 : -intValue(topography, "negative_elevation", 0);
                        final Locations.Coordinates c = coordinates[coordinateIndex];
                        final double lat = c.latitude;
                        final double lng = c.longitude;
                        final JSONArray medias = json.optJSONArray("medias");
                        final Item[] items;
                        if (medias == null) {
                            items = new Item[0];
                        } else {
                            items = buildItems(source, fullId, medias, id);
                        }
                        // Defaults to the 1-based stage count, so the third stage seen is labelled
                        // "3".
                        final String label = stringValue(json, "label", String.valueOf(counter));
                        list.add(new Route.Stage() {

                            @NotNull
                            @Override
                            public String getRouteFullId() {
                                return fullId;
                            }

                            @NotNull
                            @Override
                            public String getId() {
                                return id;
                            }

                            @NotNull
                            @Override
                            public String getName() {
                                return name;
                            }

                            @Override
                            public float getLatitude() {
                                return (float) lat;
                            }

                            @Override
                            public float getLongitude() {
                                return (float) lng;
                            }

                            @NotNull
                            @Override
                            public Item[] getItems() {
                                return items;
                            }

                            @Override
                            public int getCoordinateIndex() {
                                return coordinateIndex;
                            }

                            @Override
                            public int getLength() {
                                return length_m;
                            }

                            @NotNull
                            @Override
                            public Route.Transportation[] getTransportations() {
                                return transportations;
                            }

                            @Override
                            public int getAscent() {
                                return ascent_m;
                            }

                            @Override
                            public int getDescent() {
                                return descent_m;
                            }

                            @NotNull
                            @Override
                            public String getLabel() {
                                return label;
                            }

                            @Override
                            public boolean isSpecial() {
                                return special;
                            }

                            @Override
                            public int getTriggerDistance() {
                                return triggerDistance;
                            }
                        });
                    } else if ("multi".equals(type)) {
                        // A plain POI needs a non-empty name and a geolocation object, and it is
                        // dropped otherwise.
                        final JSONObject geolocation = json.optJSONObject("geolocation");
                        if (name == null || name.length() == 0 || geolocation == null) {
                            continue;
                        }
                        final double lat = geolocation.optDouble("latitude");
                        final double lng = geolocation.optDouble("longitude");
                        // optDouble returns NaN for a missing or non-numeric value, so this drops
                        // POIs without usable coordinates.
                        if (Double.isNaN(lat) || Double.isNaN(lng)) {
                            continue;
                        }
                        final JSONArray medias = json.optJSONArray("medias");
                        final Item[] items;
                        if (medias == null) {
                            items = new Item[0];
                        } else {
                            items = buildItems(source, fullId, medias, id);
                        }
                        // Unlike stages, which always use 30, a plain POI may set its own trigger
                        // distance.
                        final int triggerDistance = json.optInt("trigger_distance", 30);
                        list.add(new Route.PointOfInterest() {

                            @NotNull
                            @Override
                            public String getRouteFullId() {
                                return fullId;
                            }

                            @NotNull
                            @Override
                            public String getId() {
                                return id;
                            }

                            @NotNull
                            @Override
                            public String getName() {
                                return name;
                            }

                            @Override
                            public float getLatitude() {
                                return (float) lat;
                            }

                            @Override
                            public float getLongitude() {
                                return (float) lng;
                            }

                            @NotNull
                            @Override
                            public Item[] getItems() {
                                return items;
                            }

                            @Override
                            public int getTriggerDistance() {
                                return triggerDistance;
                            }
                        });
                    }
                }
            }

            return list.toArray(new Route.PointOfInterest[list.size()]);
        }

        /**
         * Turns the media entries of one POI into Items and changes the JSON objects in place
         * before building them. An entry that fails to build is logged and skipped, so the result
         * may hold fewer items than medias.
         */
        private static Item[] buildItems(String source, String fullId, @NotNull JSONArray medias, @NotNull String poiId) {
            final List<Item> list = new ArrayList<>(4);
            for (int i = 0, length = medias.length(); i < length; i++) {
                final JSONObject json = medias.optJSONObject(i);
                if (json != null) {
                    final String id = json.optString("id", null);
                    // A media entry without an id gets a synthetic one, route id / POI id /
                    // 1-based position, for example "src:/allsheets/detail/7/3/1". It also gets a
                    // default name such as "POI 1" and is built as a detailed item.
                    if (id == null || id.length() == 0) {
                        try {
                            json.put("id", fullId + "/" + poiId + "/" + (i + 1));

                            final String name = json.optString("name", null);
                            if (name == null || name.length() == 0) {
                                json.put("name", "POI " + (i + 1));
                            }
                        } catch (JSONException e) {
                        }
                        try {
                            list.add(Builder.Helper.buildDetailed(source, fullId, json, null));
                        } catch (Exception e) {
                            Log.e("Talrira", "Failed to parse poi item.", e);
                        }
                    } else {
                        try {
                            // A media entry with an id is taken as a reference to another sheet.
                            // Its id is qualified with the source and it is built as an overview.
                            json.put("id", source + ":/allsheets/detail/" + json.getString("id"));
                            list.add(Builder.Helper.buildOverview(source, fullId, json));
                        } catch (Exception e) {
                            Log.e("Talrira", "Failed to parse poi item with id: " + id + ".", e);
                        }
                    }
                }
            }
            return list.toArray(new Item[list.size()]);
        }

        /**
         * Builds observation points that each link to the POIs whose generated ids appear in the
         * entry's "ids" array. Ids with no matching POI are dropped, so a point may end up with no
         * POIs.
         */
        private Route.ObservationPoint[] buildPoints(@NotNull JSONArray array, @NotNull Route.PointOfInterest[] pointsOfInterest) {
            final int length = array.length();
            final List<Route.ObservationPoint> list = new ArrayList<>(length);
            if (length > 0) {
                // Keyed by the generated POI id, so "ids" must hold those position-based strings,
                // such as "1" or "4".
                final Map<String, Route.PointOfInterest> map = new HashMap<>(pointsOfInterest.length);
                for (Route.PointOfInterest poi : pointsOfInterest) {
                    if (poi != null) {
                        map.put(poi.getId(), poi);
                    }
                }
                for (int i = 0; i < length; i++) {
                    final JSONObject json = array.optJSONObject(i);
                    if (json != null) {
                        final JSONObject geolocation = json.optJSONObject("geolocation");
                        final JSONArray ids = json.optJSONArray("ids");
                        final String id = json.optString("id", null);
                        // An entry needs a non-empty id, a non-empty "ids" array and a non-empty
                        // geolocation, and it is skipped otherwise. NaN coordinates are dropped
                        // next.
                        if (id == null || id.length() <= 0 || ids == null || ids.length() <= 0 || geolocation == null || geolocation.length() == 0) {
                            continue;
                        }
                        final double lat = geolocation.optDouble("latitude");
                        final double lng = geolocation.optDouble("longitude");
                        if (!Double.isNaN(lat) && !Double.isNaN(lng)) {
                            final List<Route.PointOfInterest> pois = new ArrayList<>(4);
                            for (int j = 0, len = ids.length(); j < len; j++) {
                                final String poiId = ids.optString(j);
                                if (poiId != null) {
                                    final Route.PointOfInterest poi = map.get(poiId);
                                    if (poi != null) {
                                        pois.add(poi);
                                    }
                                }
                            }
                            final Route.PointOfInterest[] arr = pois.toArray(new Route.PointOfInterest[pois.size()]);
                            list.add(new Route.ObservationPoint() {
                                @NotNull
                                @Override
                                public String getId() {
                                    return id;
                                }

                                @Override
                                public float getLatitude() {
                                    return (float) lat;
                                }

                                @Override
                                public float getLongitude() {
                                    return (float) lng;
                                }

                                @NotNull
                                @Override
                                public Route.PointOfInterest[] getPointsOfInterest() {
                                    return arr;
                                }
                            });
                        }
                    }
                }
            }
            return list.toArray(new Route.ObservationPoint[list.size()]);
        }

        @Override
        public String getLongDescription() {
            return mDescription;
        }

        @NotNull
        @Override
        public Route.Track[] getTracks() {
            return new Route.Track[] {
                    mTrack
            };
        }

        @Override
        public int getRatingCount() {
            return mRatingCount;
        }

        @Override
        public int getRating() {
            return mRating;
        }

        @Override
        public float getLength() {
            return mLength;
        }

        @Override
        public Sheet.Picture[] getPictures() {
            return mPictures;
        }

        @NotNull
        @Override
        public String getCatchphrase() {
            return mCatchPhrase;
        }

        @Override
        public Route.Transportation[] getTransportations() {
            return mTransportations;
        }

        @Override
        public int getTotalQuizQuestionPoints() {
            return mTotalPoints;
        }

        @Override
        public int getTotalQuizQuestionCount() {
            return mTotalQuestions;
        }
    }

    /**
     * Light route form. It has no POIs, observation points or pictures, and a length of -1 when
     * "length" is missing.
     */
    public static class Overview extends GenericBuilder.Overview implements Route.Overview {
        private final Route.Track mTrack;
        private final String mCatchPhrase;
        private final float mLength;
        private final Route.Transportation[] mTransportations;

        Overview(String source, String parentId, @NotNull JSONObject json) {
            super(source, parentId, json);

            mCatchPhrase = stringValue(json, "catchphrase", "");
            mLength = floatValue(json, "length", -1f);

            final String coordsStr = stringValue(json, "coordinates", null);
            // Without "coordinates" the track is null, unlike Detailed, which uses an empty track
            // instead.
            if (coordsStr == null) {
                mTrack = null;
            } else {
                final Locations.Coordinates[] coordinates = RouteBuilder.decode(coordsStr);
                final int color = Color.parseColor(stringValue(json, "color", "#ff7f1c"));
                mTrack = new TrackImpl(coordinates, new Route.PointOfInterest[0], new Route.ObservationPoint[0], color);
            }

            // Same filtering as Detailed: a transportation needs a positive duration, a parsed
            // difficulty and a non-empty image url.
            final JSONArray trans = arrayValue(json, "transportations", null);
            if (trans == null) {
                mTransportations = new Route.Transportation[0];
            } else {
                final int length = trans.length();
                final List<Route.Transportation> list = new ArrayList<>(length);
                for (int i = 0; i < length; i++) {
                    final JSONObject transportation = trans.optJSONObject(i);
                    if (transportation != null) {
                        final int duration = transportation.optInt("duration");
                        final Route.Difficulty difficulty = Route.Difficulty.parse(transportation.optString("difficulty", null));
                        JSONObject thumb = null;
                        if (duration > 0 && difficulty != null && (thumb = transportation.optJSONObject("img")) != null) {
                            final String url = thumb.optString("url", null);
                            if (url != null && url.length() != 0) {
                                list.add(new TransportationImpl(duration, difficulty, Web.Utils.fixEncode(url)));
                            }
                        }
                    }
                }
                mTransportations = list.toArray(new Route.Transportation[list.size()]);
            }
        }

        @Override
        public float getLength() {
            return mLength;
        }

        @Override
        public Sheet.Picture[] getPictures() {
            return new Sheet.Picture[0];
        }

        @NotNull
        @Override
        public String getCatchphrase() {
            return mCatchPhrase;
        }

        @Override
        public Route.Transportation[] getTransportations() {
            return mTransportations;
        }

        /**
         * May return null, when the JSON had no coordinates.
         */
        public Route.Track getTrack() {
            return mTrack;
        }
    }

    /**
     * Immutable holder for a route's coordinates, POIs, observation points and color. It shares
     * the arrays it was given and makes no copies.
     */
    private static class TrackImpl implements Route.Track {
        private final Locations.Coordinates[] mCoordinates;
        private final Route.PointOfInterest[] mPointsOfInterest;
        private final Route.ObservationPoint[] mObservationPoints;
        private final int mColor;

        public TrackImpl(@NotNull Locations.Coordinates[] coordinates, @NotNull Route.PointOfInterest[] pointsOfInterests, @NotNull Route.ObservationPoint[] observationPoints, int color) {
            mCoordinates = coordinates;
            mPointsOfInterest = pointsOfInterests;
            mObservationPoints = observationPoints;
            mColor = color;
        }

        @NotNull
        @Override
        public Locations.Coordinates[] getCoordinates() {
            return mCoordinates;
        }

        @NotNull
        @Override
        public Route.PointOfInterest[] getPointsOfInterest() {
            return mPointsOfInterest;
        }

        @NotNull
        @Override
        public Route.ObservationPoint[] getObservationPoints() {
            return mObservationPoints;
        }

        @Override
        public int getColor() {
            return mColor;
        }

        @NotNull
        @Override
        public Route.Section section(@NotNull String name, @NotNull Route.Detailed parent, @NotNull String startPOIId, @NotNull String finishPOIId) {
            // parent must return this same instance from getTracks(), or the RouteSection
            // constructor throws RuntimeException. The POI ids must be among this track's POIs.
            return new RouteSection(name, parent, this, startPOIId, finishPOIId);
        }
    }

    /**
     * Route-level transportation built only after duration, difficulty and image url have been
     * checked.
     */
    private static class TransportationImpl implements Route.Transportation {
        private final int mDuration;
        private final Route.Difficulty mDifficulty;
        private final String mUrl;

        public TransportationImpl(int duration, @NotNull Route.Difficulty difficulty, @NotNull String url) {
            mDuration = duration;
            mDifficulty = difficulty;
            mUrl = url;
        }

        @NotNull
        @Override
        public String getImageUrl() {
            return mUrl;
        }

        @Override
        public int getDuration() {
            return mDuration;
        }

        @NotNull
        @Override
        public Route.Difficulty getDifficulty() {
            return mDifficulty;
        }
    }
}
