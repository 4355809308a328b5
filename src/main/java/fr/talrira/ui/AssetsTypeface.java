package fr.talrira.ui;

import android.content.Context;
import android.graphics.Typeface;

import fr.talrira.core.NotNull;

/**
 * A typeface read once from the app's assets.
 */
public interface AssetsTypeface {

    @NotNull
    Typeface getTypeface(@NotNull Context context);

    /**
     * The typeface of a font file in the assets.
     */
    class Font implements AssetsTypeface {

        private final String mPath;
        private Typeface mTypeface;

        public Font(@NotNull String path) {
            mPath = path;
        }

        @NotNull
        @Override
        public synchronized Typeface getTypeface(@NotNull Context context) {
            if (mTypeface == null) {
                mTypeface = Typeface.createFromAsset(context.getAssets(), mPath);
            }
            return mTypeface;
        }
    }

    /**
     * The typeface of the zone labels in the side menu.
     */
    final class MenuMainZone {

        public static final AssetsTypeface INSTANCE = new Font("fonts/MenuMainZone.ttf");

        private MenuMainZone() {
        }
    }
}
