/*
 * A playable item whose detailed form gives the URL of its sound.
 */
package fr.talrira.core.types;

import fr.talrira.core.NotNull;

/**
 * A sound to play, such as a guide's comment.
 */
public interface Audio extends Item {

    interface Detailed extends Audio, Item.Detailed {
    }

    @NotNull
    String getUrl();
}
