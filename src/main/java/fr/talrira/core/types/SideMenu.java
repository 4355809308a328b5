package fr.talrira.core.types;

import fr.talrira.core.NotNull;

import java.util.List;

/**
 * The side menu: its entries and the zones (other sources) that the app covers.
 */
public interface SideMenu extends Item {

    interface Detailed extends SideMenu, Item.Detailed {

        @NotNull
        List<? extends Item.Overview> getEntries();

        @NotNull
        Zone[] getZones();
    }

    final class Zone {

        /**
         * The zone's source name, which also names its offline map.
         */
        public final String label;
        /**
         * The full id of the item that opens the zone.
         */
        public final String id;

        public Zone(@NotNull String label, String id) {
            this.label = label;
            this.id = id;
        }
    }
}
