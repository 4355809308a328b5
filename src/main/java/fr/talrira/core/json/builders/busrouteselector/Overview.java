/*
 * Overview of a bus route selector that, as soon as it is constructed, requests its detailed item
 * from Version.CURRENT under its own full id. Both outcomes map to DummyEvent, a constant with no
 * data, so no listener receives the item or an error from this request.
 */
package fr.talrira.core.json.builders.busrouteselector;

import fr.talrira.core.Events;
import fr.talrira.core.NotNull;
import fr.talrira.core.Requests;
import fr.talrira.core.Version;
import fr.talrira.core.json.builders.BusRouteSelectorOverviewExtension;

import org.json.JSONObject;

public class Overview extends BusRouteSelectorOverviewExtension
{
   public Overview(String source, String parentId, @NotNull JSONObject jo)
   {
      super(source, parentId, jo);

      Version.CURRENT.requestItem(source, parentId, getFullId() , new Requests.ItemEventCreator<BusRouteSelector.Detailed>()
      {
         @Override
         public Events.Event success(int requestId,@NotNull BusRouteSelector.Detailed item)
         {
            return DummyEvent.INSTANCE;
         }

         @Override
         public Events.Event failure(int requestId)
         {
            return DummyEvent.INSTANCE;
         }
      });
   }

   /**
    * Single shared placeholder event carrying no data.
    */
   private enum DummyEvent implements Events.Event {INSTANCE}
}
