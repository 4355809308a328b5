/*
 * Builds one row per zone in the constructor, then keeps every row in step with the device through
 * refresh, which runs at construction, after each download ends and on OfflineStartedEvent. A
 * download runs on a worker thread that reports bytes per URL through mCallback into mProgress,
 * and mShowProgress, posted to the main thread, sums them against mTotal. The map stage is handed
 * to OfflineMap by event and ends with DownloadMapDoneEvent or DownloadMapFailedEvent. Those
 * events, like a content failure, go through finish, whose mDownloading check lets only the first
 * end of a run count.
 */
package fr.talrira.ui.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import fr.talrira.core.App;
import fr.talrira.core.Events;
import fr.talrira.core.NotNull;
import fr.talrira.core.Version;
import fr.talrira.core.json.requests.Facebook;
import fr.talrira.core.json.requests.Offline;
import fr.talrira.core.json.requests.OfflineMap;
import fr.talrira.core.json.requests.Updater;
import fr.talrira.core.types.Settings;
import fr.talrira.ui.R;
import fr.talrira.ui.fragments.ItemFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The settings screen: for each zone that the settings item lists, its offline content and map
 * with their sizes and versions and what of them is on the device; their download with progress
 * (the content through Updater, then the maps through OfflineMap), abort, per-zone clear and
 * delete all; and the Facebook logout.
 */
@SuppressLint("ViewConstructor")
public class SettingsView extends ScrollView {

    /**
     * Row i of mRows belongs to mZones[i]; refresh relies on this when it fetches rows by index.
     */
    private final Settings.OfflineZone[] mZones;
    private final LinearLayout mRows;
    private final TextView mMapsSize;
    private final ProgressBar mProgressBar;
    private final TextView mStatus;
    private final Button mDownload;
    private final Button mAbort;
    /**
     * Bytes received of each archive of the running download, by URL.
     */
    private final Map<String, Long> mProgress = new ConcurrentHashMap<>();
    /**
     * Set by download: every zone's content size plus the map size of each zone that has a map
     * URL. For example, zones of 10 MB and 4 MB where one has a 6 MB map give 20 MB.
     */
    private long mTotal = 0;
    /**
     * True from download until finish runs on the main thread, where alone it is read and written;
     * it gates both the progress display and finish, so a second end of the same run is ignored.
     */
    private boolean mDownloading = false;
    /**
     * Volatile because the abort click sets it on the main thread while the download thread reads
     * it between zones.
     */
    private volatile boolean mAborted = false;
    private Thread mDownloadThread = null;
    /**
     * Id of the last logout request, matched against DisconnectedEvent so that only this view's
     * answer shows a toast; zero means none is pending.
     */
    private int mLogoutRequestId = 0;

    /**
     * Runs on the main thread while the download thread fills mProgress; the ConcurrentHashMap
     * lets it iterate while puts arrive.
     */
    private final Runnable mShowProgress = new Runnable() {
        @Override
        public void run() {
            if (mDownloading) {
                long total = 0;
                for (long bytes : mProgress.values()) {
                    total += bytes;
                }
                // The bar counts in units of 1024 bytes, the same unit as the max set in download,
                // which keeps large sizes within int; for example 5,242,880 bytes received shows
                // as 5120.
                mProgressBar.setProgress((int) (total / 1024));
                mStatus.setText(getContext().getString(R.string.settings_progress, size(total), size(mTotal)));
            }
        }
    };

    /**
     * May be called off the main thread. The latest byte count for a URL replaces the previous
     * one, so each archive counts once in the sum; the display update is then posted to the main
     * thread.
     */
    private final Updater.ProgressCallback mCallback = new Updater.ProgressCallback() {
        @Override
        public void onProgressUpdate(@NotNull String url, long total) {
            mProgress.put(url, total);
            post(mShowProgress);
        }
    };

    public SettingsView(@NotNull final Context context, @NotNull Settings.Detailed settings, @NotNull ItemFragment<?> fragment) {
        super(context);
        // Inflated with this view as root, so the ids below are looked up inside the settings
        // layout.
        LayoutInflater.from(context).inflate(R.layout.settings, this, true);
        mZones = settings.getOfflineZones();
        mRows = findViewById(R.id.settings_zones);
        mMapsSize = findViewById(R.id.settings_maps_size);
        mProgressBar = findViewById(R.id.settings_progress);
        mStatus = findViewById(R.id.settings_status);
        mDownload = findViewById(R.id.settings_download);
        mAbort = findViewById(R.id.settings_abort);

        // Rows are added in zone order, so a row's index matches its zone in mZones.
        for (final Settings.OfflineZone zone : mZones) {
            final View row = LayoutInflater.from(context).inflate(R.layout.settings_zone, mRows, false);
            ((TextView) row.findViewById(R.id.settings_zone_name)).setText(zone.label);
            row.findViewById(R.id.settings_zone_clear).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Handled at once on the main thread: the map archive is gone when it returns.
                    Events.MAIN.post(new OfflineMap.ClearEvent(zone.label));
                    // Deletes only this zone's content; with all false, remove does not wait for
                    // the offline map size to reach zero.
                    remove(new Settings.OfflineZone[]{zone}, false);
                }
            });
            mRows.addView(row);
        }
        mDownload.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                download();
            }
        });
        mAbort.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before the interrupt, so that the download thread stops between zones and
                // finish reports an abort rather than a failure.
                mAborted = true;
                // Stops the content download (Updater gives up when its thread is interrupted)
                // and the map download.
                mDownloadThread.interrupt();
                Events.MAIN.post(OfflineMap.AbortDownloadMapEvent.INSTANCE);
            }
        });
        findViewById(R.id.settings_delete_all).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posted before remove, so the maps' delete runs while remove waits for
                // OfflineMap's size to drop to zero before it rescans.
                Events.MAIN.post(OfflineMap.DeleteOfflineMapEvent.INSTANCE);
                remove(mZones, true);
            }
        });
        findViewById(R.id.settings_logout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mLogoutRequestId = Facebook.VIA_FLUX.logout(context);
            }
        });
        // Fills the rows once all of them exist.
        refresh();
    }

    @NotNull
    private String size(long bytes) {
        return Formatter.formatShortFileSize(getContext(), bytes);
    }

    /**
     * Shows what of each zone is on the device, and the size of the offline maps.
     */
    private void refresh() {
        final Context context = getContext();
        for (int i = 0; i < mZones.length; i++) {
            final Settings.OfflineZone zone = mZones[i];
            final View row = mRows.getChildAt(i);
            // Per zone: whether its content is on the device, and the version of its map on the
            // device, where -1 means there is none.
            final boolean content = Offline.DATA.isAvailable(zone.label);
            final int version = OfflineMap.DATA.getArchiveVersion(zone.label);
            ((TextView) row.findViewById(R.id.settings_zone_content)).setText(context.getString(R.string.settings_content, size(zone.size),
                    context.getString(content ? R.string.settings_on_device : R.string.settings_not_on_device)));
            final TextView map = row.findViewById(R.id.settings_zone_map);
            // A zone without a map URL hides its map line.
            map.setVisibility(zone.mapUrl == null ? GONE : VISIBLE);
            map.setText(context.getString(R.string.settings_map, size(zone.mapSize), zone.mapVersion,
                    version == -1 ? context.getString(R.string.settings_not_on_device) : context.getString(R.string.settings_map_on_device, version)));
            // Clear is enabled when the zone's content or its map is on the device.
            row.findViewById(R.id.settings_zone_clear).setEnabled(content || version != -1);
        }
        mMapsSize.setText(context.getString(R.string.settings_maps_size, size(OfflineMap.DATA.getSize())));
    }

    /**
     * Downloads the content of each zone, then their maps in one batch; DownloadMapDoneEvent or
     * DownloadMapFailedEvent ends it.
     */
    private void download() {
        mDownloading = true;
        mAborted = false;
        // Drops the per-URL counts of the previous run, so the bar starts from zero.
        mProgress.clear();
        mTotal = 0;
        final List<Settings.OfflineZone> maps = new ArrayList<>();
        for (Settings.OfflineZone zone : mZones) {
            mTotal += zone.size;
            if (zone.mapUrl != null) {
                mTotal += zone.mapSize;
                maps.add(zone);
            }
        }
        mDownload.setEnabled(false);
        mAbort.setEnabled(true);
        mProgressBar.setMax((int) (mTotal / 1024));
        mProgressBar.setVisibility(VISIBLE);
        // Shows 0 of the total at once, before the first callback arrives.
        mShowProgress.run();
        // Updater blocks: the downloads run on a thread of their own.
        mDownloadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                for (Settings.OfflineZone zone : mZones) {
                    // Zones are downloaded one after another. An abort seen between zones, or a
                    // false return from Updater, ends the whole run as failed, and finish tells
                    // the two apart through mAborted.
                    if (mAborted || !Updater.DATA.download(zone.label, mCallback)) {
                        finish(false);
                        return;
                    }
                }
                // Catches an abort made during the last zone's download before the maps start.
                if (mAborted) {
                    finish(false);
                } else if (maps.isEmpty()) {
                    finish(true);
                } else {
                    // Parallel arrays in the order of maps, one entry for each zone that has a
                    // map.
                    final long[] sizes = new long[maps.size()];
                    final int[] versions = new int[maps.size()];
                    final String[] urls = new String[maps.size()];
                    for (int i = 0; i < sizes.length; i++) {
                        urls[i] = maps.get(i).mapUrl;
                        sizes[i] = maps.get(i).mapSize;
                        versions[i] = maps.get(i).mapVersion;
                    }
                    // Hands the maps to the main-thread bus with the same callback, so map bytes
                    // join the same mProgress sum. This thread then ends, and the done or failed
                    // event calls finish.
                    Events.MAIN.post(new OfflineMap.DownloadMapEvent(urls, sizes, versions, mCallback));
                }
            }
        });
        mDownloadThread.start();
    }

    private void finish(final boolean success) {
        // Posted because it is called from the download thread as well as from event handlers.
        post(new Runnable() {
            @Override
            public void run() {
                if (mDownloading) {
                    mDownloading = false;
                    mDownload.setEnabled(true);
                    mAbort.setEnabled(false);
                    // After an abort the status reads aborted even when Updater returned false
                    // because it was interrupted.
                    mStatus.setText(success ? R.string.settings_download_done
                            : mAborted ? R.string.settings_download_aborted : R.string.settings_download_failed);
                    refresh();
                }
            }
        });
    }

    /**
     * Deletes the offline content of the zones (with all, once the maps' delete has run), then
     * rescans it: Version chooses its data source again and the screen is refreshed.
     */
    private void remove(@NotNull final Settings.OfflineZone[] zones, final boolean all) {
        // The content folder is <files dir>/v<current version number>/offline, holding one
        // subfolder per zone label.
        final File folder = new File(new File(App.get().getFilesDir(), "v" + Version.CURRENT.number), "offline");
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (Settings.OfflineZone zone : zones) {
                    Updater.delete(new File(folder, zone.label));
                }
                // With all, polls every 100 ms until OfflineMap reports a size of zero, so the
                // rescan runs only after the maps are gone.
                while (all && OfflineMap.DATA.getSize() > 0) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                }
                Offline.DATA.start();
            }
        }).start();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registers on both buses because DownloadMapFailedEvent is posted on Events.DATA.
        Events.MAIN.register(this);
        Events.DATA.register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregisters before super, so that no event reaches the view once it is detached.
        Events.MAIN.unregister(this);
        Events.DATA.unregister(this);
        super.onDetachedFromWindow();
    }

    public void onEventMainThread(@NotNull Version.OfflineStartedEvent event) {
        refresh();
    }

    public void onEventMainThread(@NotNull OfflineMap.DownloadMapDoneEvent event) {
        finish(true);
    }

    /**
     * Posted on Events.DATA.
     */
    public void onEventMainThread(@NotNull OfflineMap.DownloadMapFailedEvent event) {
        finish(false);
    }

    public void onEventMainThread(@NotNull Facebook.DisconnectedEvent event) {
        // Resets the id to zero, so a repeated answer to the same request shows no second toast.
        if (event.requestId == mLogoutRequestId) {
            mLogoutRequestId = 0;
            Toast.makeText(getContext(), event.isDisconnected ? R.string.settings_logged_out : R.string.settings_logout_failed, Toast.LENGTH_SHORT).show();
        }
    }
}
