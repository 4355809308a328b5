/*
 * A static helper that is never instantiated: createCommentView inflates the comment layout
 * without attaching it and fills its author, stars, date and text. The stars or the date are
 * hidden when their value is out of range.
 */
package fr.talrira.ui.views.helpers;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import fr.talrira.core.NotNull;
import fr.talrira.core.types.Item;
import fr.talrira.ui.R;

import java.text.DateFormat;
import java.util.Date;

/**
 * The row of one comment (layout comment): its author in the main colour, its score as stars, its
 * date and its text. RouteView and AllCommentsFragment list comments with it.
 */
public final class CommentView {

    /**
     * Star drawables for scores 1 to 5, indexed by score minus one.
     */
    private static final int[] RATINGS = {R.drawable.rating_1_small, R.drawable.rating_2_small, R.drawable.rating_3_small,
            R.drawable.rating_4_small, R.drawable.rating_5_small};

    private CommentView() {
    }

    /**
     * A new row, not attached to parent. reference is the name of the commented item and
     * titleColor the colour of texts over the main colour; the row shows neither.
     */
    @NotNull
    public static View createCommentView(String reference, @NotNull Item.Comment comment, @NotNull LayoutInflater inflater,
                                         @NotNull ViewGroup parent, @NotNull Resources resources, int mainColor, int titleColor) {
        // Inflated against parent only for its layout params; the caller adds the row.
        final View view = inflater.inflate(R.layout.comment, parent, false);
        final TextView author = view.findViewById(R.id.comment_author);
        author.setText(comment.author);
        author.setTextColor(mainColor);
        final ImageView rating = view.findViewById(R.id.comment_rating);
        // A score outside 1 to 5 shows no stars.
        if (comment.rating >= 1 && comment.rating <= RATINGS.length) {
            // For example, a score of 3 takes RATINGS[2], the three-star image.
            rating.setImageResource(RATINGS[comment.rating - 1]);
        } else {
            rating.setVisibility(View.GONE);
        }
        final TextView date = view.findViewById(R.id.comment_date);
        // A date of zero or less counts as unset and hides the line. Otherwise it is read as
        // milliseconds since the epoch, as Date takes it, and formatted in the medium style of the
        // resources' locale.
        if (comment.date > 0) {
            date.setText(DateFormat.getDateInstance(DateFormat.MEDIUM, resources.getConfiguration().locale).format(new Date(comment.date)));
        } else {
            date.setVisibility(View.GONE);
        }
        ((TextView) view.findViewById(R.id.comment_text)).setText(comment.text);
        return view;
    }
}
