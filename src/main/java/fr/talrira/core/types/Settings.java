package fr.talrira.core.types;

import fr.talrira.core.NotNull;

/**
 * The settings screen: offline data and accounts.
 */
public interface Settings extends Item {

    interface Overview extends Settings, Item.Overview {
    }

    interface Detailed extends Settings, Item.Detailed {

        /**
         * The zones whose data can be downloaded for offline use.
         */
        @NotNull
        OfflineZone[] getOfflineZones();
    }

    /**
     * A zone's offline archives: its content (the server's zip of the source, which Updater
     * fetches by the source name) and its MBTiles map (none when mapUrl is null).
     */
    final class OfflineZone {

        /**
         * The zone's source name.
         */
        public final String label;
        public final long size;
        public final String mapUrl;
        public final long mapSize;
        public final int mapVersion;

        public OfflineZone(@NotNull String label, long size, String mapUrl, long mapSize, int mapVersion) {
            this.label = label;
            this.size = size;
            this.mapUrl = mapUrl;
            this.mapSize = mapSize;
            this.mapVersion = mapVersion;
        }
    }
}
