package fr.talrira.core.types;

import fr.talrira.core.NotNull;

/**
 * A video to play.
 */
public interface Video extends Item {

    interface Detailed extends Video, Item.Detailed {
    }

    @NotNull
    String getUrl();
}
