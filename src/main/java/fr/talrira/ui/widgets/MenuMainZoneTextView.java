/*
 * A text view that differs from its parent only by returning the shared
 * AssetsTypeface.MenuMainZone instance from getAssetsTypeface; its three constructors pass their
 * arguments straight through.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;

import fr.talrira.core.NotNull;
import fr.talrira.ui.AssetsTypeface;

public final class MenuMainZoneTextView extends AssetsTypefaceTextView {

    public MenuMainZoneTextView(@NotNull final Context context) {
        super(context);
    }

    public MenuMainZoneTextView(@NotNull final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public MenuMainZoneTextView(@NotNull final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @NotNull
    @Override
    protected final AssetsTypeface getAssetsTypeface() {
        // Every call returns the same singleton, so no typeface is created for each view.
        return AssetsTypeface.MenuMainZone.INSTANCE;
    }

}
