/*
 * Lets the user pick an image with the system content picker, decodes it, compresses it to JPEG at
 * quality 90 and submits it with a typed author name to the item named by the FULLID and REFERENCE
 * extras. The picked Uri is the only state saved across a recreation, so load rebuilds the JPEG
 * from it. mRequestId ties the one pending submission to its SubmitEvent. The DATA bus
 * registration lasts only from send until that event arrives or onDestroy runs.
 */
package fr.talrira.ui.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import fr.talrira.core.Events;
import fr.talrira.core.NotNull;
import fr.talrira.core.Version;
import fr.talrira.core.json.requests.JSONRequests;
import fr.talrira.ui.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Sends a picture that the user picks, with the author's name, to the item of the extras FULLID
 * and REFERENCE (its name). Tapping the picture picks another one; the screen closes once sent.
 */
public class SubmitPictureActivity extends AbstractActivity {

    /**
     * Request code that onActivityResult matches, so only this picker's result is loaded.
     */
    private static final int PICK_PICTURE = 1;

    private String mFullId;
    private String mItemName;
    private Uri mUri;
    private byte[] mJpeg;
    /**
     * Zero means no submission is pending. send stores the id returned by submitPicture, and the
     * matching SubmitEvent sets it back to zero, so further taps on Send while a picture is on its
     * way submit nothing.
     */
    private int mRequestId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFullId = getIntent().getStringExtra("FULLID");
        mItemName = getIntent().getStringExtra("REFERENCE");
        // Both extras are required. Without either one the screen closes before any layout or
        // listener is set up.
        if (mFullId == null || mItemName == null) {
            finish();
            return;
        }
        setContentView(R.layout.submit_picture_form);
        findViewById(R.id.picture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NotNull View v) {
                pick();
            }
        });
        findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NotNull View v) {
                send();
            }
        });
        // A fresh start opens the picker at once. A recreation reloads the saved Uri instead of
        // asking again, and shows nothing when no picture had been picked yet.
        if (savedInstanceState == null) {
            pick();
        } else if (savedInstanceState.getParcelable("URI") != null) {
            load(savedInstanceState.getParcelable("URI"));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the Uri is saved, not the JPEG bytes, so a recreation decodes and compresses the
        // picture again in load.
        outState.putParcelable("URI", mUri);
    }

    @Override
    protected void onDestroy() {
        // Covers a screen that closes while a submission is still pending, since send registers
        // only when it starts one.
        Events.DATA.unregister(this);
        super.onDestroy();
    }

    private void pick() {
        startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_PICTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or an empty result leaves the earlier picture and JPEG in place.
        if (requestCode == PICK_PICTURE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            load(data.getData());
        }
    }

    /**
     * Shows the picture and keeps it as the JPEG that is sent.
     */
    private void load(@NotNull Uri uri) {
        Bitmap bitmap = null;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            // shown as a picture that can't be read
        }
        // After a failed decode mUri and mJpeg keep their earlier values, so an earlier good
        // picture is still the one sent.
        if (bitmap == null) {
            Toast.makeText(this, R.string.picture_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        // mJpeg and mUri are only set together after a successful decode, so the saved Uri always
        // matches the bytes that would be sent.
        mJpeg = out.toByteArray();
        mUri = uri;
        ((ImageView) findViewById(R.id.picture)).setImageBitmap(bitmap);
    }

    private void send() {
        final EditText author = findViewById(R.id.author);
        final String name = author.getText().toString().trim();
        // The checks run in order. With no picture the picker opens again. An empty trimmed author
        // puts an error on the field. Only then, with no request pending, is the picture
        // submitted.
        if (mJpeg == null) {
            pick();
        } else if (name.isEmpty()) {
            author.setError(getString(R.string.picture_author));
        } else if (mRequestId == 0) {
            // Registering here rather than in onCreate means SubmitEvents are received only while
            // one of this screen's submissions is pending.
            Events.DATA.register(this);
            mRequestId = Version.CURRENT.submitPicture(mFullId, mItemName, name, mJpeg);
        }
    }

    public void onEventMainThread(@NotNull JSONRequests.SubmitEvent event) {
        // SubmitEvents from other submissions pass through the same bus, so only the one carrying
        // this screen's id is handled. On failure the id is cleared so Send can try again, and the
        // screen stays open.
        if (event.requestId == mRequestId) {
            Events.DATA.unregister(this);
            mRequestId = 0;
            Toast.makeText(this, event.success ? R.string.picture_sent : R.string.picture_failed, Toast.LENGTH_SHORT).show();
            if (event.success) {
                finish();
            }
        }
    }
}
