/*
 * Checks the postcard flow from end to end on a running MainActivity. The home's button gives an
 * intent that builds a PostcardActivity, which loads two frames, takes a picked picture and shares
 * the composed image. Robolectric's shadows stand in for activity starts, picked content and the
 * media store, so each step feeds the next. The picked picture can be read only once its input
 * stream is registered, and the shared image is caught only because an output stream is registered
 * at the saved URI before the click. Start.close runs in finally, so the launched activity is
 * closed even when an assertion fails.
 */
package fr.talrira.ui.activities;

import static fr.talrira.ui.Start.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.LinearLayout;

import fr.talrira.ui.R;
import fr.talrira.ui.Start;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * J11: the postcard screen that the home's button opens: the server's frames, a picked picture
 * in the chosen frame, shared as an image.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PostcardActivityTest {

    @Test
    public void framesPictureShare() throws Exception {
        final ActivityController<MainActivity> main = Start.launch();
        try {
            // The button exists only once the home screen has loaded, so the test waits for it
            // before clicking.
            await(() -> main.get().findViewById(R.id.postcard_button) != null);
            main.get().findViewById(R.id.postcard_button).performClick();
            // Under Robolectric the click only records the intent, so the test takes that intent
            // and builds the activity from it, keeping whatever the home put on it.
            final Intent open = shadowOf(main.get()).getNextStartedActivity();
            final PostcardActivity activity = Robolectric.buildActivity(PostcardActivity.class, open).setup().get();

            final LinearLayout frames = (LinearLayout) activity.findViewById(R.id.frames);
            // Both frames must show a drawable before one is chosen, because they arrive from the
            // server after the screen is set up.
            await(() -> frames.getChildCount() == 2 && ((ImageView) frames.getChildAt(0)).getDrawable() != null
                    && ((ImageView) frames.getChildAt(1)).getDrawable() != null);
            frames.getChildAt(0).performClick();
            // A frame alone cannot be shared: sharing stays disabled until a picture has been
            // picked.
            assertFalse(activity.findViewById(R.id.share).isEnabled());

            activity.findViewById(R.id.pick).performClick();
            final Intent pick = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
            // The picked picture is a solid green 40×30 PNG, so any pixel inside the picture area
            // of the postcard must read pure green.
            final Bitmap green = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
            green.eraseColor(Color.GREEN);
            final ByteArrayOutputStream png = new ByteArrayOutputStream();
            green.compress(Bitmap.CompressFormat.PNG, 100, png);
            final Uri picture = Uri.parse("content://pictures/1");
            final ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
            // The supplier makes a new stream on each call, so the picture can be opened more than
            // once.
            resolver.registerInputStreamSupplier(picture, () -> new ByteArrayInputStream(png.toByteArray()));
            // Delivering the result runs the activity's own result handling with the picture's
            // URI, as a real picker would.
            shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));

            // The first picture that the screen saves.
            final Uri saved = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1");
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            // This is registered before the click, so the bytes that the screen writes to its
            // first saved image end up in out.
            resolver.registerOutputStream(saved, out);
            activity.findViewById(R.id.share).performClick();
            // The started intent carries the send intent as EXTRA_INTENT, as a chooser does; the
            // action and the stream are read from that inner intent.
            final Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals(saved, send.getParcelableExtra(Intent.EXTRA_STREAM));

            // The picture fills the frame's size under the first frame's red border.
            final Bitmap postcard = BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size());
            assertEquals(160, postcard.getWidth());
            // Pixel (2, 2) lies in the border strip, and (80, 60) lies inside the picture area, 80
            // being half of the 160-pixel width.
            assertEquals(Color.rgb(192, 57, 43), postcard.getPixel(2, 2));
            assertEquals(Color.GREEN, postcard.getPixel(80, 60));
        } finally {
            Start.close(main);
        }
    }
}
