package fr.talrira.ui.activities;

import android.support.v4.app.FragmentActivity;

/**
 * Base of the app's screens.
 */
public abstract class AbstractActivity extends FragmentActivity {
}
