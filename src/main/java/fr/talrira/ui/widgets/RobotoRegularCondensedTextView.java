/*
 * Supplies the regular condensed font asset as its AssetsTypeface to the AssetsTypefaceTextView
 * base class, with a Context-only constructor.
 */
package fr.talrira.ui.widgets;

import android.content.Context;

import fr.talrira.core.NotNull;
import fr.talrira.ui.AssetsTypeface;

/**
 * Text view that draws with the Roboto regular condensed typeface (assets/fonts/RobotoCondensed-Regular.ttf).
 */
public class RobotoRegularCondensedTextView extends AssetsTypefaceTextView {

    /**
     * Static, so every instance shares one Font object.
     */
    private static final AssetsTypeface FONT = new AssetsTypeface.Font("fonts/RobotoCondensed-Regular.ttf");

    public RobotoRegularCondensedTextView(@NotNull final Context context) {
        super(context);
    }

    @NotNull
    @Override
    protected AssetsTypeface getAssetsTypeface() {
        return FONT;
    }
}
