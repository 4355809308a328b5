/*
 * Abstract base for bus route selector overview extensions. It takes the generic overview fields
 * from GenericBuilder.Overview and leaves the rest of BusRouteSelector.Overview to subclasses.
 */
package fr.talrira.core.json.builders;

import fr.talrira.core.NotNull;
import fr.talrira.core.json.builders.busrouteselector.BusRouteSelector;

import org.json.JSONObject;

public abstract class BusRouteSelectorOverviewExtension
        extends GenericBuilder.Overview implements BusRouteSelector.Overview {

    public BusRouteSelectorOverviewExtension(String source, String parentId, @NotNull JSONObject data) {
        super(source, parentId, data);
    }
}
