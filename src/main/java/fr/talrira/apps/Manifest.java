/*
 * Exposes one constant naming a custom permission for this app.
 */
package fr.talrira.apps;

public final class Manifest {
    public static final class permission {
        /**
         * Begins with BuildConfig's APPLICATION_ID value.
         */
        public static final String C2D_MESSAGE = "fr.talrira.apps.id95.permission.C2D_MESSAGE";
    }
}
