package fr.talrira.core.types;

/**
 * The settings screen: offline data and accounts.
 */
public interface Settings extends Item {

    interface Overview extends Settings, Item.Overview {
    }

    interface Detailed extends Settings, Item.Detailed {
    }
}
