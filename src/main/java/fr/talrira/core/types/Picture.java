/*
 * An item whose overview gives the URL of one picture for the gallery.
 */
package fr.talrira.core.types;

import fr.talrira.core.NotNull;

/**
 * A single picture, opened in the pictures gallery.
 */
public interface Picture extends Item {

    interface Overview extends Picture, Item.Overview {
    }

    @NotNull
    String getUrl();
}
