/*
 * Shows the points of interest of a route in a dialog, one pager page per point, built from either
 * a full route or a single point overview carried in a bundle. onCreateView reads that bundle,
 * builds the pager adapter, which flattens every track's points into one array, and opens the page
 * of the requested point id. Each page lists the point's items as rows; tapping a row shows the
 * load bar and posts a data event whose callbacks either stop the bar or dismiss the dialog. Audio
 * rows play through a shared player and can chain automatically on the requested page, with the
 * adapter listening on the main event bus for track ends. A recreation flag, set when state is
 * saved, keeps a dismiss during recreation from stopping playback or reaching the external
 * listener.
 */
package fr.talrira.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.Pair;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import fr.talrira.core.App;
import fr.talrira.core.Bundleable;
import fr.talrira.core.Events;
import fr.talrira.core.NotNull;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Message;
import fr.talrira.core.types.Panorama;
import fr.talrira.core.types.Pictures;
import fr.talrira.core.types.Quiz;
import fr.talrira.core.types.Route;
import fr.talrira.core.types.Sheet;
import fr.talrira.core.types.Video;
import fr.talrira.core.video.Thumbnails;
import fr.talrira.ui.R;
import fr.talrira.ui.io.Audio;
import fr.talrira.ui.views.adapterviews.ItemAdapterView;
import fr.talrira.ui.widgets.ActivationFrameLayout;
import fr.talrira.ui.widgets.LinkedSheetView;
import fr.talrira.ui.widgets.ListingUpdateBar;
import fr.talrira.ui.widgets.MediaSeekBar;
import fr.talrira.ui.widgets.RequestFixedWidthImageView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class PointOfInterestFragment extends DialogFragment {

    /**
     * Exactly one of mRoute and mOverview is expected to be set after onCreateView, depending on
     * which bundle key was written; both are reread from the bundle on each view creation.
     */
    private Route.Detailed mRoute = null;
    private Route.PointOfInterest.POIOverview mOverview = null;
    /**
     * Id of the point whose page opens first; it also picks the only page where autoplay applies.
     */
    private String mId = null;
    /**
     * True between onSaveInstanceState and the next onStart or onCreateView, so that onDismiss can
     * tell a dismiss caused by recreation from one requested by the user.
     */
    private boolean mOrientationChange = false;
    /**
     * Held only in this field and never written to the bundle, so a recreated fragment has no
     * listener until the caller sets one again.
     */
    private DialogInterface.OnDismissListener mDismissListener = null;

    public PointOfInterestFragment() {
        super();
        // Removes the dialog title bar and applies the point-of-interest dialog theme to every
        // instance, whichever way it is created.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_Dialog_PointOfInterest);
    }

/* ************************************************************************************************
 * UI
 * ***********************************************************************************************/
    private static class Adapter extends PagerAdapter {

        /**
         * Used to reach the fragment's root view for the load bar, to dismiss the dialog and to
         * open the quiz as a child dialog.
         */
        private final DialogFragment mFragment;
        private final Route.Detailed mRoute;
        private final Route.PointOfInterest.POIOverview mOverview;
        /**
         * Source key used to pick the main and alternate colors and passed to the audio player; it
         * comes from the route when there is one, otherwise from the overview.
         */
        private final String mSource;
        /**
         * All pages in display order; a page position is an index into this array.
         */
        private final Route.PointOfInterest[] mItems;
        private final DataSetObservable mDataSetObservable = new DataSetObservable();
        /**
         * Autoplay queue of audio rows on the requested page, each paired with its url, in the
         * order the rows were built; EndUrlEvent walks it to pick the next track.
         */
        private List<Pair<View, String>> mAudioAuto = new ArrayList<>();
        /**
         * Page views removed by destroyItem, reused last-in first-out by instantiateItem.
         */
        private LinkedList<View> mRecycle = new LinkedList<>();
        /**
         * Cleared when the user stops a track by hand, when the queue finishes or when the dialog
         * is really dismissed; once false no further track in the queue starts.
         */
        private boolean mAutoPlayAudio;
        /**
         * Only the page at indexOf(mIdPoi) takes part in autoplay.
         */
        private final String mIdPoi;

        public Adapter(DialogFragment fragment, Route.Detailed route, Route.PointOfInterest.POIOverview overview, boolean autoPlayAudio, String idPoi) {
            mFragment = fragment;
            mRoute = route;
            mOverview = overview;
            mSource = route == null ? overview.getSource() : route.getSource();
            mAutoPlayAudio = autoPlayAudio;
            mIdPoi = idPoi;
            // Without a route the pager has a single page, the overview's own point.
            if (route == null) {
                mItems = new Route.PointOfInterest[] {overview.getPointOfInterest()};
            } else {
                // Two passes over the tracks: the first sizes the array, the second copies each
                // track's points after the previous ones. With tracks of 3 and 2 points the array
                // holds 5 entries, and the second track lands at indices 3 and 4.
                int n = 0;
                for (Route.Track track : route.getTracks()) {
                    n += track.getPointsOfInterest().length;
                }
                Route.PointOfInterest[] pois = new Route.PointOfInterest[n];
                n = 0;
                for (Route.Track track : route.getTracks()) {
                    Route.PointOfInterest[] arr = track.getPointsOfInterest();
                    System.arraycopy(arr, 0, pois, n, arr.length);
                    n += arr.length;
                }
                mItems = pois;
            }
        }

        /**
         * Matches by reference, not by equals, so only instances taken from mItems are found; the
         * header uses it to number non-stage points.
         */
        public int indexOf(Route.PointOfInterest item) {
            for (int i = 0, n = mItems.length; i < n; ++i) {
                if (mItems[i] == item) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Returns -1 for a null id or an id not present. onCreateView passes that straight to
         * setCurrentItem, which for a ViewPager clamps a negative index to the first page.
         */
        public int indexOf(String itemId){
            if (itemId!=null) {
                for (int i = 0, n = mItems.length; i < n; ++i) {
                    if (mItems[i].getId().equals(itemId)) {
                        return i;
                    }
                }
            }
            return -1;
        }


        @Override
        public int getCount() {
            return mItems.length;
        }

        /**
         * Fires the base pager notification and then the adapter's own observable, which is where
         * observers registered through the two methods below end up.
         */
        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            mDataSetObservable.notifyChanged();
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            mDataSetObservable.registerObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mDataSetObservable.unregisterObserver(observer);
        }

        /**
         * Builds a fresh page shell and tints it once with the source's main color: the header
         * background and the number text take the same color. Recycled views skip this, which is
         * fine because the color depends only on mSource.
         */
        private View newView(@NotNull LayoutInflater inflater, @NotNull ViewGroup parent) {
            final View view = inflater.inflate(R.layout.poi, parent, false);
            assert view != null;
            final View header = view.findViewById(R.id.poi_header);
            assert header != null;
            int mainColor = App.Colors.MAIN.getColor(mSource);
            header.setBackgroundColor(mainColor);
            TextView numberView = header.findViewById(R.id.poi_number);
            assert numberView != null;
            numberView.setTextColor(mainColor);
            return view;
        }

        Route.PointOfInterest getItem(int position) {
            return mItems[position];
        }

        /**
         * Fills a page for the given position, reusing the passed view when not null. It needs the
         * fragment's root view to be set, so pages must be built after onCreateView has returned;
         * the ViewPager builds them during layout. Rows are added in the order of item.getItems(),
         * except a linked sheet which is inserted right after the first child.
         */
        public View getView(final int position, View view, @NotNull ViewGroup parent) {
            final Route.PointOfInterest item = mItems[position];
            final boolean isStage = item instanceof Route.Stage;
            final boolean isSpecial = isStage && ((Route.Stage) item).isSpecial();
            final Context context = parent.getContext();
            assert context != null;
            final LayoutInflater inflater = LayoutInflater.from(context);
            if (view == null) {
                view = newView(inflater, parent);
            }
            final ViewGroup container = view.findViewById(R.id.poi_container);
            assert container != null;
            // Retirer les anciennes vues
            for (int n = container.getChildCount(), i = 1; i < n; ++i) {
                container.removeViewAt(1);
            }
            final ListingUpdateBar loadBar = mFragment.getView().findViewById(R.id.poi_load_bar);
            // Used by rows that open another screen (the route link and sheets): the load bar
            // stops and the dialog closes when the posted event calls back.
            final Runnable dismissCallback = new Runnable() {
                @Override
                public void run() {
                    loadBar.stop();
                    mFragment.dismiss();
                }
            };
            // Used by rows that open detailed media (pictures, video, panorama): only the load bar
            // stops and the dialog stays open.
            final Runnable stopCallback = new Runnable() {
                @Override
                public void run() {
                    loadBar.stop();
                }
            };
            // Lien vers la route si quête
            View link = view.findViewById(R.id.goto_route);
            assert link != null;
            // The route link shows only when the dialog was built from a single point overview,
            // since with a full route the user already has the route.
            link.setVisibility(mOverview == null ? View.GONE : View.VISIBLE);
            if (link.getVisibility() == View.VISIBLE) {
                link.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Synthetic overview that carries only the route's full id; every other
                        // field returns an empty value, so whoever handles the event can only rely
                        // on the type, name, id and source.
                        Item.Overview overview = new Item.Overview() {

                            @Override
                            public String getImageUrl() {
                                return null;
                            }

                            @Override
                            public boolean canDisplayAsMenu() {
                                return false;
                            }

                            @Override
                            public boolean isAvailableOffline() {
                                return true;
                            }

                            @Override
                            public int getRatingCount() {
                                return 0;
                            }

                            @Override
                            public int getRating() {
                                return 0;
                            }

                            @Override
                            @NotNull
                            public Item.LabelRating[] getLabelRatings() {
                                return new Item.LabelRating[0];
                            }

                            @Override
                            public boolean hasDeals() {
                                return false;
                            }

                            @Override
                            public String getLocationName() {
                                return null;
                            }

                            @Override
                            public float getLatitude() {
                                return Float.NaN;
                            }

                            @Override
                            public float getLongitude() {
                                return Float.NaN;
                            }

                            @Override
                            public long getStartTime() {
                                return 0;
                            }

                            @Override
                            public long getEndTime() {
                                return 0;
                            }

                            @Override
                            public int getStickerImageResourceId() {
                                return 0;
                            }

                            @NotNull
                            @Override
                            public String getType() {
                                return "route";
                            }

                            @NotNull
                            @Override
                            public String getName() {
                                return "overview";
                            }

                            @NotNull
                            @Override
                            public String getFullId() {
                                return item.getRouteFullId();
                            }

                            @NotNull
                            @Override
                            public String getSource() {
                                // Source is the part of the route full id before the first colon;
                                // for "abc:42" it gives "abc". An id without a colon makes indexOf
                                // return -1 and substring throw.
                                return item.getRouteFullId().substring(0, item.getRouteFullId().indexOf(':'));
                            }

                            @Override
                            public String getParentId() {
                                return null;
                            }

                            @NotNull
                            @Override
                            public Bundle toBundle() {
                                // Throws, so this object must never be put into a bundle by the
                                // event handler.
                                throw new RuntimeException();
                            }
                        };  // hack Item overview
                        assert loadBar != null;
                        loadBar.start();
                        Events.DATA.post(new Item.OverviewEvent(overview, null, dismissCallback, dismissCallback));
                    }
                });
            }
            // Header
            {
                final View header = container.findViewById(R.id.poi_header);
                assert header != null;
                TextView numberView = header.findViewById(R.id.poi_number);
                assert numberView != null;
                // Stages show their own label; other points show their 1-based position in the
                // flattened array, so the third point overall shows "3" even if it is the first of
                // its track.
                numberView.setText(isStage ? ((Route.Stage) item).getLabel() : String.valueOf(indexOf(item) + 1));
                View stickerView = header.findViewById(R.id.poi_stage_sticker);
                assert stickerView != null;
                // The sticker marks special stages only; plain points and ordinary stages hide it.
                stickerView.setVisibility(isSpecial ? View.VISIBLE : View.GONE);
                TextView nameView = header.findViewById(R.id.poi_name);
                assert nameView != null;
                nameView.setText(item.getName());
            }
            // Choses
            final int altColor = App.Colors.ALTERNATE.getColor(mSource);
            // Parity flips before each item is handled, so the first item gets parity 1 and the
            // alternate background, the second none, and so on: with three items the first and the
            // third are tinted. A linked sheet also flips parity though it takes no background.
            int parity = 0;
            // Index of the current item in items, used to spot a stage's first item.
            int c = -1;
            final Item[] items = item.getItems();
            // Resource flag that, when true, shows the first sheet of a stage as a linked sheet.
            final boolean autoLinkFirstSheet = context.getResources().getBoolean(R.bool.auto_link_stage_first_sheet);
            for (final Item i : items) {
                ++c;
                if (parity == 0) {
                    parity = 1;
                } else {
                    parity = 0;
                }
                if (i instanceof Pictures) {
                    final Pictures.Detailed pictures = (Pictures.Detailed) i;
                    View v = inflater.inflate(R.layout.poi_pictures, container, false);
                    assert v != null;
                    TextView count = v.findViewById(R.id.poi_picture_count);
                    assert count != null;
                    // Shows how many pictures the item has, such as "(4)".
                    count.setText("(" + pictures.getPictureUrls().length + ")");
                    ViewGroup group = v.findViewById(R.id.poi_pictures);
                    assert group != null;
                    for (String url : pictures.getPictureUrls()) {
                        View picture = inflater.inflate(R.layout.poi_picture, group, false);
                        assert picture != null;
                        RequestFixedWidthImageView imageView = picture.findViewById(R.id.picture);
                        assert imageView != null;
                        // Each picture is loaded asynchronously into its own image view inside the
                        // horizontal group.
                        imageView.setBitmapAsync(url, true);
                        group.addView(picture);
                    }
                    if (parity == 1) {
                        v.setBackgroundColor(altColor);
                    }
                    container.addView(v);
                    // Taps anywhere on the row are forwarded to the group's listener so the whole
                    // row opens the pictures.
                    v.setOnClickListener(new View.OnClickListener() {  // clic partout
                        @Override
                        public void onClick(@NotNull View v) {
                            group.performClick();
                        }
                    });
                    group.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(@NotNull View v) {
                            assert loadBar != null;
                            loadBar.start();
                            Events.DATA.post(new Item.DetailedEvent(pictures, mRoute, stopCallback));
                        }
                    });
                } else if (i instanceof fr.talrira.core.types.Audio) {
                    // The audio type is written with its full name because this file also imports
                    // the audio player class under the same simple name.
                    final fr.talrira.core.types.Audio.Detailed audio = (fr.talrira.core.types.Audio.Detailed) i;
                    View v = inflater.inflate(R.layout.poi_audio, container, false);
                    assert v != null;
                    View button = v.findViewById(R.id.poi_audio_button);
                    assert button != null;
                    MediaSeekBar bar = v.findViewById(R.id.poi_audio_bar);
                    assert bar != null;
                    bar.setColor(App.Colors.MAIN.getColor(mSource));
                    TextView timeView = v.findViewById(R.id.poi_audio_time);
                    assert timeView != null;
                    // A recycled view is never reused for a row, but the button starts unselected
                    // so the row reflects only the player state set below.
                    button.setSelected(false);
                    // Holds the button's click handling and also subscribes to the main bus
                    // itself, so the end and duration events update this row's button and seek
                    // bar.
                    View.OnClickListener listener = new View.OnClickListener() {
                        @Override
                        public void onClick(@NotNull final View v) {
                            // Selected means this row is playing: a tap stops the player and ends
                            // autoplay for the dialog, and the visual reset happens only if the
                            // stop call reports success.
                            if (button.isSelected()) {
                                if (Audio.INSTANCE.stopPlaying()) {
                                    button.setSelected(false);
                                    bar.stop();
                                    mAutoPlayAudio = false;
                                }
                            } else {
                                // Registers before starting so the duration event for this url is
                                // not missed.
                                if (!Events.MAIN.isRegistered(this)) {
                                    Events.MAIN.register(this);
                                }
                                if (Audio.INSTANCE.startPlaying(audio.getUrl(), mSource)) {
                                    button.setSelected(true);
                                }
                            }
                        }

                        // Ignores ends of other urls, since every audio row on every page listens
                        // on the same bus.
                        public void onEventMainThread(@NotNull Audio.EndUrlEvent event) {
                            if (event.url.equals(audio.getUrl())) {
                                button.setSelected(false);
                                bar.stop();
                            }
                        }

                        // The player reports the duration once playback starts; the bar then
                        // counts down in timeView and resets the button when it reaches the end.
                        public void onEventMainThread(@NotNull Audio.AudioPlayDurationEvent event) {
                            if (event.url.equals(audio.getUrl())) {
                                bar.setDuration(event.duration, timeView, new Runnable() {
                                    @Override
                                    public void run() {
                                        button.setSelected(false);
                                        bar.stop();
                                    }
                                });
                                bar.start();
                            }
                        }
                    };
                    button.setOnClickListener(listener);
                    // Ties the bus subscription to the button's attachment: a page taken out of
                    // the pager stops receiving events, and a page shown again picks up a track
                    // that is still playing from the player's start time and duration.
                    button.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                        @Override
                        public void onViewAttachedToWindow(View v) {
                            if (!Events.MAIN.isRegistered(listener)) {
                                Events.MAIN.register(listener);
                            }
                            if (Audio.INSTANCE.isPlayingUrl(audio.getUrl())) {
                                button.setSelected(true);
                                bar.resume(Audio.INSTANCE.getStartTime(), Audio.INSTANCE.getDuration(), timeView, new Runnable() {
                                    @Override
                                    public void run() {
                                        button.setSelected(false);
                                        bar.stop();
                                    }
                                });
                            }
                        }

                        @Override
                        public void onViewDetachedFromWindow(View v) {
                            if (Events.MAIN.isRegistered(listener)) {
                                Events.MAIN.unregister(listener);
                            }
                        }
                    });

                    // Autoplay only applies to the page of the requested point. Its audio rows are
                    // queued in item order, and only the first one starts, and only if that url is
                    // not already playing. A rebuilt page puts its rows in place of the ones it
                    // queued before, so nothing is queued or started twice.
                    if (position == indexOf(mIdPoi) && mAutoPlayAudio) {
                        // Keeps the index of the last queued pair with the same url, or -1 when
                        // this url is new to the queue.
                        int queued = -1;
                        for (int k = 0; k < mAudioAuto.size(); k++) {
                            if (audio.getUrl().equals(mAudioAuto.get(k).second)) {
                                queued = k;
                            }
                        }
                        if (queued != -1) {
                            // A rebuilt page replaces the old row view with the new one so that
                            // chaining finds the button that is now on screen.
                            mAudioAuto.set(queued, new Pair(v, audio.getUrl()));
                        } else {
                            mAudioAuto.add(new Pair(v, audio.getUrl()));
                        }
                        // Starts only a newly queued row that is alone in the queue and not
                        // already playing. On the first build of the requested page with rows A
                        // then B, A starts and B only joins the queue.
                        if (queued == -1 && !(Audio.INSTANCE.isPlayingUrl(audio.getUrl())) && mAudioAuto.size() == 1)
                        {
                            if (!Events.MAIN.isRegistered(listener)) {
                                Events.MAIN.register(listener);
                            }
                            // first One
                            startAutoPlay(button, audio.getUrl());
                        }
                    }

                    if (parity == 1) {
                        v.setBackgroundColor(altColor);
                    }
                    container.addView(v);
                } else if (i instanceof Video) {
                    final Video.Detailed video = (Video.Detailed) i;
                    View v = inflater.inflate(R.layout.poi_video, container, false);
                    assert v != null;
                    final RequestFixedWidthImageView imageView = v.findViewById(R.id.video_thumbnail);
                    assert imageView != null;
                    // The thumbnail url arrives through a callback and is then loaded
                    // asynchronously into the row's image view.
                    Thumbnails.loadThumbnail(video, new Thumbnails.ThumbnailCallback() {
                        @Override
                        public void onThumbnailUrl(@NotNull String url) {
                            imageView.setBitmapAsync(url, true);
                        }
                    });
                    if (parity == 1) {
                        v.setBackgroundColor(altColor);
                    }
                    container.addView(v);
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(@NotNull View v) {
                            assert loadBar != null;
                            loadBar.start();
                            Events.DATA.post(new Item.DetailedEvent(video, mRoute, stopCallback));
                        }
                    });
                } else if (i instanceof Quiz.Detailed) {
                    final Quiz.Detailed quiz = (Quiz.Detailed) i;
                    View v = inflater.inflate(R.layout.poi_quiz, container, false);
                    assert v != null;
                    TextView question = v.findViewById(R.id.poi_quiz_first_question);
                    assert question != null;
                    TextView points = v.findViewById(R.id.poi_quiz_first_points);
                    assert points != null;
                    TextView count = v.findViewById(R.id.poi_quiz_count);
                    assert count != null;
                    // The row previews the first question with its difficulty and points; an empty
                    // quiz leaves those two texts as inflated and shows "(0)".
                    final Quiz.Question[] questions = quiz.getQuestions();
                    count.setText("(" + questions.length + ")");
                    if (questions.length > 0) {
                        Quiz.Question first = questions[0];
                        question.setText(first.getText());
                        final Resources resources = context.getResources();
                        assert resources != null;
                        // Puts the difficulty label and a plural points text together, such as the
                        // difficulty followed by "(10 points)" when the first question is worth
                        // 10.
                        points.setText(first.getDifficulty().getString(context) + " (" + resources.getQuantityString(R.plurals.number_of_points, first.getPoints(), first.getPoints()) + ")");
                    }
                    if (parity == 1) {
                        v.setBackgroundColor(altColor);
                    }
                    container.addView(v);
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(@NotNull View v) {
                            final Bundle args = new Bundle();
                            final int totalCount;
                            // Totals come from the whole route when there is one; otherwise they
                            // are summed from this quiz alone, so questions worth 10 and 20 give a
                            // count of 2 and 30 points.
                            if (mRoute == null) {
                                totalCount = quiz.getQuestions().length;
                            } else {
                                totalCount = mRoute.getTotalQuizQuestionCount();
                            }
                            final int totalPoints;
                            if (mRoute == null) {
                                int p = 0;
                                for (final Quiz.Question q : quiz.getQuestions()) {
                                    p += q.getPoints();
                                }
                                totalPoints = p;
                            } else {
                                totalPoints = mRoute.getTotalQuizQuestionPoints();
                            }
                            QuizFragment.saveToBundle(args, quiz, totalCount, totalPoints);
                            // The child fragment manager ties the quiz dialog's lifetime to this
                            // dialog.
                            final FragmentManager manager = mFragment.getChildFragmentManager();
                            final QuizFragment fragmentDialog = new QuizFragment();
                            fragmentDialog.setArguments(args);
                            fragmentDialog.show(manager, "QUIZ_DIALOG");
                        }
                    });
                } else if (i instanceof Sheet.Overview) {
                    final Sheet.Overview overview = (Sheet.Overview) i;
                    // A sheet is shown as a linked sheet when it is the first item of a stage and
                    // the resource flag is on, or when its type is "linked_sheet"; otherwise it is
                    // an ordinary item row.
                    if ((isStage && c == 0 && autoLinkFirstSheet)
                            || "linked_sheet".equals(i.getType())) {
                        LinkedSheetView v = new LinkedSheetView(context);
                        // The second argument tells the view whether the point has other items
                        // besides this sheet.
                        v.link(overview, items.length > 1);
                        container.addView(v, 1);  // apres le header
                        v.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(@NotNull View v) {
                                assert loadBar != null;
                                loadBar.start();
                                Events.DATA.post(new Item.OverviewEvent(overview, mRoute, dismissCallback, dismissCallback));
                            }
                        });
                    } else {
                        // Ordinary sheet row with no subtitle; it takes the alternate background
                        // like the other rows.
                        final ItemAdapterView<Sheet.Overview> v = new ItemAdapterView<Sheet.Overview>(context, false, false) {
                            @Override
                            protected String getSubtitle(@NotNull Sheet.Overview item) {
                                return null;
                            }
                        };
                        v.inflate();
                        v.link(overview, 0, false, false);
                        if (parity == 1) {
                            v.setBackgroundColor(altColor);
                        }
                        container.addView(v);
                        v.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(@NotNull View v) {
                                assert loadBar != null;
                                loadBar.start();
                                Events.DATA.post(new Item.OverviewEvent(overview, mRoute, dismissCallback, dismissCallback));
                            }
                        });
                    }
                } else if (i instanceof Message.Detailed) {
                    final Message.Detailed message = (Message.Detailed) i;
                    View v = inflater.inflate(R.layout.poi_text, container, false);
                    assert v != null;
                    TextView textView = v.findViewById(R.id.poi_text_content);
                    assert textView != null;
                    textView.setText(message.getText());
                    if (parity == 1) {
                        v.setBackgroundColor(altColor);
                    }
                    container.addView(v);
                } else if (i instanceof Panorama.Detailed) {
                    final Panorama.Detailed panorama = (Panorama.Detailed) i;
                    View v = inflater.inflate(R.layout.poi_panorama, container, false);
                    assert v != null;
                    TextView textView = v.findViewById(R.id.poi_panorama_name);
                    assert textView != null;
                    textView.setText(panorama.getName());
                    if (parity == 1) {
                        v.setBackgroundColor(altColor);
                    }
                    container.addView(v);
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(@NotNull View v) {
                            assert loadBar != null;
                            loadBar.start();
                            Events.DATA.post(new Item.DetailedEvent(panorama, mRoute, stopCallback));
                        }
                    });
                }
            }
            return view;
        }

        /**
         * Chains autoplay: when a queued url ends the next queued row starts, and after the last
         * one autoplay stops, the adapter leaves the bus and the dialog closes unless the first
         * queued row sits inside an activation layout that reports it was activated. With queue A,
         * B: the end of A starts B, and the end of B runs the closing check. Ends of urls not in
         * the queue are ignored.
         */
        public void onEventMainThread(@NotNull Audio.EndUrlEvent event) {
            if (mAutoPlayAudio) {
                for (int i = 0; i < mAudioAuto.size(); i++) {
                    if (event.url.equals(mAudioAuto.get(i).second)) {
                        //Autoplay
                        if (mAudioAuto.size() > i + 1) {
                            startAutoPlay(mAudioAuto.get(i + 1).first.findViewById(R.id.poi_audio_button), mAudioAuto.get(i + 1).second);
                        } else {
                            mAutoPlayAudio = false;
                            if (Events.MAIN.isRegistered(this)) {
                                Events.MAIN.unregister(this);
                            }
                            if(mAudioAuto.size()>0){
                                View view = mAudioAuto.get(0).first;
                                if(!wasActivated(view)){
                                    mFragment.dismiss();
                                }
                            }
                        }
                        return;
                    }
                }
            } else {
                // With autoplay off the adapter has nothing left to chain, so the first event it
                // gets unsubscribes it.
                if (Events.MAIN.isRegistered(this)) {
                    Events.MAIN.unregister(this);
                }
            }
        }

        /**
         * Walks up from the view to the nearest activation layout and returns its flag; a null
         * view or a chain with no such layout counts as activated, which keeps the dialog open.
         */
        private static boolean wasActivated(View view){
            if(view!=null) {
                if (view instanceof ActivationFrameLayout) {
                    return ((ActivationFrameLayout) view).wasActivated();
                } else {
                    ViewParent parent = view.getParent();
                    if (parent instanceof View) {
                        return wasActivated((View) parent);
                    }
                }
            }
            return true;
        }

        /**
         * Subscribes the adapter so it hears the track end, marks the row's button as playing and
         * starts the url on the shared player.
         */
        private void startAutoPlay(View button, String url) {
            if (!Events.MAIN.isRegistered(this)) {
                Events.MAIN.register(this);
            }
            button.setSelected(true);
            Audio.INSTANCE.startPlaying(url, mSource);
        }

        @Override
        public boolean isViewFromObject(@NotNull View view, @NotNull Object object) {
            // Each page's key object is the page view itself, as returned by instantiateItem.
            return view == object;
        }

        @Override
        public Object instantiateItem(@NotNull ViewGroup container, int position) {
            // Reuses the most recently destroyed page when there is one; poll returns null on an
            // empty list, and getView then inflates a new shell.
            View view = getView(position, mRecycle.poll(), container);
            container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return view;
        }

        @Override
        public void destroyItem(@NotNull ViewGroup container, int position, @NotNull Object object) {
            if (object instanceof View) {
                View view = (View) object;
                container.removeView(view);
                // push and poll both work on the head, so the last page removed is the first
                // reused.
                mRecycle.push(view);
            }
        }

    }

/* ************************************************************************************************
 * Vues
 * ***********************************************************************************************/
    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, @NotNull ViewGroup parent, Bundle savedInstanceState) {
        // Reset here as well as in onStart, since a view built after recreation starts with no
        // pending dismiss.
        mOrientationChange = false;
        // After recreation the saved state wins over the arguments; onSaveInstanceState stores
        // playAudio as false, so a restored dialog does not autoplay again.
        Bundle bundle = (savedInstanceState == null) ? getArguments() : savedInstanceState;
        Route.Detailed route;
        mRoute = route = bundleToRoute(bundle);
        Route.PointOfInterest.POIOverview overview;
        mOverview = overview = bundleToOverview(bundle);
        String id;
        mId = id = bundleToId(bundle);
        boolean playAudio = bundleToPlayAudio(bundle);


        Context context = inflater.getContext();
        LayoutInflater activityInflater;
        // Pages are inflated with an activity context: the inflater is used as is when its context
        // is an activity, otherwise the wrapper's base context is used, and anything that is not a
        // wrapper throws.
        if (context instanceof Activity) {
            activityInflater = inflater;
        } else {
            if (context instanceof ContextWrapper) {
                Activity activity = (Activity) ((ContextWrapper) context).getBaseContext();
                activityInflater = LayoutInflater.from(activity);
            } else {
                throw new RuntimeException("Could not get activity context.");
            }
        }
        View view = activityInflater.inflate(R.layout.fragment_poi, parent, false);
        assert view != null;
        ViewPager pager = view.findViewById(R.id.poi_pager);
        assert pager != null;
        Adapter adapter = new Adapter(this, route, overview, playAudio, id);
        pager.setAdapter(adapter);
        // Opens the requested point's page; the pager itself clamps -1 from an unknown id to the
        // first page.
        pager.setCurrentItem(adapter.indexOf(id));
        return view;
    }

    @NotNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Lets both the back key and a touch outside the dialog cancel it, which leads to
        // onDismiss.
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        return dialog;
    }

/* ************************************************************************************************
 * Sauvegarde
 * ***********************************************************************************************/
    private static Route.Detailed bundleToRoute(@NotNull Bundle bundle) {
        final Bundle b = bundle.getBundle("ROUTE");
        return b == null ? null : (Route.Detailed) Bundleable.Extractor.fromBundle(b);
    }

    /**
     * Rebuilds the point overview from its nested bundle, or returns null when the "POI_OVERVIEW"
     * key is absent.
     */
    private static Route.PointOfInterest.POIOverview bundleToOverview(@NotNull Bundle bundle) {
        final Bundle b = bundle.getBundle("POI_OVERVIEW");
        return b == null ? null : (Route.PointOfInterest.POIOverview) Bundleable.Extractor.fromBundle(b);
    }

    private static String bundleToId(@NotNull Bundle bundle) {

        // Null when the key is absent, in which case no page matches and the first page opens.
        return bundle.getString("POI_ID");
    }

    private static boolean bundleToPlayAudio(@NotNull Bundle bundle) {

        // False when the key is absent.
        return bundle.getBoolean("PLAY_AUDIO");
    }

    /**
     * Arguments for a dialog showing every point of the route; the id picks the first page and the
     * flag turns on autoplay for that page.
     */
    public static void saveToBundle(@NotNull Bundle bundle, @NotNull Route.Detailed route, String poiId, boolean playAudio) {
        bundle.putBundle("ROUTE", route.toBundle());
        bundle.putString("POI_ID", poiId);
        bundle.putBoolean("PLAY_AUDIO", playAudio);
    }

    /**
     * Arguments for a dialog showing one point; the route link is shown on its page.
     */
    public static void saveToBundle(@NotNull Bundle bundle, @NotNull Route.PointOfInterest.POIOverview overview, String poiId, boolean playAudio) {
        bundle.putBundle("POI_OVERVIEW", overview.toBundle());
        bundle.putString("POI_ID", poiId);
        bundle.putBoolean("PLAY_AUDIO", playAudio);
    }

    @Override
    public void onSaveInstanceState(@NotNull Bundle outState) {
        // Set before anything else so that a dismiss that follows the save, during recreation, is
        // told apart from a user dismiss.
        mOrientationChange = true;
        super.onSaveInstanceState(outState);
        Route.Detailed route = mRoute;
        Route.PointOfInterest.POIOverview overview = mOverview;
        String id = mId;
        // Writes the route if there is one, else the overview, always with autoplay off; with
        // neither set, nothing of this fragment's own is saved.
        if (route != null) {
            saveToBundle(outState, route, id, false);
        } else {
            if (overview != null) {
                saveToBundle(outState, overview, id, false);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Back from the background with no recreation: the next dismiss is a real one.
        mOrientationChange = false;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Only a dismiss that does not come from recreation stops playback and reaches the
        // external listener. It also ends the autoplay chain, whose adapter leaves the bus.
        if (!mOrientationChange) {
            // The pager, and so the adapter, is reachable only while the fragment still has a
            // view; without one the autoplay chain cannot be cleared here.
            final ViewPager pager = getView() == null ? null : getView().findViewById(R.id.poi_pager);
            if (pager != null && Events.MAIN.isRegistered(pager.getAdapter())) {
                ((Adapter) pager.getAdapter()).mAutoPlayAudio = false;
                Events.MAIN.unregister(pager.getAdapter());
            }
            // Stops the shared player whatever is playing, since the dialog's rows no longer exist
            // to show it.
            Audio.INSTANCE.stopPlaying();
            if(mDismissListener != null){
                mDismissListener.onDismiss(dialog);
            }
        }
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener dismissListener) {
        mDismissListener = dismissListener;
    }

/* ************************************************************************************************
 * Tag
 * ***********************************************************************************************/
    public static final String TAG = "POI_DIALOG";

}
