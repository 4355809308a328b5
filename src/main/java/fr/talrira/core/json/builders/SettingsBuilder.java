/*
 * Maps "settings" JSON items to the Settings type. The overview only wraps the JSON. The detailed
 * form reads the offline zones from that JSON each time getOfflineZones is called, so every call
 * builds and returns a fresh array.
 */
package fr.talrira.core.json.builders;

import android.location.Location;

import fr.talrira.core.NotNull;
import fr.talrira.core.types.Settings;

import java.util.List;

import org.json.JSONObject;

public enum SettingsBuilder implements Builder<Settings> {
    /**
     * "settings" items; the JSON lists the offline archives, the app knows what is on the device.
     */
    OVERVIEW(Overview.class), DETAILED(Detailed.class);

    private Class<? extends Settings> mClass;

    SettingsBuilder(Class<? extends Settings> clazz) {
        mClass = clazz;
    }

    @NotNull
    @Override
    public Class<? extends Settings> getItemClass() {
        return mClass;
    }

    static class Overview extends GenericBuilder.Overview implements Settings.Overview {

        Overview(String source, String parentId, @NotNull JSONObject data) {
            super(source, parentId, data);
        }
    }

    /**
     * Offline zones from "offline": [{"label", "size", "map": {"url", "size", "version"}}].
     */
    static class Detailed extends GenericBuilder.Detailed implements Settings.Detailed {

        Detailed(String source, String parentId, @NotNull JSONObject data, Location location) {
            super(source, parentId, data);
        }

        @NotNull
        @Override
        public Settings.OfflineZone[] getOfflineZones() {
            final List<JSONObject> zones = objects(getJSON(), "offline");
            final Settings.OfflineZone[] result = new Settings.OfflineZone[zones.size()];
            for (int i = 0; i < result.length; i++) {
                final JSONObject zone = zones.get(i);
                // The zone's nested "map" object supplies the download size and version, while the
                // zone's own "size" is a separate value.
                final JSONObject map = objectValue(zone, "map");
                // Arguments in order: label, zone size, url taken from the zone's "map", map size
                // and map version, with numbers defaulting to 0;
                // {"label":"P","size":5,"map":{"size":3,"version":2}} gives OfflineZone("P", 5,
                // urlValue(zone, "map"), 3, 2).
                result[i] = new Settings.OfflineZone(stringValue(zone, "label", ""), longValue(zone, "size", 0),
                        urlValue(zone, "map"), longValue(map, "size", 0), intValue(map, "version", 0));
            }
            return result;
        }
    }
}
