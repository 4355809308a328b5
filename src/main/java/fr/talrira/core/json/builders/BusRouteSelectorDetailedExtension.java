/*
 * Abstract base for detailed bus route selector extensions. It takes the generic detailed fields
 * from GenericBuilder.Detailed and leaves the rest of BusRouteSelector.Detailed to subclasses.
 */
package fr.talrira.core.json.builders;

import fr.talrira.core.NotNull;
import fr.talrira.core.json.builders.busrouteselector.BusRouteSelector;

import org.json.JSONObject;

public abstract class BusRouteSelectorDetailedExtension
        extends GenericBuilder.Detailed implements BusRouteSelector.Detailed {

    public BusRouteSelectorDetailedExtension(String source, String parentId, @NotNull JSONObject data) {
        super(source, parentId, data);
    }
}
