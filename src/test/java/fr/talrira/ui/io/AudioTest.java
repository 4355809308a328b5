/*
 * Tests Audio.INSTANCE, the shared audio engine, against Robolectric's media shadows, and watches
 * it through the events it posts on Events.MAIN. setUp registers a collector that queues every
 * event, and next drains that queue while advancing the main looper, so events posted when
 * playback ends are seen in order. The playback test covers a URL that fails, a URL played to its
 * end, and an offline copy stopped by hand. The recording test captures microphone bytes into an
 * AIFF buffer and plays them back through AudioTrack.
 */
package fr.talrira.ui.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Looper;

import fr.talrira.core.App;
import fr.talrira.core.Events;
import fr.talrira.core.json.requests.Offline;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * J13: the audio engine, with Robolectric's media shadows as the device's player, microphone and
 * speaker.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioTest {

    private final BlockingQueue<Events.Event> mEvents = new LinkedBlockingQueue<>();
    /**
     * Every Events.Event posted on MAIN is queued here, from whichever thread posts it.
     */
    private final Object mCollector = new Object() {
        void onEvent(Events.Event event) {
            mEvents.add(event);
        }
    };

    @Before
    public void setUp() {
        Events.MAIN.register(mCollector);
    }

    @After
    public void tearDown() {
        Events.MAIN.unregister(mCollector);
    }

    /**
     * The next event of that type, while the media clock runs 100 ms a poll.
     */
    private <T> T next(Class<T> type) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            final Events.Event event = mEvents.poll(10, TimeUnit.MILLISECONDS);
            // Events of other types are dropped while waiting, so a test that needs two events
            // must ask for them in the order they arrive.
            if (type.isInstance(event)) {
                return type.cast(event);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        fail("No " + type.getSimpleName());
        return null;
    }

    @Test
    public void playsUrlToItsEndAndOfflineDataUntilStopped() throws Exception {
        // A url that does not play ends at once, and the player is free for the next one.
        final String missing = "http://127.0.0.1/demo/audio/missing.mp3";
        // startPlaying accepts a URL with no registered media; the failure shows up only later, as
        // an EndUrlEvent.
        assertTrue(Audio.INSTANCE.startPlaying(missing));
        assertEquals(missing, next(Audio.EndUrlEvent.class).url);

        final String url = "http://127.0.0.1/demo/audio/guide.mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(App.get(), Uri.parse(url)), new ShadowMediaPlayer.MediaInfo(2500, 0));
        assertTrue(Audio.INSTANCE.startPlaying(url));
        // A second start of the URL that is already playing returns false.
        assertFalse(Audio.INSTANCE.startPlaying(url));
        final Audio.AudioPlayDurationEvent duration = next(Audio.AudioPlayDurationEvent.class);
        assertEquals(url, duration.url);
        // The 2500 ms duration is announced as 3, so durations are given in whole seconds.
        assertEquals(3, duration.duration);
        assertEquals(url, next(Audio.EndUrlEvent.class).url);

        // Offline: the data of the offline copy, of a ten-minute media that the user stops.
        final File file = new File(App.get().getFilesDir(), "v78/offline/demo/audio/stop.mp3");
        // The file goes under the app's files dir, where Offline.DATA finds the demo content; the
        // loop below waits until it reports demo as available.
        assertTrue(file.getParentFile().mkdirs());
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        Offline.DATA.start();
        for (long end = System.currentTimeMillis() + 10000; !Offline.DATA.isAvailable("demo"); Thread.sleep(5)) {
            assertTrue(System.currentTimeMillis() < end);
        }
        // The offline copy plays from a MediaDataSource, so its media info is keyed on that
        // source; 600000 ms is announced as 600.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("MediaDataSource"), new ShadowMediaPlayer.MediaInfo(600000, 0));
        final String offline = "http://127.0.0.1/demo/audio/stop.mp3";
        assertTrue(Audio.INSTANCE.startPlaying(offline, "demo"));
        assertEquals(600, next(Audio.AudioPlayDurationEvent.class).duration);
        // stopPlaying returns true when it stops a playback, and the stop still posts an
        // EndUrlEvent for the offline URL.
        assertTrue(Audio.INSTANCE.stopPlaying());
        assertEquals(offline, next(Audio.EndUrlEvent.class).url);
    }

    @Test
    public void recordsAiffAndPlaysItBack() throws Exception {
        final byte[] microphone = {1, 2, 3, 4, 5, 6};
        final boolean[] heard = {false};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                // The source gives the six bytes once, and every later read returns 0.
                if (heard[0]) {
                    return 0;
                }
                System.arraycopy(microphone, 0, buffer, offset, microphone.length);
                heard[0] = true;
                return microphone.length;
            }
        });
        assertTrue(Audio.INSTANCE.startRecording());
        for (long end = System.currentTimeMillis() + 10000; !heard[0]; Thread.sleep(5)) {
            assertTrue(System.currentTimeMillis() < end);
        }
        assertTrue(Audio.INSTANCE.stopRecording());
        final Audio.AudioCaptureEvent capture = next(Audio.AudioCaptureEvent.class);
        assertFalse(capture.error);
        final ByteBuffer aiff = ByteBuffer.wrap(capture.bytes);
        // The capture is 60 bytes: the AIFF FORM size at offset 4 excludes its own 8-byte header
        // (60 − 8 = 52).
        assertEquals(60, capture.bytes.length);
        assertEquals("FORM", new String(capture.bytes, 0, 4, "US-ASCII"));
        assertEquals(52, aiff.getInt(4));
        // At offset 22 the COMM chunk holds the count of sample frames: 6 bytes of 16-bit mono
        // samples make 3 frames.
        assertEquals(3, aiff.getInt(22));
        // At offset 42 the SSND chunk size is 14, that is 8 bytes of offset and block size plus
        // the 6 data bytes, which start at 54.
        assertEquals(14, aiff.getInt(42));
        // Big-endian samples.
        assertArrayEquals(new byte[]{2, 1, 4, 3, 6, 5}, Arrays.copyOfRange(capture.bytes, 54, 60));

        final ByteArrayOutputStream speaker = new ByteArrayOutputStream();
        // The listener collects the bytes written to any AudioTrack, standing in for the speaker.
        ShadowAudioTrack.addAudioDataListener(new ShadowAudioTrack.OnAudioDataWrittenListener() {
            @Override
            public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
                speaker.write(data, 0, data.length);
            }
        });
        // Playing the AIFF bytes swaps the samples back again, so the speaker must receive the
        // microphone's original order.
        assertTrue(Audio.INSTANCE.startPlaying(capture.bytes));
        for (long end = System.currentTimeMillis() + 10000; speaker.size() < microphone.length; Thread.sleep(5)) {
            assertTrue(System.currentTimeMillis() < end);
        }
        Audio.INSTANCE.stopPlaying();
        assertArrayEquals(microphone, speaker.toByteArray());
    }
}
