/*
 * Reuses WebView's URL constructor, so a panorama gets the same JavaScript-enabled browser view as
 * a web item and loads the panorama's URL at once.
 */
package fr.talrira.ui.views;

import android.annotation.SuppressLint;
import android.content.Context;

import fr.talrira.core.NotNull;
import fr.talrira.core.types.Panorama;
import fr.talrira.ui.fragments.ItemFragment;

/**
 * Shows a panorama: the interactive page at its URL.
 */
@SuppressLint("ViewConstructor")
public class PanoramaView extends WebView {

    public PanoramaView(@NotNull Context context, @NotNull Panorama.Detailed panorama, @NotNull ItemFragment<?> fragment) {
        super(context, panorama.getUrl());
    }
}
