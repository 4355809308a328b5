/*
 * Maps "message" JSON items to the Message type: the single DETAILED constant hands out the
 * Detailed class, which wraps an item's source, parent id and JSON and reads its text from that
 * JSON.
 */
package fr.talrira.core.json.builders;

import android.location.Location;

import fr.talrira.core.NotNull;
import fr.talrira.core.types.Message;

import org.json.JSONObject;

public enum MessageBuilder implements Builder<Message> {
    /**
     * "message" detailed items: a "text".
     */
    DETAILED(Detailed.class);

    private Class<? extends Message> mClass;

    MessageBuilder(Class<? extends Message> clazz) {
        mClass = clazz;
    }

    @NotNull
    @Override
    public Class<? extends Message> getItemClass() {
        return mClass;
    }

    static class Detailed extends GenericBuilder.Detailed implements Message.Detailed {

        Detailed(String source, String parentId, @NotNull JSONObject data, Location location) {
            super(source, parentId, data);
        }

        @NotNull
        @Override
        public String getText() {
            // Read again on every call rather than cached; a missing "text" falls back to an empty
            // string to keep the @NotNull contract.
            return stringValue(getJSON(), "text", "");
        }
    }
}
