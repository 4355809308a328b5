/*
 * Builds the home screen from a Home.Detailed: a two-child image slideshow cycling through the
 * home's content items, a vertical list of WebView blocks, and a postcard button that follows
 * scrolling. Each block's page receives the current location as lat and lng query parameters and
 * can trigger navigation through custom "ms-" URL schemes. The slideshow step is scheduled when
 * the view is attached and cancelled when it is detached; during that window the view is also
 * registered on the main event bus, so a connectivity-restored event reloads the blocks. Saved
 * state carries the slideshow index and the outermost ancestor's size, which restore uses to
 * measure the hierarchy before reloading the current image.
 */
package fr.talrira.ui.views;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Location;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.OverScroller;
import android.widget.ScrollView;
import android.widget.ViewFlipper;

import fr.talrira.core.App;
import fr.talrira.core.ConnectivityReceiver;
import fr.talrira.core.Events;
import fr.talrira.core.Locations;
import fr.talrira.core.NotNull;
import fr.talrira.core.Requests;
import fr.talrira.core.Version;
import fr.talrira.core.types.Home;
import fr.talrira.core.types.Item;
import fr.talrira.ui.R;
import fr.talrira.ui.activities.MainActivity;
import fr.talrira.ui.activities.PostcardActivity;
import fr.talrira.ui.fragments.ItemFragment;
import fr.talrira.ui.widgets.AttachDetachFrameLayout;
import fr.talrira.ui.widgets.NotifyingScrollView;
import fr.talrira.ui.widgets.PostcardButton;
import fr.talrira.ui.widgets.RequestFixedWidthImageView;

import java.lang.reflect.Field;
import java.util.List;

@SuppressLint("ViewConstructor")
public class HomeView extends AttachDetachFrameLayout {
    /**
     * Holds the slideshow index plus the width and height of the topmost ancestor of
     * main_fragment. The three ints are written after the superclass state and read back in the
     * same order, so a new field must go into writeToParcel and the parcel constructor at the same
     * position.
     */
    public static class SavedState extends View.BaseSavedState {
        public SavedState(final Parcelable superState, final int index, final int width, final int height) {
            super(superState);
            this.index = index;
            this.width = width;
            this.height = height;
        }

        @Override
        public void writeToParcel(@NotNull final Parcel out, final int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(index);
            out.writeInt(width);
            out.writeInt(height);
        }

        private SavedState(@NotNull final Parcel in) {
            super(in);
            index = in.readInt();
            width = in.readInt();
            height = in.readInt();
        }

        /**
         * Parcelable contract hook that rebuilds SavedState through the private parcel
         * constructor.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(@NotNull final Parcel in) {
                return new SavedState(in);
            }

            @Override
            @NotNull
            public SavedState[] newArray(final int size) {
                return new SavedState[size];
            }
        };

        private final int index;
        private final int width;
        private final int height;
    }

    /**
     * Position in the home's content list of the image shown or being loaded; advanced modulo the
     * item count by mCallback and persisted in SavedState.
     */
    private int mIndex = 0;
    /**
     * Slideshow step; stays null when the home has no content items, and attach and detach then
     * skip scheduling.
     */
    private Runnable mCallback = null;
    /**
     * Reloads the item at mIndex into the currently displayed flipper child without flipping; null
     * under the same condition as mCallback.
     */
    private Runnable mRestore = null;

    /**
     * Wires the slideshow, then the blocks, then the postcard button, then scroll tracking; the
     * scroll listener at the end reads the button and blocks_button views found before it.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public HomeView(@NotNull final Context context, @NotNull final Home.Detailed home, @NotNull final ItemFragment<Home.Detailed> fragment) {
        super(context);
        setOverScrollMode(OVER_SCROLL_NEVER);
        // View state is only saved for views with an id, so the fixed id is what lets
        // onSaveInstanceState and onRestoreInstanceState run for this view.
        setSaveEnabled(true);
        setId(R.id.home);

        final LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated against this view without attaching, then added with explicit MATCH_PARENT
        // width and height, which override whatever size the layout root declares.
        final ViewGroup root = (ViewGroup) inflater.inflate(R.layout.home, this, false);
        assert root != null;
        addView(root, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        final ViewFlipper flipper = findViewById(R.id.slideshow);
        assert flipper != null;
        final List<? extends Item.Overview> items = home.getContent();
        final int count = items.size();
        // The slideshow is only built when content exists; the modulo by count inside mCallback
        // would otherwise divide by zero.
        if (count > 0) {
            final MainActivity activity;
            // Only one ContextWrapper level is unwrapped, and its base context is cast to
            // MainActivity; any other context ends in the RuntimeException.
            if (context instanceof MainActivity) {
                activity = (MainActivity) context;
            } else if (context instanceof ContextWrapper) {
                activity = (MainActivity) ((ContextWrapper) context).getBaseContext();
            } else {
                throw new RuntimeException("Could not get activity context.");
            }

            final View frame = activity.findViewById(R.id.main_fragment);
            assert frame != null;

            // A main_fragment with width 0 has not been laid out yet, so the whole hierarchy is
            // measured at the root view's size, giving frame a measured size before it is passed
            // to the image requests below.
            if (frame.getWidth() == 0) {
                lastParent(frame).measure(
                    MeasureSpec.makeMeasureSpec(frame.getRootView().getWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(frame.getRootView().getHeight(), MeasureSpec.EXACTLY)
                );
            }

            // Child 0 gets item 0 at once, with no callback, which matches the initial mIndex of
            // 0.
            RequestFixedWidthImageView view = (RequestFixedWidthImageView) flipper.getChildAt(0);
            assert view != null;
            view.setBitmapAsync(items.get(0).getImageUrl(), true, frame, null, 0);

            // Loads the next item into the hidden child. With child 0 displayed, (0 + 1) % 2 = 1
            // is loaded; with 3 items and mIndex 2, mIndex becomes (2 + 1) % 3 = 0.
            mCallback = new Runnable() {
                @Override
                public void run() {
                    final int next = flipper.getDisplayedChild();
                    RequestFixedWidthImageView view = (RequestFixedWidthImageView) flipper.getChildAt((next + 1) % 2);
                    assert view != null;

                    // mIndex advances before the load, so after a failed load the index has moved
                    // past an item that was never shown and the previous image stays on screen.
                    final Item.Overview item = items.get(mIndex = (mIndex + 1) % count);
                    view.setBitmapAsync(item.getImageUrl(), true, frame, new RequestFixedWidthImageView.Callback() {
                        @Override
                        public void onAsyncBitmapDone(final boolean success) {
                            if (success) {
                                // The flip happens only on success; a failed load leaves the
                                // displayed child unchanged.
                                flipper.setDisplayedChild((next + 1) % 2);
                            }
                            // Rescheduling happens inside the load callback, so each new step is
                            // timed from when the bitmap load finishes, and it happens whether or
                            // not the load succeeded.
                            postDelayed(mCallback, DELAY);
                        }
                    }, 500);
                }
            };

            // Run after state restore so the displayed child shows the restored mIndex item rather
            // than whatever it held before.
            mRestore = new Runnable() {
                @Override
                public void run() {
                    final int index = flipper.getDisplayedChild();
                    RequestFixedWidthImageView view = (RequestFixedWidthImageView) flipper.getChildAt(index);
                    assert view != null;

                    view.setBitmapAsync(items.get(mIndex).getImageUrl(), true, frame, null, 0);
                }
            };
        }

        final NotifyingScrollView scroller = root.findViewById(R.id.scroller);
        assert scroller != null;
        setupFriction(scroller);

        final LinearLayout blocks = root.findViewById(R.id.blocks);
        assert blocks != null;
        final List<Home.Detailed.Block> blockItems = home.getBlocks();
        // With no blocks, the scroller is hidden and the loop below adds nothing.
        scroller.setVisibility(blockItems.size() == 0 ? GONE : VISIBLE);

        final Resources resources = getResources();
        assert resources != null;
        final DisplayMetrics metrics = resources.getDisplayMetrics();
        final float density = metrics.density;

        // The location is read once and shared by every block URL, so all blocks get the same lat
        // and lng values.
        final Location location = Locations.LISTENER.getLocationOrOverride();
        for (Home.Detailed.Block item : blockItems) {
            // The block height is in dp and is converted to pixels; 150 at density 2.0 gives 300
            // px.
            final int height = Math.round(item.getHeight() * density);

            // The coordinates are appended to any existing query; a URL ending in "?a=1" becomes
            // "?a=1&lat=…&lng=…".
            final Uri uri = Uri.parse(item.getUrl()).buildUpon()
                .appendQueryParameter("lat", String.valueOf(location.getLatitude()))
                .appendQueryParameter("lng", String.valueOf(location.getLongitude()))
                .build()
            ;

            final float touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

            // Once a move drifts horizontally beyond touch slop from the last ACTION_DOWN, the
            // scroller is told not to intercept, so horizontal gestures stay with the page instead
            // of turning into a vertical scroll. mDownX is NaN until the first ACTION_DOWN, so
            // moves without a recorded down are ignored. Every event is still passed to the
            // WebView.
            final WebView view = new WebView(context) {
                private float mDownX = Float.NaN;

                @Override
                public boolean onTouchEvent(@NotNull final MotionEvent ev) {
                    switch (ev.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            mDownX = ev.getX();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            if (!Float.isNaN(mDownX)) {
                                final float dx = Math.abs(mDownX - ev.getX());
                                if (dx > touchSlop) {
                                    scroller.requestDisallowInterceptTouchEvent(true);
                                }
                            }
                            break;
                    }
                    return super.onTouchEvent(ev);
                }
            };

            final WebSettings settings = view.getSettings();
            assert settings != null;

            settings.setJavaScriptEnabled(true);
            // A load error hides the block; onEventMainThread later makes it visible again and
            // reloads it.
            view.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedError(@NotNull final WebView view, final int errorCode, final String description, final String failingUrl) {
                    view.setVisibility(GONE);
                }

                // Every "ms-" scheme returns true so the WebView does not navigate to it; any
                // other URL gets the default WebViewClient handling.
                @Override
                public boolean shouldOverrideUrlLoading(@NotNull final WebView view, @NotNull final String url) {
                    final boolean result;
                    if (url.startsWith("ms-error:")) {
                        view.setVisibility(GONE);
                        result = true;
                    } else if (url.startsWith("ms-goto:")) {
                        // "ms-goto:/path" becomes "/path" and is fetched with requestItem; a
                        // remainder starting with "http" becomes a web item. Any other remainder
                        // posts nothing but is still consumed.
                        final String goTo = url.substring("ms-goto:".length());
                        if (goTo.startsWith("http")) {
                            // Posts a DetailedEvent pairing a web item built from goTo with this
                            // home as its second argument.
                            Events.MAIN.post(new Item.DetailedEvent(
                                Version.CURRENT.createWeb(home.getSource(), home.getFullId(), "web", goTo, goTo, false),
                                home
                            ));
                        } else if (goTo.startsWith("/")) {
                            Version.CURRENT.requestItem(
                                home.getSource(),
                                home.getFullId(),
                                goTo,
                                new Requests.ItemEventCreator<Item.Detailed>() {
                                    @NotNull
                                    @Override
                                    public Item.DetailedEvent success(final int rid, @NotNull final Item.Detailed e) {
                                        // A successful fetch produces a DetailedEvent pairing the
                                        // fetched item with this home, as in the http branch.
                                        return new Item.DetailedEvent(e, home);
                                    }

                                    @NotNull
                                    @Override
                                    public Events.Event failure(final int rid) {
                                        // A failed fetch produces a bare Events.Event with no
                                        // payload.
                                        return new Events.Event() {};
                                    }
                                }
                            );
                        }
                        result = true;
                    } else if (url.startsWith("ms-goto-ext:")) {
                        final Intent intent = new Intent(Intent.ACTION_VIEW);
                        // The text after "ms-goto-ext:" is opened with ACTION_VIEW; if no activity
                        // handles it, only the stack trace is printed.
                        intent.setData(Uri.parse(url.substring("ms-goto-ext:".length())));
                        try {
                            getContext().startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                        result = true;
                    } else if (url.startsWith("ms-goto-app:")) {
                        final String packageName = App.get().getPackageName();
                        // The target package name is read from the string resource named
                        // museums_link_package in this app's own package.
                        String linkPackage = getResources().getString(getResources().getIdentifier("museums_link_package", "string", packageName));
                        // If that package is installed, its launch intent is started; otherwise
                        // the store is opened through a market URI, falling back to the store's
                        // https page when no app handles market URIs.
                        if (appIsInstalled(linkPackage)) {
                            try {
                                Intent i = getContext().getPackageManager().getLaunchIntentForPackage(linkPackage);
                                getContext().startActivity(i);
                            } catch (ActivityNotFoundException e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="  + linkPackage)));
                            } catch (android.content.ActivityNotFoundException anfe) {
                                getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + linkPackage)));
                            }
                        }
                        result = true;
                    } else {
                        result = super.shouldOverrideUrlLoading(view, url);
                    }
                    return result;
                }
            });

            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

            // A fully transparent background lets whatever is behind the block show through areas
            // the page leaves unpainted.
            view.setBackgroundColor(0x00000000);
            // Width is fixed at 320 dp, so 640 px at density 2.0, with the height computed above.
            blocks.addView(view, new LinearLayout.LayoutParams(Math.round(320 * density), height));
            view.loadUrl(uri.toString());
        }

        final PostcardButton button = root.findViewById(R.id.postcard_button);
        assert button != null;
        // The click opens PostcardActivity with the postcard frames URL in the "url" extra;
        // without a postcard, the button is hidden.
        if (home.hasPostcard()) {
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(@NotNull final View v) {
                    final Intent intent = new Intent(context, PostcardActivity.class);
                    intent.putExtra("url", home.getPostcardFramesUrl());
                    context.startActivity(intent);
                }
            });
        } else {
            button.setVisibility(GONE);
        }

        final ImageView view = root.findViewById(R.id.blocks_button);
        assert view != null;

        scroller.setSaveEnabled(true);
        // Keeps the button at its top margin until its bottom would pass the scrolled top of
        // blocks_button, then pushes it up to sit just above. With BTOP 20, BHEIGHT 100, CTOP 500,
        // t 400 and the button at top 20: BBOTTOM 520 > 500, COFFSET = 500 - 400 - 100 - 20 = -20,
        // the button moves to top 0, and setOffsetY gets 20 - 20 - 20 = -20. When there is no
        // overlap, the button returns to BTOP with offset 0.
        scroller.setOnScrollListener(new NotifyingScrollView.OnScrollListener() {
            @Override
            public void onScrollChanged(@NotNull final ScrollView v, final int l, final int t, final int oldl, final int oldt) {
                final MarginLayoutParams params = (MarginLayoutParams) button.getLayoutParams();
                assert params != null;
                final int BTOP = params.topMargin;
                final int BHEIGHT = button.getHeight();
                final int BBOTTOM = t + BTOP + BHEIGHT;

                final int CTOP = view.getTop();

                if (BBOTTOM > CTOP) {
                    final int BTOP_NOW = button.getTop();
                    final int COFFSET = CTOP - t - BHEIGHT - BTOP_NOW;
                    if (COFFSET != 0) {
                        button.setOffsetY(BTOP_NOW + COFFSET - BTOP);
                        button.offsetTopAndBottom(COFFSET);
                    }
                } else {
                    final int BTOP_NOW = button.getTop();
                    final int COFFSET = BTOP - BTOP_NOW;
                    if (COFFSET != 0) {
                        button.setOffsetY(0);
                        button.offsetTopAndBottom(COFFSET);
                    }
                }
            }
        });
    }

    /**
     * Returns true unless the package manager throws NameNotFoundException for the name.
     */
    private boolean appIsInstalled(String app){
        PackageManager packageManager  = App.get().getPackageManager();
        boolean installed = true;
        try{
            packageManager.getPackageInfo(app, PackageManager.GET_ACTIVITIES);
        }catch(PackageManager.NameNotFoundException e){
            installed = false;
        }
        return installed;
    }

    /**
     * Milliseconds between slideshow steps, used for the first step after attach and after each
     * load completes.
     */
    private static final long DELAY = 8000;

    /**
     * Reads ScrollView's private mScroller field by reflection and sets its fling friction to 0.1.
     * Higher friction makes flings decelerate faster.
     */
    private void setupFriction(@NotNull final ScrollView scroller) {
        try {
            final Class<?> clazz = ScrollView.class;
            final Field field = clazz.getDeclaredField("mScroller");
            field.setAccessible(true);
            final OverScroller overScroller = (OverScroller) field.get(scroller);
            overScroller.setFriction(0.1F);
        } catch (final Exception e) {
            // Friction tweak is optional; keep the default scroller when the field is unavailable.
        }
    }

    @NotNull
    private View lastParent(@NotNull final View view) {
        View result = view;
        ViewParent parent = result.getParent();
        while (parent instanceof View) {
            result = (View) parent;
            parent = result.getParent();
        }
        return result;
    }

    /**
     * Pending steps are removed before posting, so repeated attaches do not queue parallel
     * slideshow cycles; the first flip comes DELAY after attach.
     */
    @Override protected void onAttached() {
        if (mCallback != null) {
            removeCallbacks(mCallback);
            postDelayed(mCallback, DELAY);
        }
        Events.MAIN.register(this);
    }

    /**
     * Unregisters from the bus and drops any queued slideshow step.
     */
    @Override protected void onDetached() {
        Events.MAIN.unregister(this);
        if (mCallback != null) {
            removeCallbacks(mCallback);
        }
    }

    /**
     * Handler for the main event bus while attached. It makes every WebView block visible again
     * and reloads it, undoing hides from load errors or ms-error URLs.
     */
    public void onEventMainThread(@NotNull final ConnectivityReceiver.ConnectivityRestoredEvent evt) {
        final LinearLayout blocks = findViewById(R.id.blocks);
        final int count = blocks.getChildCount();
        for (int i = 0; i < count; ++i) {
            final View child = blocks.getChildAt(i);
            if (child instanceof WebView) {
                final WebView webView = (WebView) child;
                webView.setVisibility(VISIBLE);
                webView.reload();
            }
        }
    }

    /**
     * Records mIndex and the topmost ancestor's current size so restore can measure the hierarchy
     * before layout has run.
     */
    @NotNull @Override
    public Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();

        final Context context = getContext();
        final MainActivity activity;
        if (context instanceof MainActivity) {
            activity = (MainActivity) context;
        } else if (context instanceof ContextWrapper) {
            activity = (MainActivity) ((ContextWrapper) context).getBaseContext();
        } else  {
            throw new RuntimeException("Could not get activity context.");
        }

        final View frame = activity.findViewById(R.id.main_fragment);
        final View parent = lastParent(frame);

        return new SavedState(superState, mIndex, parent.getWidth(), parent.getHeight());
    }

    /**
     * State that is not a SavedState goes to the superclass unchanged. Otherwise mIndex is
     * restored, the hierarchy is measured at the saved size if main_fragment has no width yet, and
     * only then mRestore runs, so frame has a size when the image is requested.
     */
    @Override
    public void onRestoreInstanceState(final Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
        } else {
            final SavedState ss = (SavedState) state;
            super.onRestoreInstanceState(ss.getSuperState());

            mIndex = ss.index;

            final Context context = getContext();
            final MainActivity activity;
            if (context instanceof MainActivity) {
                activity = (MainActivity) context;
            } else if (context instanceof ContextWrapper) {
                activity = (MainActivity) ((ContextWrapper) context).getBaseContext();
            } else  {
                throw new RuntimeException("Could not get activity context.");
            }

            final View frame = activity.findViewById(R.id.main_fragment);
            assert frame != null;
            if (frame.getWidth() == 0) {
                final View parent = lastParent(frame);
                parent.measure(
                    MeasureSpec.makeMeasureSpec(ss.width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(ss.height, MeasureSpec.EXACTLY)
                );
            }

            if (mRestore != null) {
                mRestore.run();
            }
        }
    }
}
