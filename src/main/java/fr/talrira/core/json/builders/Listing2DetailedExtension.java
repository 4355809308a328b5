/*
 * Abstract base for detailed "listing2" extensions, reusing the listing implementation.
 */
package fr.talrira.core.json.builders;

import android.location.Location;

import fr.talrira.core.Bundleable;
import fr.talrira.core.NotNull;

import java.util.List;

import org.json.JSONObject;

public abstract class Listing2DetailedExtension
        extends ListingBuilder.Detailed {

    /**
     * Matches the (source, parentId, JSONObject, Location) signature that Builder.Helper reflects
     * on for detailed items.
     */
    public Listing2DetailedExtension(String source, String parentId, @NotNull JSONObject data, Location location) {
        super(source, parentId, data, location);
    }

    /**
     * Alternative constructor built from attachments instead of a location.
     */
    public Listing2DetailedExtension(String source, String parentId, @NotNull JSONObject data, @NotNull List<Bundleable.Attachment> attachments) {
        super(source, parentId, data, attachments);
    }
}
