/*
 * Wraps the platform video view in a frame, centred at full width with its own height on a black
 * background, and starts playback as soon as the view is built.
 */
package fr.talrira.ui.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.MediaController;

import fr.talrira.core.NotNull;
import fr.talrira.core.types.Video;
import fr.talrira.ui.fragments.ItemFragment;

/**
 * Plays a video from its URL, with the platform's playback controls.
 */
@SuppressLint("ViewConstructor")
public class VideoView extends FrameLayout {

    public VideoView(@NotNull Context context, @NotNull Video.Detailed video, @NotNull ItemFragment<?> fragment) {
        super(context);
        // Opaque black in ARGB, shown around the video where it does not fill the frame.
        setBackgroundColor(0xff000000);
        final android.widget.VideoView view = new android.widget.VideoView(context);
        view.setMediaController(new MediaController(context));
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // The platform view loads the URI itself; start is called at once, so playback begins
        // without a tap.
        view.setVideoURI(Uri.parse(video.getUrl()));
        view.start();
    }
}
