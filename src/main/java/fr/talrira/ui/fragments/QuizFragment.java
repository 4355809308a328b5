/*
 * Runs a quiz as a small state machine. mIndex walks through the questions, each answer adds to
 * mPoints and mRight and sets a feedback line, and show redraws the whole view from those fields.
 * The quiz and the totals always come from the arguments written by saveToBundle. The progress
 * fields come from the saved state after a recreation, and from the arguments on first creation,
 * where their keys are absent and so read as zero and null. onSaveInstanceState writes those four
 * fields back under the same keys.
 */
package fr.talrira.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import fr.talrira.core.Bundleable;
import fr.talrira.core.NotNull;
import fr.talrira.core.types.Quiz;
import fr.talrira.ui.R;

/**
 * Dialog asking a quiz's questions one by one, then giving the score: the points won and the
 * right answers against the totals that it is given (the route's, or the quiz's own).
 */
public class QuizFragment extends DialogFragment {

    /**
     * Rebuilt from the arguments in every onCreateView and never written to the saved state.
     */
    private Quiz.Detailed mQuiz;
    /**
     * The denominators of the final score. They are given by the caller rather than counted from
     * this quiz.
     */
    private int mTotalCount;
    private int mTotalPoints;
    /**
     * Index of the question shown. Once every question is answered it equals the number of
     * questions, which makes show switch to the score.
     */
    private int mIndex;
    private int mPoints;
    private int mRight;
    /**
     * What the last answer was told, null before the first one.
     */
    private String mFeedback;

    private TextView mFeedbackView;
    private TextView mTitleView;
    private TextView mTextView;
    private LinearLayout mAnswers;

    public QuizFragment() {
        super();
        // The style is set in the constructor so it is already in place when the dialog is
        // created.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_Dialog_PointOfInterest);
    }

    public static void saveToBundle(@NotNull Bundle bundle, @NotNull Quiz.Detailed quiz, int totalCount, int totalPoints) {
        bundle.putBundle("QUIZ", quiz.toBundle());
        bundle.putInt("TOTAL_COUNT", totalCount);
        bundle.putInt("TOTAL_POINTS", totalPoints);
    }

    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // On first creation the arguments hold no QUIZ_ keys, so the progress reads below give 0
        // and null and the quiz starts at its first question.
        final Bundle bundle = savedInstanceState == null ? getArguments() : savedInstanceState;
        mQuiz = (Quiz.Detailed) Bundleable.Extractor.fromBundle(getArguments().getBundle("QUIZ"));
        mTotalCount = getArguments().getInt("TOTAL_COUNT");
        mTotalPoints = getArguments().getInt("TOTAL_POINTS");
        mIndex = bundle.getInt("QUIZ_INDEX");
        mPoints = bundle.getInt("QUIZ_POINTS");
        mRight = bundle.getInt("QUIZ_RIGHT");
        mFeedback = bundle.getString("QUIZ_FEEDBACK");

        final Context context = inflater.getContext();
        // 12 dp converted to pixels, for example 24 px at density 2.0.
        final int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        final ScrollView scroll = new ScrollView(context);
        final LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        scroll.addView(layout);
        mFeedbackView = text(layout, 16);
        mTitleView = text(layout, 14);
        mTextView = text(layout, 18);
        mAnswers = new LinearLayout(context);
        mAnswers.setOrientation(LinearLayout.VERTICAL);
        layout.addView(mAnswers);
        show();
        return scroll;
    }

    /**
     * Adds a black text view whose size is in sp, with a bottom padding in pixels of half that
     * number; size 18 gives 9 px.
     */
    private static TextView text(@NotNull LinearLayout layout, int size) {
        final TextView view = new TextView(layout.getContext());
        view.setTextSize(size);
        view.setTextColor(0xff000000);
        view.setPadding(0, 0, 0, size / 2);
        layout.addView(view);
        return view;
    }

    private void answer(@NotNull Quiz.Question question, int answer) {
        // A right answer adds the question's points and counts it. A wrong one names the right
        // answer in the feedback, or an empty string when getRightAnswer falls outside the answers
        // array.
        if (answer == question.getRightAnswer()) {
            mPoints += question.getPoints();
            mRight++;
            mFeedback = getString(R.string.quiz_right);
        } else {
            final String[] answers = question.getAnswers();
            final int right = question.getRightAnswer();
            mFeedback = getString(R.string.quiz_wrong, right >= 0 && right < answers.length ? answers[right] : "");
        }
        // The index moves on and the view is redrawn after every answer, right or wrong, so there
        // is no second try.
        mIndex++;
        show();
    }

    /**
     * The current question with its answers, or the score after the last one.
     */
    private void show() {
        final Quiz.Question[] questions = mQuiz.getQuestions();
        mFeedbackView.setText(mFeedback);
        mFeedbackView.setVisibility(mFeedback == null ? View.GONE : View.VISIBLE);
        // The old buttons are removed on every redraw, so only the current question's answers, or
        // the close button, remain.
        mAnswers.removeAllViews();
        if (mIndex < questions.length) {
            final Quiz.Question question = questions[mIndex];
            // The title joins the question's position (mIndex + 1, so 1 for the first) out of the
            // question count, the difficulty, and the points, whose plural form is chosen by the
            // point count.
            mTitleView.setText(getString(R.string.quiz_question, mIndex + 1, questions.length) + " · "
                    + question.getDifficulty().getString(getContext()) + " ("
                    + getResources().getQuantityString(R.plurals.number_of_points, question.getPoints(), question.getPoints()) + ")");
            mTextView.setText(question.getText());
            final String[] answers = question.getAnswers();
            for (int i = 0; i < answers.length; i++) {
                // Copied into a final local so each button's listener keeps its own answer index.
                final int answer = i;
                final Button button = new Button(getContext());
                button.setText(answers[i]);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        answer(question, answer);
                    }
                });
                mAnswers.addView(button);
            }
        } else {
            // Score view: right answers out of mTotalCount, then points out of mTotalPoints.
            mTitleView.setText(getString(R.string.quiz_score_count, mRight, mTotalCount));
            mTextView.setText(getString(R.string.quiz_score, mPoints, mTotalPoints));
            final Button close = new Button(getContext());
            close.setText(R.string.quiz_close);
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            mAnswers.addView(close);
        }
    }

    @Override
    public void onSaveInstanceState(@NotNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // These are the same keys onCreateView reads, so a recreation resumes at the same question
        // with the same feedback.
        outState.putInt("QUIZ_INDEX", mIndex);
        outState.putInt("QUIZ_POINTS", mPoints);
        outState.putInt("QUIZ_RIGHT", mRight);
        outState.putString("QUIZ_FEEDBACK", mFeedback);
    }
}
