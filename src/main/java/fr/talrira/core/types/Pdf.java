/*
 * An item whose overview gives the URL of a PDF document to open.
 */
package fr.talrira.core.types;

import fr.talrira.core.NotNull;

/**
 * A PDF document, opened by the app that views its URL.
 */
public interface Pdf extends Item {

    interface Overview extends Pdf, Item.Overview {
    }

    @NotNull
    String getUrl();
}
