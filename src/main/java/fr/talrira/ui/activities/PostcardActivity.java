package fr.talrira.ui.activities;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import fr.talrira.core.Events;
import fr.talrira.core.NotNull;
import fr.talrira.core.Requests;
import fr.talrira.core.Version;
import fr.talrira.core.json.requests.JSONParser;
import fr.talrira.core.json.requests.JSONRequests;
import fr.talrira.core.json.requests.NetworkRequests;
import fr.talrira.ui.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The postcard screen: the frames that the server lists at the "url" extra ({"frames": [{"url"}]}),
 * a picture that the user picks, and the picture in the chosen frame, shared by an intent.
 */
public class PostcardActivity extends AbstractActivity {

    private static final int PICK = 1;

    private int mRequestId;
    private Bitmap mFrame = null;
    private Bitmap mPicture = null;
    private Bitmap mPostcard = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.postcard);
        Events.DATA.register(this);

        findViewById(R.id.pick).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK);
            }
        });
        findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share();
            }
        });

        mRequestId = JSONRequests.RequestsId.nextRequestId();
        NetworkRequests.NOT_CACHED.postJSON(getIntent().getStringExtra("url"), null, null, null, Events.DATA, new JSONParser<String[]>() {
            @Override
            public String[] parse(@NotNull JSONObject json, int responseCode) {
                final JSONArray frames = json.optJSONArray("frames");
                if (frames == null || frames.length() == 0) {
                    throw new NetworkRequests.NoDataException("No frames.");
                }
                final String[] urls = new String[frames.length()];
                for (int i = 0; i < urls.length; i++) {
                    urls[i] = frames.optJSONObject(i).optString("url");
                }
                return urls;
            }
        }, new Requests.EventCreator<String[]>() {
            @Override
            public Events.Event success(int requestId, @NotNull String[] urls) {
                return new FramesEvent(requestId, urls);
            }

            @Override
            public Events.Event failure(int requestId) {
                return new FramesEvent(requestId, null);
            }
        }, mRequestId, false);
    }

    @Override
    protected void onDestroy() {
        Events.DATA.unregister(this);
        super.onDestroy();
    }

    public void onEventMainThread(@NotNull FramesEvent event) {
        if (event.requestId != mRequestId) {
            return;
        }
        if (event.urls == null) {
            Toast.makeText(this, R.string.postcard_unavailable, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        final LinearLayout frames = findViewById(R.id.frames);
        final int size = Math.round(72 * getResources().getDisplayMetrics().density);
        for (String url : event.urls) {
            final ImageView view = new ImageView(this);
            view.setPadding(size / 12, size / 12, size / 12, size / 12);
            frames.addView(view, new LinearLayout.LayoutParams(size * 4 / 3, size));
            Version.CURRENT.requestWebBitmap(url, 0, 0, false, Events.DATA, new Requests.EventCreator<Bitmap>() {
                @Override
                public Events.Event success(int requestId, @NotNull Bitmap bitmap) {
                    return new FrameEvent(view, bitmap);
                }

                @Override
                public Events.Event failure(int requestId) {
                    return new FrameEvent(view, null);
                }
            });
        }
    }

    public void onEventMainThread(@NotNull final FrameEvent event) {
        if (event.bitmap == null) {
            event.view.setVisibility(View.GONE);
            return;
        }
        event.view.setImageBitmap(event.bitmap);
        event.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                select(event.view, event.bitmap);
            }
        });
        // The first frame that loads is chosen until the user picks another.
        if (mFrame == null) {
            select(event.view, event.bitmap);
        }
    }

    private void select(@NotNull View view, @NotNull Bitmap frame) {
        final LinearLayout frames = findViewById(R.id.frames);
        for (int i = 0; i < frames.getChildCount(); i++) {
            frames.getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
        }
        view.setBackgroundColor(getResources().getColor(R.color.postcard_selected));
        mFrame = frame;
        compose();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK && resultCode == RESULT_OK && data != null && data.getData() != null) {
            try {
                mPicture = decode(data.getData());
            } catch (IOException e) {
                mPicture = null;
            }
            compose();
        }
    }

    /**
     * The picture, subsampled to at most about 2048 pixels a side.
     */
    private Bitmap decode(@NotNull Uri uri) throws IOException {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / 2048);
        options.inJustDecodeBounds = false;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }

    /**
     * Shows the frame, and with a picture the postcard: the picture filling the frame's size,
     * centred and cropped, under the frame.
     */
    private void compose() {
        if (mFrame == null) {
            return;
        }
        mPostcard = null;
        if (mPicture != null) {
            final int width = mFrame.getWidth();
            final int height = mFrame.getHeight();
            final float scale = Math.max(width / (float) mPicture.getWidth(), height / (float) mPicture.getHeight());
            final Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            matrix.postTranslate((width - mPicture.getWidth() * scale) / 2, (height - mPicture.getHeight() * scale) / 2);
            mPostcard = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(mPostcard);
            canvas.drawBitmap(mPicture, matrix, null);
            canvas.drawBitmap(mFrame, 0, 0, null);
        }
        ((ImageView) findViewById(R.id.postcard)).setImageBitmap(mPostcard != null ? mPostcard : mFrame);
        findViewById(R.id.share).setEnabled(mPostcard != null);
    }

    /**
     * Saves the postcard among the device's pictures and offers it to the apps that share images.
     */
    private void share() {
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "postcard-" + System.currentTimeMillis() + ".png");
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
        final Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            return;
        }
        try (OutputStream out = getContentResolver().openOutputStream(uri)) {
            mPostcard.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            return;
        }
        final Intent intent = new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, getString(R.string.postcard_share)));
    }

    private static final class FramesEvent implements Events.Event {
        final int requestId;
        final String[] urls;

        FramesEvent(int requestId, String[] urls) {
            this.requestId = requestId;
            this.urls = urls;
        }
    }

    private static final class FrameEvent implements Events.Event {
        final ImageView view;
        final Bitmap bitmap;

        FrameEvent(ImageView view, Bitmap bitmap) {
            this.view = view;
            this.bitmap = bitmap;
        }
    }
}
