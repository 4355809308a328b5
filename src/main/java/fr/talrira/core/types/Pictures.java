package fr.talrira.core.types;

import fr.talrira.core.NotNull;

/**
 * An item holding several pictures, each with a name and a URL.
 */
public interface Pictures extends Item {

    /**
     * A Pictures overview interface to be displayed in a list.
     */
    interface Overview extends Pictures, Item.Overview {
    }

    /**
     * A Pictures detailed interface to be displayed as the current selection.
     */
    interface Detailed extends Pictures, Item.Detailed {
        /**
         * All the names of the pictures.
         */
        @NotNull
        String[] getPictureNames();

        /**
         * All the URLs of the pictures.
         */
        @NotNull
        String[] getPictureUrls();
    }
}
