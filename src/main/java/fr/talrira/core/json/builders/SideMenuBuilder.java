/*
 * Describes a source's side menu. The enum's single constant hands out the Detailed class, and
 * Detailed reads a menu's JSON into a list of entry overviews and an array of zones. Its
 * constructor has a side effect: it stores the zones in the app-wide App.Sources.ZONES, so the
 * menu built last decides the zones seen there.
 */
package fr.talrira.core.json.builders;

import android.location.Location;

import fr.talrira.core.App;
import fr.talrira.core.NotNull;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.SideMenu;

import java.util.List;

import org.json.JSONObject;

public enum SideMenuBuilder implements Builder<SideMenu> {
    /**
     * "sidebar" detailed items.
     */
    DETAILED(Detailed.class);

    private Class<? extends SideMenu> mClass;

    SideMenuBuilder(Class<? extends SideMenu> clazz) {
        mClass = clazz;
    }

    @NotNull
    @Override
    public Class<? extends SideMenu> getItemClass() {
        return mClass;
    }

    /**
     * Entries from "content", zones from "zones" ({"label", "id"}). Building it publishes its
     * zones as App.Sources.ZONES.
     */
    static class Detailed extends GenericBuilder.Detailed implements SideMenu.Detailed {
        private final List<Item.Overview> mEntries;
        private final SideMenu.Zone[] mZones;

        Detailed(String source, String parentId, @NotNull JSONObject json, Location location) {
            super(source, parentId, json);
            // Each entry is built with this menu's own full id as its parent id.
            mEntries = HomeBuilder.overviews(source, getFullId(), arrayValue(json, "content"));
            final List<JSONObject> zones = objects(json, "zones");
            mZones = new SideMenu.Zone[zones.size()];
            for (int i = 0; i < mZones.length; i++) {
                final String id = stringValue(zones.get(i), "id");
                // A zone without "label" gets an empty label. A zone without "id" keeps a null id
                // instead of a full id built from null.
                mZones[i] = new SideMenu.Zone(stringValue(zones.get(i), "label", ""), id == null ? null : GenericBuilder.Base.fullId(source, id));
            }
            App.Sources.ZONES.set(mZones);
        }

        @NotNull
        @Override
        public List<? extends Item.Overview> getEntries() {
            return mEntries;
        }

        @NotNull
        @Override
        public SideMenu.Zone[] getZones() {
            return mZones;
        }
    }
}
