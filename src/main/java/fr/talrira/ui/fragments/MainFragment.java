/*
 * The main navigation fragment builds its view from the held item. It asks Selector for a view
 * that matches the item's class in HomeView's package, and if none is found it walks up the
 * superclasses. Once the view exists, it posts a navigation event on Events.MAIN.
 */
package fr.talrira.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fr.talrira.core.Events;
import fr.talrira.core.NotNull;
import fr.talrira.core.types.Item;
import fr.talrira.ui.views.HomeView;
import fr.talrira.ui.views.helpers.Selector;

/**
 * Panneau de navigation principal.
 */
public class MainFragment extends ItemFragment<Item.Detailed> {

    @Override
    public View onCreateView(@NotNull LayoutInflater inflater,
                             @NotNull ViewGroup container,
                             Bundle savedInstanceState) {
        if (this.mItem != null) {
            // HomeView's package name tells Selector where to look for view classes.
            final String package_name = HomeView.class.getPackage().getName();
            Class<? extends Item.Detailed> item_class = this.mItem.getClass();
            // For example, with an item of class C extending B extending Item.Detailed, the loop
            // tries C, then B, then Item.Detailed, and returns the first non-null view.
            while (item_class != null) {
                final View view = Selector.getView(this.getActivity(),this.mItem,this,package_name,item_class);
                if (view != null) {
                    return view;
                }
                // Aucune vue pour cette classe : essai avec la classe parente.
                final Class<?> superclass = item_class.getSuperclass();
                // The walk stops when the superclass leaves the Item.Detailed hierarchy or when
                // there is no superclass.
                if (superclass == null || !Item.Detailed.class.isAssignableFrom(superclass)) {
                    item_class = null;
                }
                else {
                    //noinspection unchecked // OK, c'est vérifié. Mais pas reconnu par l'analyse de code.
                    item_class = (Class<? extends Item.Detailed>) superclass;
                }
            }
        }
        // With no item, or no class that yields a view, the fragment has no UI.
        return null;
    }
    @Override
    public void onViewCreated(@NotNull View view, Bundle savedInstanceState) {
        // After the superclass call, the event carries both the item and the parent, which may be
        // null, so listeners learn the current navigation position.
        super.onViewCreated(view,savedInstanceState);
        // Publication de l'événement
        Events.MAIN.post(new Item.NavigationEvent(this.mItem,this.mParent));
    }

    public @NotNull String getTitle() {
        // Requires mItem to be set; otherwise getName is called on null.
        return this.mItem.getName();
    }

    /**
     * A public no-argument constructor is required for system recreation; the item then comes back
     * through ItemFragment's state restore.
     */
    public MainFragment() {
        super();
    }

    // Tag du fragment.
    public static final String TAG = "FRAGMENT_MAIN";
}
