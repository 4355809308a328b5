/*
 * An item that offers a deal; its overview also names the deal through getOffer.
 */
package fr.talrira.core.types;

import fr.talrira.core.NotNull;

/**
 * A sheet that offers a deal.
 */
public interface Coupon extends Item {

    interface Overview extends Coupon, Item.Overview {

        /**
         * The name of the deal.
         */
        @NotNull
        String getOffer();
    }
}
