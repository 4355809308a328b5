/*
 * Reads and writes the bookmark set in the default SharedPreferences on every use. setItem shows
 * the stored state for one item, and each click toggles it; nothing is cached between calls.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import fr.talrira.core.NotNull;
import fr.talrira.core.types.Item;

import java.util.HashSet;
import java.util.Set;

/**
 * A bookmark button for one item: a tap adds the item to the bookmarks or takes it out, and the
 * view is selected while the item is bookmarked. The bookmarks are the full ids kept under the key
 * "bookmarks" of the default SharedPreferences.
 */
public class BookmarkImageView extends ImageView implements View.OnClickListener {

    private static final String KEY = "bookmarks";

    /**
     * This stays null until setItem is called, and clicks are ignored until then.
     */
    private String mFullId;

    public BookmarkImageView(@NotNull Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    public void setItem(@NotNull Item.Overview item) {
        mFullId = item.getFullId();
        setSelected(bookmarks().contains(mFullId));
    }

    private Set<String> bookmarks() {
        // A missing key gives an empty set.
        return PreferenceManager.getDefaultSharedPreferences(getContext()).getStringSet(KEY, new HashSet<String>());
    }

    @Override
    public void onClick(View v) {
        if (mFullId == null) {
            return;
        }
        // The set that SharedPreferences returns must not be changed: a copy is stored.
        final Set<String> bookmarks = new HashSet<>(bookmarks());
        // remove returns false when the id was absent, so this one call both takes out a
        // bookmarked id and tells when to add the id instead.
        if (!bookmarks.remove(mFullId)) {
            bookmarks.add(mFullId);
        }
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
        // apply writes to disk in the background but updates the preferences in memory at once, so
        // the next bookmarks() call already sees the change.
        editor.putStringSet(KEY, bookmarks).apply();
        setSelected(bookmarks.contains(mFullId));
    }
}
