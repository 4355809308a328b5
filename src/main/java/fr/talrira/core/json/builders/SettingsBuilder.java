package fr.talrira.core.json.builders;

import android.location.Location;

import fr.talrira.core.NotNull;
import fr.talrira.core.types.Settings;

import org.json.JSONObject;

public enum SettingsBuilder implements Builder<Settings> {
    /**
     * "settings" items; the settings screen reads its state from the app, not from the JSON.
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

    static class Detailed extends GenericBuilder.Detailed implements Settings.Detailed {

        Detailed(String source, String parentId, @NotNull JSONObject data, Location location) {
            super(source, parentId, data);
        }
    }
}
