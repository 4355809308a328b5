/*
 * Maps a detailed item's class to a view class by a naming rule and builds that view by
 * reflection. getView takes a base name from the class that encloses item_class, looks up that
 * name plus "View" in the given package, and calls the first public three-argument constructor
 * that accepts the context, the item and the fragment. Each step that finds nothing returns null;
 * a constructor that fails is rethrown unchecked.
 */
package fr.talrira.ui.views.helpers;

import android.content.Context;
import android.view.View;

import fr.talrira.core.NotNull;
import fr.talrira.core.types.Item;
import fr.talrira.ui.fragments.ItemFragment;

import java.lang.reflect.Constructor;

/**
 * Finds the view that shows a detailed item, by the name of the builder class that built it:
 * "HomeBuilder$Detailed" gives "HomeView", "listing2.Builder$Detailed" gives "Listing2View".
 */
public final class Selector {

    private Selector() {
    }

    /**
     * Builds the view named after item_class in package_name with its (Context, item, ItemFragment)
     * constructor, or returns null when there is no such view.
     */
    public static View getView(@NotNull Context context, @NotNull Item.Detailed item, @NotNull ItemFragment<?> fragment,
                               @NotNull String package_name, @NotNull Class<? extends Item.Detailed> item_class) {
        final Class<?> builder = item_class.getEnclosingClass();
        // A top-level item_class has no enclosing class, and so no view.
        if (builder == null) {
            return null;
        }
        String name = builder.getSimpleName();
        if ("Builder".equals(name)) {
            // An extension: the builder's package names the type.
            final String pkg = builder.getPackage().getName();
            // When the package name has no dot, lastIndexOf gives -1 and the whole name is kept.
            name = pkg.substring(pkg.lastIndexOf('.') + 1);
            name = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        } else if (name.endsWith("Builder")) {
            name = name.substring(0, name.length() - "Builder".length());
        } else {
            return null;
        }
        final Class<?> clazz;
        try {
            // With package_name "x.views", an item built by HomeBuilder loads x.views.HomeView.
            clazz = Class.forName(package_name + "." + name + "View");
        } catch (ClassNotFoundException e) {
            return null;
        }
        for (Constructor<?> constructor : clazz.getConstructors()) {
            final Class<?>[] types = constructor.getParameterTypes();
            // isInstance checks each argument against the declared type, so a constructor declared
            // with wider types, such as Context or Item.Detailed, also matches. The first match
            // found wins.
            if (types.length == 3 && types[0].isInstance(context) && types[1].isInstance(item) && types[2].isInstance(fragment)) {
                try {
                    return (View) constructor.newInstance(context, item, fragment);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    // The constructor's own exception is passed on as the cause, without the
                    // reflection wrapper. Other failures, including a class that is not a View,
                    // are wrapped as they are.
                    throw new RuntimeException(e.getCause());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return null;
    }
}
