/*
 * Records microphone audio into an in-memory AIFF byte array (8000 Hz, mono, 16-bit big-endian)
 * and plays back such recordings, cached media bytes or media urls, one operation at a time. The
 * public start methods check and set the mRecording and mPlaying flags, register the singleton on
 * Events.MAIN and post a private event. The matching onEventBackgroundThread handler then does the
 * blocking work and posts AudioCaptureEvent, AudioPlayDurationEvent or EndUrlEvent. The stop
 * methods only clear a flag, which the running handler polls so it can end early. mUrl, mStartTime
 * and mDuration describe the current url or data playback and are read and written under mLock.
 */
package fr.talrira.ui.io;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaDataSource;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import fr.talrira.core.App;
import fr.talrira.core.Events;
import fr.talrira.core.NotNull;
import fr.talrira.core.json.requests.Offline;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import okhttp3.HttpUrl;

/**
 * A single-constant enum, so INSTANCE is the one object that holds all recording and playback
 * state.
 */
public enum Audio {

    INSTANCE;

    /**
     * Posted once per recording. bytes is a complete AIFF file, header plus samples. error is true
     * when the recorder was already stopped right after startRecording, and then bytes holds only
     * the 54-byte header.
     */
    public static class AudioCaptureEvent implements Events.Event {
        public final byte[] bytes;
        public final boolean error;

        private AudioCaptureEvent(@NotNull byte[] bytes, boolean error) {
            this.bytes = bytes;
            this.error = error;
        }
    }

    /**
     * Posted before url or data playback starts. duration is the player's length in seconds
     * rounded up, so 1500 ms gives 2, and a duration of 0 makes the handler stop at once.
     */
    public static class AudioPlayDurationEvent implements Events.Event {
        public final String url;
        public final int duration;

        private AudioPlayDurationEvent(@NotNull String url, int duration) {
            this.url = url;
            this.duration = duration;
        }
    }

    private static class PlayEvent implements Events.Event {
        public final byte[] bytes;

        private PlayEvent(@NotNull byte[] bytes) {
            this.bytes = bytes;
        }
    }

    private static class PlayUrlEvent implements Events.Event {
        public final String url;

        private PlayUrlEvent(@NotNull String url) {
            this.url = url;
        }
    }

    /**
     * Carries cached bytes to be played through MediaPlayer. name is the last path segment of url
     * and names the temporary file used before API 23.
     */
    private static class PlayDataEvent implements Events.Event {
        public final byte[] data;
        public final String name;
        public final String url;

        private PlayDataEvent(@NotNull String url, @NotNull String name, @NotNull byte[] data) {
            this.data = data;
            this.name = name;
            this.url = url;
        }
    }

    private enum RecordEvent implements Events.Event {
         INSTANCE
    }

    /**
     * Sample rate in Hz for both directions; at 16-bit mono this is 16000 bytes per second.
     */
    private final int FREQ = 8000;
    private final int RECORD_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
    private final int PLAYBACK_CHANNELS = AudioFormat.CHANNEL_OUT_MONO;
    private final int FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Forty times the larger of the record and playback minimums, so one read or one write moves
     * at most this many bytes.
     */
    private final int BUFFER_SIZE = Math.max(
            AudioRecord.getMinBufferSize(FREQ, RECORD_CHANNELS, FORMAT),
            AudioTrack.getMinBufferSize(FREQ, PLAYBACK_CHANNELS, FORMAT)) * 40;

    /**
     * Scratch space for each chunk, shared by the record handler and the raw playback handler.
     */
    private final byte mBuffer[] = new byte[BUFFER_SIZE];
    private AtomicBoolean mRecording = new AtomicBoolean(false);
    private AtomicBoolean mPlaying = new AtomicBoolean(false);

    /**
     * Url, start time in ms and duration in seconds of the current url or data playback; they are
     * null or -1 otherwise, and all three are guarded by mLock.
     */
    private String mUrl = null;
    private long mStartTime = -1;
    private int mDuration = -1;
    private Lock mLock = new ReentrantLock();

    /**
     * Returns false if anything is recording or playing. The flag is set before posting, so a
     * second call made before the background handler runs is refused.
     */
    public boolean startRecording() {
        if(mPlaying.get() || mRecording.get()) {
            return false;
        }

        mRecording.set(true);

        if(!Events.MAIN.isRegistered(this)) {
            Events.MAIN.register(this);
        }

        Events.MAIN.post(RecordEvent.INSTANCE);

        return true;
    }

    /**
     * Only clears the flag; the record loop notices it after its current read and then posts the
     * capture. Returns false while playing.
     */
    public boolean stopRecording() {
        if(!mRecording.get() || mPlaying.get()) {
            return false;
        }

        mRecording.set(false);

        return true;
    }

    /**
     * Expects bytes in the layout the recorder produces: the handler skips 54 header bytes and
     * swaps each byte pair back.
     */
    public boolean startPlaying(@NotNull byte[] bytes) {
        if(mPlaying.get() || mRecording.get()) {
            return false;
        }

        mPlaying.set(true);

        if(!Events.MAIN.isRegistered(this)) {
            Events.MAIN.register(this);
        }

        Events.MAIN.post(new PlayEvent(bytes));

        return true;
    }

    /**
     * Only clears the flag; the raw loop checks it after each write and the player loops check it
     * every 60 ms.
     */
    public boolean stopPlaying() {
        if(!mPlaying.get() || mRecording.get()) {
            return false;
        }

        mPlaying.set(false);

        return true;
    }

    /**
     * Streams the url through MediaPlayer without consulting the offline cache.
     */
    public boolean startPlaying(@NotNull String url) {
        if(mPlaying.get() || mRecording.get()) {
            return false;
        }

        mPlaying.set(true);

        if(!Events.MAIN.isRegistered(this)) {
            Events.MAIN.register(this);
        }

        Events.MAIN.post(new PlayUrlEvent(url));

        return true;
    }

    public boolean startPlaying(@NotNull String url, String source) {
        if(mPlaying.get() || mRecording.get()) {
            return false;
        }

        mPlaying.set(true);

        if(!Events.MAIN.isRegistered(this)) {
            Events.MAIN.register(this);
        }

        // Play from the offline cache when available, otherwise stream the url
        if((source == null && Offline.DATA.isAvailable())
                || (source != null && Offline.DATA.isAvailable(source))) {
            final byte[] data = Offline.DATA.getData(url);

            if(data != null && data.length > 0) {
                List<String> segs = HttpUrl.parse(url).pathSegments();
                if(segs.size() > 0) {
                    String name = segs.get(segs.size() - 1);
                    Events.MAIN.post(new PlayDataEvent(url, name, data));
                    return true;
                }
                return false;
            }
        }

        Events.MAIN.post(new PlayUrlEvent(url));

        return true;
    }

    public void onEventBackgroundThread(@NotNull RecordEvent event) {
        // Unregisters at once, so each register-and-post pair from a start method leads to one
        // handled event; the next start call registers again.
        Events.MAIN.unregister(this);

        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

       // Capacity caps a recording: at 16000 bytes per second, 2,000,000 bytes is about 125 s, and
       // the loop below stops earlier by up to BUFFER_SIZE.
       final ByteBuffer out = ByteBuffer.allocateDirect(2000000);
        out.order(ByteOrder.BIG_ENDIAN);
        // Leaves position at 54, where the samples begin; the sizes stay zero until
        // updateAudioHeader.
        writeAudioHeader(out);
        boolean errors = false;

        final AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, FREQ, RECORD_CHANNELS, FORMAT, BUFFER_SIZE);

        recorder.startRecording();

        // If the recorder did not start, the loop below never runs and only the header is sent,
        // flagged as an error.
        if(recorder.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED) {
            errors = true;
        }

        for(int rd;recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING; ) {
            // rd may be less than requested. The pair loop stops at rd - 1, so an odd final byte
            // is dropped and a negative rd adds nothing.
            rd = recorder.read(mBuffer, 0, mBuffer.length);
            // Samples are little endian, the AIFF data is big endian
            for(int i = 0; i < rd - 1; i+=2) {
                out.put(mBuffer[i + 1]);
                out.put(mBuffer[i]);
            }

            // Stopping once less than BUFFER_SIZE is left keeps the next full read within out's
            // capacity.
            if(!mRecording.get() || out.remaining() < BUFFER_SIZE){
                mRecording.set(false);
                recorder.stop();
               break;
            }
        }

        mRecording.set(false);

        // Patches the sizes from the current position before the position is reset to copy out.
        updateAudioHeader(out);

        // The position now counts header plus samples, for example 1054 for 500 samples.
        byte[] bytes = new byte[out.position()];

        ((Buffer) out).position(0);

        out.get(bytes);

        Events.MAIN.post(new AudioCaptureEvent(bytes, errors));

        recorder.release();
    }

    public void onEventBackgroundThread(@NotNull PlayEvent event) {
        Events.MAIN.unregister(this);

        // Raw playback has no url, so the shared details are cleared and isPlayingUrl answers
        // false for every url.
        mLock.lock();

        try {
            mUrl = null;
            mStartTime = -1;
            mDuration = -1;
        } finally {
            mLock.unlock();
        }

        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

        final ByteBuffer buff = ByteBuffer.wrap(event.bytes);

        // Skip the AIFF header
        ((Buffer) buff).position(54);

        final AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, FREQ, PLAYBACK_CHANNELS, FORMAT, BUFFER_SIZE, AudioTrack.MODE_STREAM);
        final byte[] bytes = event.bytes;
        // p is the read position in event.bytes and starts after the 54-byte header; d is the count
        // of bytes the track did not take on the last pass.
        int p = 54, d = 0;

        for(track.play(); track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING; ) {
            // Rewind over the bytes the track did not accept
            if(d != 0) {
                p -= d;
                ((Buffer) buff).position(p);
            }

            // Takes a full BUFFER_SIZE chunk while more than that remains, otherwise the rest.
            // With 1054 bytes, p = 54 and a BUFFER_SIZE of at least 1000, l is 1000, and on the
            // next pass l is 0.
            int l = BUFFER_SIZE + p < bytes.length ? BUFFER_SIZE : bytes.length - p;

            buff.get(mBuffer, 0, l);

            p += l;

            // Swaps each big-endian sample back to the little-endian order the track plays.
            for(int i = 0; i < l - 1; i+=2) {
                final byte b = mBuffer[i];
                mBuffer[i] = mBuffer[i + 1];
                mBuffer[i + 1] = b;
            }

            // d is the part of this chunk the track did not take. Writing 1000 bytes with 900
            // accepted gives d = 100, so p steps back 100 on the next pass.
            d = l - track.write(mBuffer, 0, l);

            // Ends when the data is used up (l is 0) or when stopPlaying has cleared the flag.
            if(!(l != 0 && mPlaying.get())){
                mPlaying.set(false);
                track.stop();
                break;
            }
        }

        mPlaying.set(false);

        track.release();
    }

    public void onEventBackgroundThread(@NotNull final PlayDataEvent event) {
        Events.MAIN.unregister(this);

        int duration;

        // From API 23 the player reads the bytes straight from memory through a MediaDataSource.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final MediaPlayer player = new MediaPlayer();
            final MediaDataSource dataSource = new MediaDataSource() {
                @Override
                public int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
                    // Returning -1 tells the player the data has ended.
                    if(position >= event.data.length) {
                        return -1;
                    }

                    // Copies no more than what is left: 1000 bytes, position 900 and size 256 give
                    // 100.
                    int count = (int) Math.min(size, event.data.length - position);
                    System.arraycopy(event.data, (int) position, buffer, offset, count);
                    return count;
                }

                @Override
                public long getSize() throws IOException {
                    return event.data.length;
                }

                @Override
                public void close() throws IOException {

                }
            };

            player.setDataSource(dataSource);

            try {
                player.prepare();
            } catch(IOException ex) {
                // Data that the player cannot read ends at once, as a track of no duration does.
                player.release();
                mPlaying.set(false);
                Events.MAIN.post(new EndUrlEvent(event.url));
                return;
            }

            // getDuration is in ms, and ceil makes any part of a second count, so 1 ms gives 1.
            duration = (int) Math.ceil(player.getDuration() / 1000.0);

            Events.MAIN.post(new AudioPlayDurationEvent(event.url, duration));

            // The three values are set together under the lock, so a reader never sees the new url
            // with an old start time or duration.
            mLock.lock();

            try {
                mUrl = event.url;
                mStartTime = System.currentTimeMillis();
                mDuration = duration;
            } finally {
                mLock.unlock();
            }

            player.start();

            // Polls every 60 ms; a duration of 0 or a cleared flag stops the player. Interrupts
            // are ignored, so the loop keeps polling.
            while(player.isPlaying()) {
                if(duration == 0 || !mPlaying.get()) {
                    mPlaying.set(false);

                    if(player.isPlaying()) {
                        player.stop();
                    }

                    break;
                }
                else {
                    try {
                        Thread.sleep(60);
                    }
                    catch(InterruptedException ex) {}
                }
            }

            mPlaying.set(false);

            if(!Events.MAIN.isRegistered(this)) {
                Events.MAIN.register(this);
            }

            mLock.lock();

            try {
                // The url is read under the lock just before it is cleared, so the event names the
                // url that was playing; afterwards getStartTime and getDuration return -1.
                Events.MAIN.post(new EndUrlEvent(mUrl));

                Events.MAIN.unregister(this);

                mUrl = null;
                mStartTime = -1;
                mDuration = -1;
            } finally {
                mLock.unlock();
            }

            player.release();

            return;
        }

        // Before API 23 the player needs a file, so the data goes through a temporary one
        try {
            // Writes to the public Downloads folder under the url's file name; FileOutputStream
            // overwrites any existing file of that name.
            final File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

            dir.mkdirs();
            final File file = new File(dir, event.name);
            // The file is also deleted right after playback and after a failed prepare.
            file.deleteOnExit();
            final FileOutputStream out = new FileOutputStream(file);

            try {
                out.write(event.data);
            } finally {
                out.close();
            }

            final MediaPlayer player = new MediaPlayer();

            player.setDataSource(file.getPath());

            try {
                player.prepare();
            } catch(IOException ex) {
                // Data that the player cannot read ends at once, as a track of no duration does.
                player.release();
                file.delete();
                mPlaying.set(false);
                Events.MAIN.post(new EndUrlEvent(event.url));
                return;
            }

            duration = (int)Math.ceil(player.getDuration() / 1000.0);

            Events.MAIN.post(new AudioPlayDurationEvent(event.url, duration));

            mLock.lock();

            try {
                mUrl = event.url;
                mStartTime = System.currentTimeMillis();
                mDuration = duration;
            } finally {
                mLock.unlock();
            }

            player.start();

            while(player.isPlaying()) {
                if(duration == 0 || !mPlaying.get()) {
                    mPlaying.set(false);

                    if(player.isPlaying()) {
                        player.stop();
                    }

                    break;
                }
                else {
                    try {
                        Thread.sleep(60);
                    }
                    catch(InterruptedException ex) {}
                }
            }

            mPlaying.set(false);

            if(!Events.MAIN.isRegistered(this)) {
                Events.MAIN.register(this);
            }

            mLock.lock();

            try {
                Events.MAIN.post(new EndUrlEvent(mUrl));

                Events.MAIN.unregister(this);

                mUrl = null;
                mStartTime = -1;
                mDuration = -1;
            } finally {
                mLock.unlock();
            }

            player.release();


            file.delete();
        }
        catch(IOException ex) {
            // The data could not be written: the track ends at once.
            mPlaying.set(false);
            Events.MAIN.post(new EndUrlEvent(event.url));
        }
    }

    public void onEventBackgroundThread(@NotNull PlayUrlEvent event) {
        Events.MAIN.unregister(this);

        // MediaPlayer.create also prepares the player, so getDuration is valid right away; the
        // call blocks while the media is opened.
        final MediaPlayer player = MediaPlayer.create(App.get(), Uri.parse(event.url));

        // An unreachable url or an unsupported media type gives no player: the track ends at once.
        if(player == null) {
            mPlaying.set(false);
            Events.MAIN.post(new EndUrlEvent(event.url));
            return;
        }
        final int duration = (int)Math.ceil(player.getDuration() / 1000.0);

        Events.MAIN.post(new AudioPlayDurationEvent(event.url, duration));

        mLock.lock();

        try {
            mUrl = event.url;
            mStartTime = System.currentTimeMillis();
            mDuration = duration;
        } finally {
            mLock.unlock();
        }

        player.start();

        while(player.isPlaying()) {
            if(duration == 0 || !mPlaying.get()) {
                mPlaying.set(false);

                if(player.isPlaying()) {
                    player.stop();
                }

                break;
            }
            else {
                try {
                    Thread.sleep(60);
                }
                catch(InterruptedException ex) {}
            }
        }

        mPlaying.set(false);

        if(!Events.MAIN.isRegistered(this)) {
            Events.MAIN.register(this);
        }

        mLock.lock();

        try {
            Events.MAIN.post(new EndUrlEvent(mUrl));

            Events.MAIN.unregister(this);

            mUrl = null;
            mStartTime = -1;
            mDuration = -1;
        } finally {
            mLock.unlock();
        }

        player.release();
    }

    public boolean isRecording() {
        return mRecording.get();
    }

    /**
     * False when nothing is playing or url is null; otherwise compares url with the current one.
     */
    public boolean isPlayingUrl(String url) {
        mLock.lock();

        try {
            return mUrl == null || url == null ? false : mUrl.equals(url);
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Milliseconds since the epoch when url or data playback began, or -1.
     */
    public long getStartTime() {
        mLock.lock();

        try {
            return mStartTime;
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Duration in seconds, rounded up, of the current url or data playback, or -1.
     */
    public int getDuration() {
        mLock.lock();

        try {
            return mDuration;
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Posted when url or data playback finishes, is stopped or fails to prepare; url is the one
     * that was playing.
     */
    public static class EndUrlEvent implements Events.Event {
        public final String url;

        private EndUrlEvent(@NotNull String url) {
            this.url = url;
        }
    }

    // AIFF header: FORM chunk, COMM chunk (mono, 16 bit, sample rate as 80-bit float), SSND chunk
    private void writeAudioHeader(@NotNull final ByteBuffer out) {
        out.put((byte) 'F');
        out.put((byte) 'O');
        out.put((byte) 'R');
        out.put((byte) 'M');
        // FORM size, patched at offset 4 by updateAudioHeader.
        out.putInt(0);
        out.put((byte) 'A');
        out.put((byte) 'I');
        out.put((byte) 'F');
        out.put((byte) 'F');
        out.put((byte) 'C');
        out.put((byte) 'O');
        out.put((byte) 'M');
        out.put((byte) 'M');
        // The COMM body is 18 bytes: channel count, frame count, bit depth and a 10-byte sample
        // rate.
        out.putInt(18);
        out.putShort((short) 1);
        // Frame count at offset 22, patched later.
        out.putInt(0);
        out.putShort((short)16);
        out.put((byte) 64);
        out.put((byte) 14);
        out.put((byte) 31);
        out.put((byte) 64);
        out.put((byte) 0);
        out.put((byte) 0);
        out.put((byte) 0);
        out.put((byte) 0);
        out.put((byte) 0);
        out.put((byte) 0);
        out.put((byte) 'S');
        out.put((byte) 'S');
        out.put((byte) 'N');
        out.put((byte) 'D');
        // SSND size at offset 42, followed by 8 zero bytes of offset and block size, which ends
        // the header at byte 54.
        out.putInt(0);
        out.putLong(0);
    }

    // Fills in the FORM size, the sample frame count and the SSND size
    private void updateAudioHeader(@NotNull final ByteBuffer out) {
        // The casts to Buffer call position(int) from java.nio.Buffer, which every runtime has,
        // rather than the ByteBuffer override added in Java 9.
        int position = out.position();

        ((Buffer) out).position(4);
        // The FORM size leaves out its own 8-byte id and size. Position 1054 gives 1046 here, 500
        // frames below and an SSND size of 1008.
        out.putInt(position - 8);
        ((Buffer) out).position(22);
        out.putInt((position - 54) / 2);
        ((Buffer) out).position(42);
        // The SSND size counts the samples plus its own 8 bytes of offset and block size.
        out.putInt(position - 46);
        ((Buffer) out).position(position);
    }
}
