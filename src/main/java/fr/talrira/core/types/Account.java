/*
 * Marks the user's own lists. Alerts and people overviews are both GenericBuilder.Overview built
 * from a source, parent id and JSON, and differ only in their type, which lets code tell them
 * apart.
 */
package fr.talrira.core.types;

import fr.talrira.core.NotNull;
import fr.talrira.core.json.builders.GenericBuilder;

import org.json.JSONObject;

/**
 * The user's own entries: alerts and people.
 */
public interface Account extends Item {

    interface Overview extends Account, Item.Overview {
    }

    class AlertsOverview extends GenericBuilder.Overview implements Overview {

        AlertsOverview(String source, String parentId, @NotNull JSONObject data) {
            super(source, parentId, data);
        }
    }

    class PeopleOverview extends GenericBuilder.Overview implements Overview {

        PeopleOverview(String source, String parentId, @NotNull JSONObject data) {
            super(source, parentId, data);
        }
    }
}
