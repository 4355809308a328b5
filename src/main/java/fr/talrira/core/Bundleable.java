/*
 * Saves values to Android Bundles and rebuilds them by reflection. A value's toBundle writes its
 * class name and its state. Extractor.fromBundle reads the class name back, then either calls that
 * class's static fromBundle(Bundle) or picks one of three constructors, depending on what the
 * bundle holds. Attachment carries named sub-bundles for items whose state goes beyond their JSON.
 */
package fr.talrira.core;

import android.location.Location;
import android.os.Bundle;

import fr.talrira.core.types.Item;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * A value that saves itself in a Bundle, with its class name under "CLASSNAME", so that
 * Extractor can rebuild it.
 */
public interface Bundleable {

    @NotNull
    Bundle toBundle();

    /**
     * A piece of state saved beside an item's JSON, such as a page of a listing. Items built with
     * attachments have a (String source, String parentId, JSONObject json, List of Attachment)
     * constructor.
     */
    final class Attachment {

        /**
         * Key of the attachment, saved under ATTACHMENT_NAME_i beside its bundle under
         * ATTACHMENT_i.
         */
        @NotNull
        public final String name;
        @NotNull
        public final Bundle bundle;

        public Attachment(@NotNull String name, @NotNull Bundle bundle) {
            this.name = name;
            this.bundle = bundle;
        }
    }

    final class Extractor {

        private Extractor() {
        }

        /**
         * Rebuilds a value from its bundle: through the static fromBundle(Bundle) of the class
         * named by "CLASSNAME" when it has one, else through its constructor from the saved
         * "SOURCE", "PARENT_ID" and "JSON" (and the attachments when some were saved).
         */
        public static Bundleable fromBundle(@NotNull Bundle bundle) {
            try {
                final Class<?> clazz = Class.forName(bundle.getString("CLASSNAME"));
                // Only methods declared on the named class itself are searched. A static
                // fromBundle inherited from a superclass is not found, and the constructor path is
                // used instead.
                for (Method method : clazz.getDeclaredMethods()) {
                    if (method.getName().equals("fromBundle") && Modifier.isStatic(method.getModifiers())
                            && method.getParameterTypes().length == 1 && method.getParameterTypes()[0] == Bundle.class) {
                        method.setAccessible(true);
                        return (Bundleable) method.invoke(null, bundle);
                    }
                }
                final String source = bundle.getString("SOURCE");
                final String parentId = bundle.getString("PARENT_ID");
                final JSONObject json = new JSONObject(bundle.getString("JSON"));
                // -1 marks a bundle saved without attachments. A count of 0 still selects the List
                // constructor, with an empty list.
                final int count = bundle.getInt("ATTACHMENT_COUNT", -1);
                final Constructor<?> constructor;
                final Object last;
                if (count >= 0) {
                    final List<Attachment> attachments = new ArrayList<>(count);
                    for (int i = 0; i < count; i++) {
                        attachments.add(new Attachment(bundle.getString("ATTACHMENT_NAME_" + i), bundle.getBundle("ATTACHMENT_" + i)));
                    }
                    constructor = clazz.getDeclaredConstructor(String.class, String.class, JSONObject.class, List.class);
                    last = attachments;
                } else if (Item.Detailed.class.isAssignableFrom(clazz)) {
                    constructor = clazz.getDeclaredConstructor(String.class, String.class, JSONObject.class, Location.class);
                    // Detailed items without attachments are rebuilt with a null Location.
                    last = null;
                } else {
                    // Neither attachments nor Item.Detailed: the three-argument constructor,
                    // matched by its exact parameter types.
                    constructor = clazz.getDeclaredConstructor(String.class, String.class, JSONObject.class);
                    constructor.setAccessible(true);
                    return (Bundleable) constructor.newInstance(source, parentId, json);
                }
                // setAccessible lets protected and package-private constructors, like those of the
                // builders' item classes, be called.
                constructor.setAccessible(true);
                return (Bundleable) constructor.newInstance(source, parentId, json, last);
            } catch (Exception e) {
                // Any failure reaches the caller as an unchecked RuntimeException, such as an
                // unknown class name, a missing constructor or unparsable JSON text.
                throw new RuntimeException(e);
            }
        }
    }
}
