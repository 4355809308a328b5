package fr.talrira.core.video;

import fr.talrira.core.NotNull;
import fr.talrira.core.types.Video;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the preview picture of a hosted video from its URL.
 */
public final class Thumbnails {

    private static final Pattern YOUTUBE = Pattern.compile("(?:youtube\\.com/(?:watch\\?(?:.*&)?v=|embed/)|youtu\\.be/)([\\w-]+)");
    private static final Pattern DAILYMOTION = Pattern.compile("(?:dailymotion\\.com/(?:embed/)?video/|dai\\.ly/)([a-zA-Z0-9]+)");

    private Thumbnails() {
    }

    public interface ThumbnailCallback {
        void onThumbnailUrl(@NotNull String url);
    }

    /**
     * Gives the callback the picture URL of a YouTube or Dailymotion video; other videos have
     * none, and the callback is not called.
     */
    public static void loadThumbnail(@NotNull Video.Detailed video, @NotNull ThumbnailCallback callback) {
        String url = video.getUrl();
        Matcher matcher = YOUTUBE.matcher(url);
        if (matcher.find()) {
            callback.onThumbnailUrl("https://img.youtube.com/vi/" + matcher.group(1) + "/0.jpg");
            return;
        }
        matcher = DAILYMOTION.matcher(url);
        if (matcher.find()) {
            callback.onThumbnailUrl("https://www.dailymotion.com/thumbnail/video/" + matcher.group(1));
        }
    }
}
