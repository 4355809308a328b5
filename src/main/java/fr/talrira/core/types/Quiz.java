package fr.talrira.core.types;

import android.content.Context;

import fr.talrira.core.NotNull;
import fr.talrira.core.R;

/**
 * A set of questions, each with its answers and the points it gives.
 */
public interface Quiz extends Item {

    interface Detailed extends Quiz, Item.Detailed {

        @NotNull
        Question[] getQuestions();
    }

    interface Question {

        @NotNull
        String getText();

        @NotNull
        Difficulty getDifficulty();

        int getPoints();

        @NotNull
        String[] getAnswers();

        /**
         * The index of the right answer in getAnswers.
         */
        int getRightAnswer();

        enum Difficulty {
            EASY(R.string.quiz_easy), MEDIUM(R.string.quiz_medium), HARD(R.string.quiz_hard);

            private final int mResId;

            Difficulty(int resId) {
                mResId = resId;
            }

            /**
             * The name of the difficulty shown to the user.
             */
            @NotNull
            public String getString(@NotNull Context context) {
                return context.getString(mResId);
            }
        }
    }
}
