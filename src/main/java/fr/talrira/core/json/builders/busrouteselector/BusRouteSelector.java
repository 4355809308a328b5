/*
 * Marker item types for the bus route selector; its overview form is also hidden, its detailed
 * form is an ordinary detailed item.
 */
package fr.talrira.core.json.builders.busrouteselector;

import fr.talrira.core.types.Item;

public interface BusRouteSelector extends Item
{
   public interface Overview extends BusRouteSelector, Item.Overview, Item.Hidden {}
   public interface Detailed extends BusRouteSelector, Item.Detailed {}
}
