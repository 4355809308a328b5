/*
 * Binds the full map to the mapview_v2 layout of controls and adds nothing beyond it.
 */
package fr.talrira.ui.widgets;

import android.content.Context;

import fr.talrira.core.NotNull;
import fr.talrira.ui.R;

/**
 * A full map with the controls of the mapview_v2 layout.
 */
public class FullMapView<T> extends AbstractFullMapView<T> {

    public FullMapView(@NotNull Context context, int id) {
        super(context, id, R.layout.mapview_v2);
    }
}
