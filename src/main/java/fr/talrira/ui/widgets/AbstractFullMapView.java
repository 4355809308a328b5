/*
 * Stacks a layout of map controls over the map that MapViewV2 builds, and shows or hides two of
 * those controls on request.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import fr.talrira.core.NotNull;
import fr.talrira.ui.R;

/**
 * A map with the controls of a full map over it, from a layout: the buttons of map_buttons
 * (map_center, map_fit_to_pins, map_fit_to_pins_and_location, under the filter bar's
 * placeholder), the update bar map_update_bar and the bottom bar map_bottom_bar (the pager
 * map_pager and the button map_load_more). Their users bind them.
 */
public abstract class AbstractFullMapView<T> extends MapViewV2<T> {

    public AbstractFullMapView(@NotNull Context context, int id, int layout) {
        super(context);
        setId(id);
        // The inflated views are added after the map view that MapViewV2 has already added, so
        // they are drawn above it.
        LayoutInflater.from(context).inflate(layout, this, true);
    }

    /**
     * The buttons show only while the map is expanded, not while it is a list's header.
     */
    public void onMapExpanded(boolean expanded) {
        View buttons = findViewById(R.id.map_buttons);
        // When the layout has no view with this id, the call does nothing.
        if (buttons != null) {
            buttons.setVisibility(expanded ? VISIBLE : GONE);
        }
    }

    /**
     * Room at the top of the buttons for the filter bar that lies over the map.
     */
    public void setVisibilityFilterBarPlaceholder(int visibility) {
        View placeholder = findViewById(R.id.map_filter_bar_placeholder);
        if (placeholder != null) {
            placeholder.setVisibility(visibility);
        }
    }
}
