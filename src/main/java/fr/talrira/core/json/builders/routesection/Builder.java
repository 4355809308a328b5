/*
 * Turns a route section item into a selection. The constructor builds the whole route from the
 * embedded JSON and keeps only the section between two points of interest, which getSelection
 * returns.
 */
package fr.talrira.core.json.builders.routesection;

import android.location.Location;

import fr.talrira.core.NotNull;
import fr.talrira.core.json.builders.GenericBuilder;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Route;
import fr.talrira.core.types.SelectorEndPoint;

import org.json.JSONObject;

/**
 * Builds "routesection" items: selectors of a section of a route.
 */
public class Builder
{
   /**
    * Selects the part of the first track of "route" (a route's JSON) that runs from the point of
    * interest with id "start" to the one with id "finish"; the section is named "name", or after
    * the route. Builder.Helper returns the section in place of this item.
    */
   public static class Detailed extends GenericBuilder.Detailed implements Item.Selector
   {
      private final Route.Section mSection;

      public Detailed(@NotNull String source, String parentId, @NotNull JSONObject json, Location location)
      {
         super(source,parentId,json);
         // The route gets this item's full id as its parent and the given location; it is kept
         // only long enough to cut the section.
         Route.Detailed route = fr.talrira.core.json.builders.Builder.Helper.buildDetailed(source,getFullId(),objectValue(json,"route"),location);
         // Only the first track is used. A missing "start" or "finish" is passed as an empty id.
         mSection = route.getTracks()[0].section(stringValue(json,"name",route.getName()),route,stringValue(json,"start",""),stringValue(json,"finish",""));
      }

      @NotNull
      @Override
      public SelectorEndPoint getSelection()
      {
         return mSection;
      }
   }
}
