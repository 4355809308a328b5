/*
 * Concrete detailed listing2 item. Both constructors only forward to Listing2DetailedExtension:
 * one builds from JSON with a location, the other from JSON with a list of attachments.
 */
package fr.talrira.core.json.builders.listing2;

import android.location.Location;

import fr.talrira.core.Bundleable;
import fr.talrira.core.NotNull;
import fr.talrira.core.json.builders.Listing2DetailedExtension;

import java.util.List;

import org.json.JSONObject;

public class Builder
{
   public static class Detailed extends Listing2DetailedExtension implements Listing2.Detailed
   {
      public Detailed(@NotNull String source, String parentId, @NotNull JSONObject json, Location location)
      {
         super(source,parentId,json,location);
      }

      public Detailed(String source, String parentId, @NotNull JSONObject json, @NotNull List<Bundleable.Attachment> attachments)
      {
         super(source, parentId, json, attachments);
      }
   }
}
