/*
 * Turns the "content" array of a bus route selector's JSON into detailed routes and, when at least
 * one is built, installs them as the current route section in Selection.MANAGER.
 * BusRoutesSelection merges the tracks of all those routes into one Route.Section and rewraps
 * every point of interest. Each rewrapped point gets an id numbered across the whole selection and
 * a link back to the route that owns it. The section can be saved to an Android Bundle and rebuilt
 * from one. Rebuilding goes back through the constructor, so ids come out the same as long as the
 * routes keep their order.
 */
package fr.talrira.core.json.builders.busrouteselector;

import android.location.Location;
import android.os.Bundle;

import fr.talrira.core.Bundleable;
import fr.talrira.core.Locations;
import fr.talrira.core.NotNull;
import fr.talrira.core.Selection;
import fr.talrira.core.json.builders.BusRouteSelectorDetailedExtension;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Route;
import fr.talrira.core.types.Sheet;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holder for the nested builder types; it has no state of its own.
 */
public class Builder
{
   /**
    * Detailed bus route selector item whose construction can also replace the route section held
    * by Selection.MANAGER, so building one has a global side effect.
    */
   public static class Detailed extends BusRouteSelectorDetailedExtension implements BusRouteSelector.Detailed
   {
      public Detailed(@NotNull String source, String parentId, @NotNull JSONObject json, Location location)
      {
         // super reads the common item fields first, so getFullId() is ready below to serve as the
         // parent id of every child route.
         super(source,parentId,json);
         JSONArray routes = arrayValue(json,"content");
         // Capacity matches the array length, but entries that are not JSON objects are skipped,
         // so the list may end up shorter.
         List<Route.Detailed> selectedRoutes = new ArrayList<>(routes.length());
         for(int i=0;i<routes.length();++i)
         {
            // optJSONObject yields null for a non-object entry rather than throwing, which the
            // null check below relies on.
            JSONObject details = routes.optJSONObject(i);
            if(details!=null)
            {
               // Each route is built with this selector's full id as its parent and no location.
               selectedRoutes.add(fr.talrira.core.json.builders.Builder.Helper.buildDetailed(source,getFullId(),details,null));
            }
         }
         // With an empty content array, or one holding no objects, Selection.MANAGER is not called
         // at all, which keeps BusRoutesSelection's non-empty precondition.
         if(selectedRoutes.size()>0)
            Selection.MANAGER.setRouteSection(new BusRoutesSelection(source,getFullId(),selectedRoutes));
      }
   }


   /**
    * Read-only Route.Section over several detailed routes. Most descriptive getters return fixed
    * empty, zero or null values; only the source, parent id, ids and tracks carry data.
    */
   public static class BusRoutesSelection implements Route.Section
   {
      /**
       * Kept in the given order; toBundle writes routes in this order and the point numbering
       * follows it.
       */
      private final List<Route.Detailed> mRoutes;
      private final String mParentId;
      private final String mSource;
      /**
       * Flattened tracks of every route, built once in the constructor.
       */
      private final Route.Track[] mTracks;


      /**
       * Precondition: routes is non-empty, checked by the assert only when assertions are enabled.
       */
      public BusRoutesSelection(@NotNull String source, @NotNull String parent_id, List<Route.Detailed> routes)
      {
         assert routes.size()>0;
         mRoutes = routes;
         mSource = source;
         mParentId = parent_id;
         // First pass sizes the flat track array as the sum of every route's track count.
         int total_tracks = 0;
         for(Route.Detailed route : mRoutes)
            total_tracks+=route.getTracks().length;
         final Route.Track[] new_tracks = new Route.Track[total_tracks];
         // Starts at -1 because the store below uses a pre-increment, so the first track lands at
         // index 0.
         int count_tracks = -1;
         // Shared across all routes and tracks so numbering never restarts: a first route with 3
         // points and a second with 2 give ids "1" to "5".
         int poi_id = 0;
         for(final Route.Detailed route : mRoutes)
         {
            for(final Route.Track track : route.getTracks())
            {
               final Route.PointOfInterest[] pois = track.getPointsOfInterest();
               final Route.PointOfInterest[] new_pois = new Route.PointOfInterest[pois.length];
               for(int i=0;i<pois.length; ++i)
               {
                  // Incremented before use, so the first id is "1".
                  ++poi_id;
                  final String uid_poi = String.valueOf(poi_id);
                  final Route.PointOfInterest poi = pois[i];
                  // Stages keep their stage-specific data through a wrapper of the same kind; any
                  // other point becomes a plain PointOfInterest wrapper.
                  if(poi instanceof Route.Stage)
                  {
                     final Route.Stage stage = (Route.Stage)poi;
                     // Every getter delegates to the source stage except getRouteFullId, which
                     // names the route being walked, and getId, which returns the selection-wide
                     // number.
                     new_pois[i] = new Route.Stage()
                     {
                        @Override
                        public String getRouteFullId()
                        {
                           return route.getFullId();
                        }

                        @Override
                        public int getCoordinateIndex()
                        {
                           return stage.getCoordinateIndex();
                        }

                        @Override
                        public int getLength()
                        {
                           return stage.getLength();
                        }

                        @Override
                        public int getAscent()
                        {
                           return stage.getAscent();
                        }

                        @Override
                        public int getDescent()
                        {
                           return stage.getDescent();
                        }

                        @Override
                        public String getLabel()
                        {
                           return stage.getLabel();
                        }

                        @Override
                        public boolean isSpecial()
                        {
                           return stage.isSpecial();
                        }

                        @Override
                        public String getName()
                        {
                           return stage.getName();
                        }

                        @Override
                        public float getLatitude()
                        {
                           return stage.getLatitude();
                        }

                        @Override
                        public float getLongitude()
                        {
                           return stage.getLongitude();
                        }

                        @Override
                        public Item[] getItems()
                        {
                           return stage.getItems();
                        }

                        @Override
                        public int getTriggerDistance()
                        {
                           return stage.getTriggerDistance();
                        }

                        @Override
                        public Route.Transportation[] getTransportations()
                        {
                           return stage.getTransportations();
                        }

                        @Override
                        public String getId()
                        {
                           return uid_poi;
                        }
                     };
                  }
                  else
                  {
                     // Same delegation for non-stage points, again swapping in the owning route's
                     // id and the new number.
                     new_pois[i] = new Route.PointOfInterest()
                     {
                        @Override
                        public String getRouteFullId()
                        {
                           return route.getFullId();
                        }

                        @Override
                        public String getName()
                        {
                           return poi.getName();
                        }

                        @Override
                        public float getLatitude()
                        {
                           return poi.getLatitude();
                        }

                        @Override
                        public float getLongitude()
                        {
                           return poi.getLongitude();
                        }

                        @Override
                        public Item[] getItems()
                        {
                           return poi.getItems();
                        }

                        @Override
                        public int getTriggerDistance()
                        {
                           return poi.getTriggerDistance();
                        }

                        @Override
                        public String getId()
                        {
                           return uid_poi;
                        }
                     };
                  }
               }
               // The wrapped track shares coordinates and colour with the source but exposes only
               // the renumbered points.
               new_tracks[++count_tracks] = new Route.Track()
               {

                  @Override
                  public Locations.Coordinates[] getCoordinates()
                  {
                     return track.getCoordinates();
                  }

                  @Override
                  public int getColor()
                  {
                     return track.getColor();
                  }

                  @Override
                  public Route.ObservationPoint[] getObservationPoints()
                  {
                     // Observation points are not carried into the selection.
                     return new Route.ObservationPoint[0];
                  }

                  @Override
                  public Route.Section section(@NotNull String name, @NotNull Route.Detailed parent, @NotNull String startPOIId, @NotNull String finishPOIId)
                  {
                     // A merged track cannot be cut into a sub-section; any caller gets
                     // UnsupportedOperationException.
                     throw new UnsupportedOperationException();
                  }

                  @Override
                  public Route.PointOfInterest[] getPointsOfInterest()
                  {
                     return new_pois;
                  }
               };
            }
         }
         mTracks = new_tracks;
      }

      @Override
      public Route.Detailed getParentRoute()
      {
         // Returns null, because the selection spans several routes rather than one parent.
         return null;
      }

      @Override
      public Route.Overview simplify()
      {
         return null;
      }

      @Override
      public int getRatingCount()
      {
         return 0;
      }

      @Override
      public int getRating()
      {
         return 0;
      }

      @Override
      public String getLongDescription()
      {
         return null;
      }

      @Override
      public int getTotalQuizQuestionPoints()
      {
         return 0;
      }

      @Override
      public int getTotalQuizQuestionCount()
      {
         return 0;
      }

      @Override
      public Item.Comment[] getComments()
      {
         return new Item.Comment[0];
      }

      @Override
      public Item.Deal[] getDeals()
      {
         return new Item.Deal[0];
      }

      @Override
      public Route.Transportation[] getTransportations()
      {
         return new Route.Transportation[0];
      }

      @Override
      public String getCatchphrase()
      {
         return null;
      }

      @Override
      public float getLength()
      {
         return 0;
      }

      @Override
      public String getType()
      {
         return "busrouteselector";
      }

      @Override
      public String getName()
      {
         return "busroutes";
      }

      @Override
      public String getFullId()
      {
         // Derived from the parent id: a parent "a/b" gives "a/b/selection".
         return getParentId()+"/selection";
      }

      @Override
      public String getSource()
      {
         return mSource;
      }

      @Override
      public String getParentId()
      {
         return mParentId;
      }

      @Override
      public Sheet.Picture[] getPictures()
      {
         return new Sheet.Picture[0];
      }

      @Override
      public Route.Track[] getTracks()
      {
         return mTracks;
      }

      @Override
      @NotNull
      public Bundle toBundle()
      {
         // Stores only the constructor's inputs plus CLASSNAME; tracks are not stored because
         // fromBundle rebuilds them. Routes go under keys ROUTE_0 to ROUTE_(n-1), each as its own
         // toBundle output.
         Bundle b = new Bundle();
         b.putString("CLASSNAME",BusRoutesSelection.class.getName());
         b.putString("SOURCE",mSource);
         b.putString("PARENT_ID",mParentId);
         int count = mRoutes.size();
         b.putInt("ROUTE_COUNT",count);
         for(int i=0;i<count;++i)
         {
            Route.Detailed route = mRoutes.get(i);
            b.putBundle("ROUTE_"+i,route.toBundle());
         }
         return b;
      }

      @NotNull
      public static BusRoutesSelection fromBundle(@NotNull Bundle b)
      {
         // Mirror of toBundle: reads source, parent id and count, then each ROUTE_i bundle;
         // missing keys are caught only by the asserts.
         String source = b.getString("SOURCE",null);
         assert source!=null;
         String parentId = b.getString("PARENT_ID",null);
         assert parentId!=null;
         int count = b.getInt("ROUTE_COUNT",-1);
         assert count>0;
         List<Route.Detailed> routes = new ArrayList<>(count);
         for(int i=0;i<count;++i)
         {
            Bundle bundle = b.getBundle("ROUTE_"+i);
            assert bundle!=null;
            // Bundleable.Extractor turns each nested bundle back into an object, which is cast to
            // Route.Detailed.
            Route.Detailed route = (Route.Detailed) Bundleable.Extractor.fromBundle(bundle);
            assert route!=null;
            routes.add(route);
         }
         // Going back through the constructor regenerates the tracks and point ids from the
         // restored routes.
         return new BusRoutesSelection(source,parentId,routes);
      }
   }
}
