package fr.talrira.core.types;

import fr.talrira.core.NotNull;

/**
 * An interactive item, for displaying panoramas.
 */
public interface Panorama extends Item {

    /**
     * The simplest panorama interface available (overview).
     */
    interface Overview extends Panorama, Item.Overview {
    }

    /**
     * A detailed panorama.
     */
    interface Detailed extends Panorama, Item.Detailed {
    }

    /**
     * Returns the URL of the panorama.
     */
    @NotNull
    String getUrl();
}
