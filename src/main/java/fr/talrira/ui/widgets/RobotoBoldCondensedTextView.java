/*
 * Supplies the bold condensed font asset as its AssetsTypeface to the AssetsTypefaceTextView base
 * class, with the two usual view constructors.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;

import fr.talrira.core.NotNull;
import fr.talrira.ui.AssetsTypeface;

/**
 * Text view that draws with the Roboto bold condensed typeface (assets/fonts/RobotoCondensed-Bold.ttf).
 */
public class RobotoBoldCondensedTextView extends AssetsTypefaceTextView {

    /**
     * Static, so a single Font object serves every instance of this view.
     */
    private static final AssetsTypeface FONT = new AssetsTypeface.Font("fonts/RobotoCondensed-Bold.ttf");

    public RobotoBoldCondensedTextView(@NotNull final Context context) {
        super(context);
    }

    public RobotoBoldCondensedTextView(@NotNull final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @NotNull
    @Override
    protected AssetsTypeface getAssetsTypeface() {
        return FONT;
    }
}
