/*
 * Builds the comment form, sends one comment at a time and reacts to the matching SubmitEvent from
 * the DATA bus. The fragment listens to that bus for its whole life, from onCreate to onDestroy.
 * mRequestId is the only state linking a tap on Send to its result.
 */
package fr.talrira.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import fr.talrira.core.Events;
import fr.talrira.core.NotNull;
import fr.talrira.core.Version;
import fr.talrira.core.json.requests.JSONRequests;
import fr.talrira.core.types.Item;
import fr.talrira.ui.R;

/**
 * The dialog that writes a comment on an item: its arguments are the item's FULLID, its name
 * (REFERENCE, the dialog's title) and the SCORE picked on the item's screen. Send hands the score,
 * text and author to Version.CURRENT.submitComment; the dialog closes when the SubmitEvent tells
 * that the comment was sent, and stays open with a message when it failed.
 */
public class NewCommentFragment extends DialogFragment {

    /**
     * Zero while idle. It holds the id returned by submitComment until the matching event clears
     * it, so extra taps while a comment is pending send nothing.
     */
    private int mRequestId = 0;

    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Bundle args = getArguments();
        if (getDialog() != null) {
            getDialog().setTitle(args.getString("REFERENCE"));
        }
        final View view = inflater.inflate(R.layout.fragment_new_comment, container, false);
        final RatingBar score = view.findViewById(R.id.new_comment_score);
        // SCORE is applied only on first creation, so a recreation does not overwrite the rating
        // with the argument again. The rating defaults to 5 when SCORE is absent.
        if (savedInstanceState == null) {
            score.setRating(args.getInt("SCORE", 5));
        }
        final TextView author = view.findViewById(R.id.new_comment_author);
        final TextView text = view.findViewById(R.id.new_comment_text);
        view.findViewById(R.id.new_comment_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The star rating is rounded to an int, so 3.5 stars becomes 4. The comment's time
                // is the moment of the tap.
                if (mRequestId == 0) {
                    mRequestId = Version.CURRENT.submitComment(args.getString("FULLID"), new Item.Comment(author.getText().toString(),
                            text.getText().toString(), Math.round(score.getRating()), System.currentTimeMillis()));
                }
            }
        });
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Events.DATA.register(this);
    }

    @Override
    public void onDestroy() {
        Events.DATA.unregister(this);
        super.onDestroy();
    }

    public void onEventMainThread(@NotNull JSONRequests.SubmitEvent event) {
        // A failed send clears the id so the user can press Send again with the same text.
        // dismissAllowingStateLoss lets the dialog close even when the event arrives after state
        // was saved.
        if (event.requestId == mRequestId) {
            mRequestId = 0;
            Toast.makeText(getActivity(), event.success ? R.string.comment_sent : R.string.comment_failed, Toast.LENGTH_SHORT).show();
            if (event.success) {
                dismissAllowingStateLoss();
            }
        }
    }
}
