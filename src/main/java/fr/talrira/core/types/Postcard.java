package fr.talrira.core.types;

import fr.talrira.core.NotNull;

/**
 * An entry that opens the postcard screen with the frames at its URL.
 */
public interface Postcard extends Item {

    interface Overview extends Postcard, Item.Overview {
    }

    @NotNull
    String getUrl();
}
