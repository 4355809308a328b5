/*
 * Maps "quiz" JSON items to Quiz through the single DETAILED constant. The Detailed constructor
 * walks the "questions" array once and resolves each question's difficulty up front. Each question
 * object is then wrapped in an anonymous Quiz.Question whose text, points, answers and right
 * answer are read from that object on each call. getQuestions returns the array built there.
 */
package fr.talrira.core.json.builders;

import android.location.Location;

import fr.talrira.core.NotNull;
import fr.talrira.core.types.Quiz;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public enum QuizBuilder implements Builder<Quiz> {
    /**
     * "quiz" detailed items: "questions" as {"text", "difficulty" ("easy", "medium", "hard"),
     * "points", "answers", "answer" (the index of the right one)}.
     */
    DETAILED(Detailed.class);

    private Class<? extends Quiz> mClass;

    QuizBuilder(Class<? extends Quiz> clazz) {
        mClass = clazz;
    }

    @NotNull
    @Override
    public Class<? extends Quiz> getItemClass() {
        return mClass;
    }

    static class Detailed extends GenericBuilder.Detailed implements Quiz.Detailed {
        private final Quiz.Question[] mQuestions;

        Detailed(String source, String parentId, @NotNull JSONObject json, Location location) {
            super(source, parentId, json);
            final List<JSONObject> questions = objects(json, "questions");
            mQuestions = new Quiz.Question[questions.size()];
            for (int i = 0; i < mQuestions.length; i++) {
                final JSONObject question = questions.get(i);
                Quiz.Question.Difficulty difficulty;
                try {
                    // Upper-casing with Locale.US makes "medium" match MEDIUM whatever the device
                    // locale; a missing value becomes "", which, like any unknown name, makes
                    // valueOf throw.
                    difficulty = Quiz.Question.Difficulty.valueOf(stringValue(question, "difficulty", "").toUpperCase(Locale.US));
                } catch (IllegalArgumentException e) {
                    // An unknown or missing difficulty falls back to EASY, so the question is kept
                    // rather than dropped.
                    difficulty = Quiz.Question.Difficulty.EASY;
                }
                // A final copy is needed for the anonymous class to capture, because difficulty is
                // assigned in two places and so is not effectively final.
                final Quiz.Question.Difficulty level = difficulty;
                mQuestions[i] = new Quiz.Question() {
                    @NotNull
                    @Override
                    public String getText() {
                        return stringValue(question, "text", "");
                    }

                    @NotNull
                    @Override
                    public Difficulty getDifficulty() {
                        return level;
                    }

                    @Override
                    public int getPoints() {
                        return intValue(question, "points", 0);
                    }

                    @NotNull
                    @Override
                    public String[] getAnswers() {
                        return stringsValue(question, "answers");
                    }

                    @Override
                    public int getRightAnswer() {
                        // The index into getAnswers(); when "answer" is absent it defaults to 0,
                        // the same value that points at the first answer.
                        return intValue(question, "answer", 0);
                    }
                };
            }
        }

        @NotNull
        @Override
        public Quiz.Question[] getQuestions() {
            return mQuestions;
        }
    }
}
