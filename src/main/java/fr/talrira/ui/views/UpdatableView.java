/*
 * Lets an item view take a newer detailed item of type T and rebuild its layout in place instead
 * of being replaced.
 */
package fr.talrira.ui.views;

import android.content.Context;

import fr.talrira.core.NotNull;
import fr.talrira.core.types.Item;
import fr.talrira.ui.fragments.ItemFragment;

/**
 * A view that can show a newer version of its item in place.
 */
public interface UpdatableView<T extends Item.Detailed> {

    void updateLayout(@NotNull Context context, @NotNull T item, @NotNull ItemFragment<?> fragment);
}
