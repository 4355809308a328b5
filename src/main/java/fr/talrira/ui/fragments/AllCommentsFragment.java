/*
 * Stores an item's comments in fragment arguments and turns them back into a scrolling vertical
 * list of comment views. saveToBundle must fill the arguments before the fragment is shown,
 * because onCreateView reads REFERENCE, SOURCE and COMMENTS from them and keeps no state of its
 * own.
 */
package fr.talrira.ui.fragments;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import fr.talrira.core.App;
import fr.talrira.core.NotNull;
import fr.talrira.core.types.Item;
import fr.talrira.ui.views.helpers.CommentView;

/**
 * The dialog that lists every comment of an item, titled with the item's name, in the colours of
 * its source. Its arguments are written by saveToBundle.
 */
public class AllCommentsFragment extends DialogFragment {

    /**
     * Each comment becomes its own Bundle so the whole set can be stored as a parcelable array. An
     * empty comments array gives an empty list.
     */
    public static void saveToBundle(@NotNull Bundle args, @NotNull String reference, @NotNull String source, @NotNull Item.Comment[] comments) {
        final Bundle[] bundles = new Bundle[comments.length];
        for (int i = 0; i < comments.length; i++) {
            bundles[i] = comments[i].toBundle();
        }
        args.putString("REFERENCE", reference);
        args.putString("SOURCE", source);
        args.putParcelableArray("COMMENTS", bundles);
    }

    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Bundle args = getArguments();
        final String reference = args.getString("REFERENCE");
        final String source = args.getString("SOURCE");
        // getDialog is null when the fragment is embedded rather than shown as a dialog, so the
        // title is only set in the dialog case.
        if (getDialog() != null) {
            getDialog().setTitle(reference);
        }
        final ScrollView view = new ScrollView(getActivity());
        final LinearLayout list = new LinearLayout(getActivity());
        list.setOrientation(LinearLayout.VERTICAL);
        view.addView(list, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Both colours are looked up once from the source and shared by every comment view in the
        // loop.
        final int mainColor = App.Colors.MAIN.getColor(source);
        final int titleColor = App.Colors.NAVIGATION_FOREGROUND.getColor(source);
        // Each stored Bundle is turned back into a comment and inflated into the list in the order
        // saveToBundle wrote them.
        for (Parcelable comment : args.getParcelableArray("COMMENTS")) {
            list.addView(CommentView.createCommentView(reference, Item.Comment.fromBundle((Bundle) comment), inflater, list,
                    getResources(), mainColor, titleColor));
        }
        return view;
    }
}
