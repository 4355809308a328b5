/*
 * Each constructor lets TextView set itself up, then applies the typeface that getAssetsTypeface
 * names, loaded through the context.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import fr.talrira.core.NotNull;
import fr.talrira.ui.AssetsTypeface;

/**
 * Text view that draws with the typeface that its subclass names.
 */
public abstract class AssetsTypefaceTextView extends TextView {

    public AssetsTypefaceTextView(@NotNull final Context context) {
        super(context);
        // This call runs before a subclass's own field initialisers have run, so getAssetsTypeface
        // must not depend on the subclass's fields.
        setTypeface(getAssetsTypeface().getTypeface(context));
    }

    public AssetsTypefaceTextView(@NotNull final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setTypeface(getAssetsTypeface().getTypeface(context));
    }

    public AssetsTypefaceTextView(@NotNull final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        setTypeface(getAssetsTypeface().getTypeface(context));
    }

    @NotNull
    protected abstract AssetsTypeface getAssetsTypeface();
}
