package fr.talrira.ui.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import fr.talrira.core.App;
import fr.talrira.core.ConnectivityReceiver;
import fr.talrira.core.Events;
import fr.talrira.core.NotNull;
import fr.talrira.core.Requests;
import fr.talrira.core.Version;
import fr.talrira.ui.R;
import fr.talrira.ui.widgets.AttachDetachZoomImageView;
import fr.talrira.ui.widgets.RobotoBoldCondensedTextView;
import fr.talrira.ui.widgets.RobotoRegularCondensedTextView;
import fr.talrira.ui.widgets.ViewPagerIndicator;

import java.lang.reflect.Method;

import static android.text.TextUtils.TruncateAt.END;
import static android.util.TypedValue.COMPLEX_UNIT_DIP;
import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
import static android.widget.RelativeLayout.ALIGN_PARENT_BOTTOM;
import static android.widget.RelativeLayout.ALIGN_PARENT_RIGHT;
import static android.widget.RelativeLayout.ALIGN_PARENT_TOP;
import static android.widget.RelativeLayout.CENTER_HORIZONTAL;

public class PicturesActivity extends AbstractActivity {

    private String[] mUrls = new String[0];
    private String[] mNames = new String[0];
    private String[] mCopyrights = new String[0];

    // arguments to enable uploading
    private String mFullId = null;
    /**
     * Both identifiers must be non-null for the submit page and the upload link to appear; either
     * one alone has no effect.
     */
    private String mItemName = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        // The Intent takes precedence over saved state: when it carries URLS, all three arrays are
        // rebuilt from it even when the activity is recreated.
        if (intent != null && intent.hasExtra("URLS")) {
            String[] tmp = intent.getStringArrayExtra("URLS");
            if (tmp == null) {
                mUrls = new String[0];
            } else {
                mUrls = tmp;
            }
            tmp = intent.getStringArrayExtra("NAMES");
            if (tmp == null) {
                // Missing names become an all-null array of the same length as the URLs, so
                // lookups by position stay in range and the page simply omits that caption.
                final int len = mUrls.length;
                mNames = new String[len];
                for (int i = 0; i < len; ++i) {
                    mNames[i] = null;
                }
            } else {
                mNames = tmp;
                assert mNames.length == mUrls.length;
            }
            tmp = intent.getStringArrayExtra("COPYRIGHTS");
            if (tmp == null) {
                final int len = mUrls.length;
                mCopyrights = new String[len];
                for (int i = 0; i < len; ++i) {
                    mCopyrights[i] = null;
                }
            } else {
                mCopyrights = tmp;
                assert mCopyrights.length == mUrls.length;
            }
        } else if (savedInstanceState == null) {
            mUrls = new String[0];
        } else {
            // Restoring relies on onSaveInstanceState having stored all three arrays under these
            // same keys.
            final String[] urls = savedInstanceState.getStringArray("URLS");
            assert urls != null;
            final String[] names = savedInstanceState.getStringArray("NAMES");
            assert names != null;
            final String[] copyrights = savedInstanceState.getStringArray("COPYRIGHTS");
            assert copyrights != null;
            mUrls = urls;
            mNames = names;
            mCopyrights = copyrights;
        }

        // The Intent's identifiers are used only when both extras are present; otherwise they come
        // from saved state, where an absent key yields the null default.
        if (intent != null && intent.hasExtra("FULLID") && intent.hasExtra("REFERENCE")) {
            mFullId = intent.getStringExtra("FULLID");
            mItemName = intent.getStringExtra("REFERENCE");
        } else if (savedInstanceState != null) {
            mFullId = savedInstanceState.getString("FULLID", null);
            mItemName = savedInstanceState.getString("REFERENCE", null);
        }

        // The screen is kept only if it has something to show: at least one picture, or both
        // identifiers so the submit page exists. For example, zero URLs with FULLID and REFERENCE
        // set gives a pager with a single submit page.
        if (mUrls.length == 0 && (mFullId == null || mItemName == null)) {
            finish();
        } else {
            setContentView(R.layout.pictures);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Every field is stored under the key onCreate reads, so a recreated activity without URL
        // extras rebuilds the same pager.
        outState.putStringArray("URLS", mUrls);
        outState.putStringArray("NAMES", mNames);
        outState.putStringArray("COPYRIGHTS", mCopyrights);
        outState.putString("FULLID", mFullId);
        outState.putString("REFERENCE", mItemName);
    }

    @SuppressLint("ViewConstructor")
    private static class ZoomView extends AttachDetachZoomImageView {

        private String mUrl = null;
        private int mRequestId = 0;
        private int mWidth;
        private int mHeight;

        public ZoomView(@NotNull Context context, String url, int width, int height) {
            super(context);
            mUrl = url;
            mWidth = width;
            mHeight = height;
        }

        @Override
        protected void onAttached() {
            // Registering on the bus before starting the request ensures the completion event is
            // received; the guard prevents a second request while one is already pending.
            if (mRequestId == 0 && mUrl != null) {
                Events.IMAGE.register(this);
                mRequestId = Version.CURRENT.requestWebBitmap(mUrl, mWidth, mHeight, false);
            }
        }

        @Override
        protected void onDetached() {
            // Detaching cancels any pending load and resets the id, so a later attach starts a
            // fresh request as long as mUrl is still set.
            Version.CURRENT.cancelRequest(mRequestId);
            mRequestId = 0;
            Events.IMAGE.unregister(this);
        }

        /**
         * Receives every bitmap result on the bus; results for other views' requests are ignored
         * by comparing request ids.
         */
        public void onEventMainThread(@NotNull Requests.BitmapEvent event) {
            if (event.requestId == mRequestId) {
                // the request is complete, nothing more to load
                mUrl = null;
                mRequestId = 0;

                // we only listen to one request
                Events.IMAGE.unregister(this);

                // A loaded bitmap is scaled down to fit inside the view; on failure the loading
                // animation is cleared and the view is left empty.
                if (event.success) {
                    setScaleType(ScaleType.CENTER_INSIDE);
                    setImageBitmap(event.bitmap);
                } else {
                    setScaleType(ScaleType.CENTER);
                    setImageDrawable(null);
                }
            }
        }
    }

    public static class PictureFragment extends Fragment {

        @Override
        public View onCreateView(@NotNull LayoutInflater inflater, @NotNull ViewGroup container, Bundle savedInstanceState) {

            final Context context = inflater.getContext();

            final Bundle args = getArguments();
            assert args != null;
            final String fullId = args.getString("FULLID");
            final String itemName = args.getString("REFERENCE");
            final String url = args.getString("URL");
            assert url != null;
            final String name = args.getString("NAME");
            final String copyright = args.getString("COPYRIGHT");

            final Resources resources = getResources();
            assert resources != null;
            final DisplayMetrics metrics = resources.getDisplayMetrics();
            // Width plus height is requested for both dimensions, so the value is the same in
            // portrait and landscape and exceeds either side; for example, 1080 by 1920 pixels
            // requests 3000 by 3000.
            final int resolution = metrics.widthPixels + metrics.heightPixels;
            final ZoomView imageView = new ZoomView(context, url, resolution, resolution);

            // CENTER shows the loading animation at its own size until ZoomView changes the scale
            // type when the result arrives.
            imageView.setScaleType(ScaleType.CENTER);

            final Drawable loading = resources.getDrawable(R.drawable.ic_loading_anim);
            assert loading != null;
            // Sets a frame duration of 60 through a method looked up by reflection on the
            // drawable's runtime class. If the class has no such method or the call fails, the
            // exception is swallowed and the animation keeps its default timing.
            try {
                //noinspection JavaReflectionMemberAccess
                @SuppressLint("PrivateApi")
                final Method method = loading.getClass()
                        .getDeclaredMethod("setFramesDuration", int.class);
                method.invoke(loading, 60);
            } catch (Exception e) {
                // nothing to do
            }

            imageView.setImageDrawable(loading);
            // Passing restart as true starts the animation from its first frame.
            loading.setVisible(true, true);

            final RelativeLayout relativeView = new RelativeLayout(context);

            // The image is added first because onDestroyView finds it as child 0.
            relativeView.addView(imageView, MATCH_PARENT, MATCH_PARENT);

            if (copyright != null) {
                final TextView copyrightView = new RobotoRegularCondensedTextView(context);
                copyrightView.setId(R.id.text);
                copyrightView.setTextSize(COMPLEX_UNIT_DIP, 14);
                copyrightView.setTextColor(0xff000000);
                copyrightView.setShadowLayer(2 * metrics.density, 0, 0, 0xffffffff);
                copyrightView.setEllipsize(END);
                copyrightView.setMaxLines(3);
                // Horizontal padding equals the action bar height and vertical padding is a
                // twelfth of it; for example, 48 px gives 48 and 4.
                final int padding = context.getResources().getDimensionPixelSize(R.dimen.actionbar_height);
                copyrightView.setPadding(padding, padding / 12, padding, padding / 12);

                copyrightView.setText(copyright);

                copyrightView.setGravity(Gravity.CENTER);
                copyrightView.setBackgroundColor(0x44f4f4f4);

                final LayoutParams params = new LayoutParams(MATCH_PARENT, WRAP_CONTENT);
                // The margins keep the caption one action bar height away from the bottom edge,
                // where ALIGN_PARENT_BOTTOM places it.
                params.setMargins(0, padding, 0, padding);
                params.addRule(ALIGN_PARENT_BOTTOM);
                params.addRule(CENTER_HORIZONTAL);
                relativeView.addView(copyrightView, params);
            }

            if (name != null) {
                final TextView nameView = new RobotoBoldCondensedTextView(context);
                nameView.setTextSize(COMPLEX_UNIT_DIP, 18);
                nameView.setTextColor(0xff000000);
                nameView.setShadowLayer(2 * metrics.density, 0, 0, 0xffffffff);
                nameView.setEllipsize(END);
                nameView.setMaxLines(3);
                final int padding = context.getResources().getDimensionPixelSize(R.dimen.actionbar_height);
                nameView.setPadding(padding, padding / 12, padding, padding / 12);

                nameView.setText(name);

                nameView.setGravity(Gravity.CENTER);
                nameView.setBackgroundColor(0x44f4f4f4);

                final LayoutParams params = new LayoutParams(MATCH_PARENT, WRAP_CONTENT);
                params.setMargins(0, padding, 0, padding);
                params.addRule(ALIGN_PARENT_TOP);
                params.addRule(CENTER_HORIZONTAL);
                relativeView.addView(nameView, params);
            }

            {
                // The upload link is always built, but it is set to GONE at the end unless both
                // identifiers are present.
                final TextView button = new RobotoBoldCondensedTextView(context);
                button.setTextSize(COMPLEX_UNIT_DIP, 18);
                button.setTextColor(0xff000000);
                button.setShadowLayer(metrics.density, 0, 0, 0xffffffff);
                button.setSingleLine();
                final int padding = context.getResources().getDimensionPixelSize(R.dimen.actionbar_height);
                button.setPadding(padding / 4, padding / 4, padding / 4, padding / 4);

                SpannableString underline = new SpannableString(resources.getString(R.string.submit_picture));
                // The span covers the whole string, so the entire label is underlined.
                underline.setSpan(new UnderlineSpan(), 0, underline.length(), 0);
                button.setText(underline);

                button.setGravity(Gravity.CENTER);

                final LayoutParams params = new LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
                params.addRule(ALIGN_PARENT_RIGHT);
                params.addRule(ALIGN_PARENT_TOP);
                relativeView.addView(button, params);

                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Uploading needs a connection; when offline, a short toast is shown
                        // instead of opening the submit screen.
                        if (ConnectivityReceiver.Connectivity.MANAGER.isConnected()) {
                            final Intent intent = new Intent(context, SubmitPictureActivity.class);
                            intent.putExtra("FULLID", fullId);
                            intent.putExtra("REFERENCE", itemName);
                            context.startActivity(intent);
                        } else {
                            Toast.makeText(getActivity(), R.string.internet_required, Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                button.setVisibility(fullId != null && itemName != null ? View.VISIBLE : View.GONE);
            }

            return relativeView;
        }

        @Override
        public void onDestroyView() {
            // The picture is the first child of the page's RelativeLayout.
            final View view = getView() == null ? null : ((ViewGroup) getView()).getChildAt(0);
            if (view instanceof ZoomView) {
                ((ZoomView) view).setImageDrawable(null);
            }
            super.onDestroyView();
        }
    }

    /**
     * Last pager page: the whole inflated layout is clickable and opens SubmitPictureActivity with
     * the upload identifiers, or shows a toast when offline. Its arguments must contain both
     * identifiers.
     */
    public static class SubmitFragment extends Fragment {

        @Override
        public View onCreateView(@NotNull LayoutInflater inflater, @NotNull ViewGroup container, Bundle savedInstanceState) {

            final Context context = inflater.getContext();

            final Bundle args = getArguments();
            assert args != null;
            final String fullId = args.getString("FULLID");
            assert fullId != null;
            final String itemName = args.getString("REFERENCE");
            assert itemName != null;

            final View view = inflater.inflate(R.layout.submit_picture, container, false);
            assert view != null;
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(@NotNull View view) {
                    if (ConnectivityReceiver.Connectivity.MANAGER.isConnected()) {
                        final Intent intent = new Intent(context, SubmitPictureActivity.class);
                        intent.putExtra("FULLID", fullId);
                        intent.putExtra("REFERENCE", itemName);
                        context.startActivity(intent);
                    } else {
                        Toast.makeText(getActivity(), R.string.internet_required, Toast.LENGTH_SHORT).show();
                    }
                }
            });

            return view;
        }
    }

    @SuppressWarnings("deprecation")
    public static class PicturesFragment extends Fragment {

        @Override
        public View onCreateView(@NotNull LayoutInflater inflater, @NotNull ViewGroup container, Bundle savedInstanceState) {

            // The arrays are read directly from the host's fields, so this fragment must be
            // attached to a PicturesActivity whose onCreate has already filled them.
            final PicturesActivity activity = (PicturesActivity) getActivity();
            assert activity != null;
            final String fullId = activity.mFullId;
            final String itemName = activity.mItemName;
            final boolean addSubmitPage = fullId != null && itemName != null;

            final View view = inflater.inflate(R.layout.fragment_pictures, container, false);
            assert view != null;
            final ViewPager pager = view.findViewById(R.id.photo_pager);
            assert pager != null;

            // create a local copy to keep a stable instance in the closure for the inner class
            final String[] urls = activity.mUrls;
            final String[] names = activity.mNames;
            final String[] copyrights = activity.mCopyrights;
            // FragmentStatePagerAdapter creates pages on demand through getItem and may destroy
            // off-screen ones, saving their state. The child fragment manager ties these pages to
            // this fragment's lifecycle.
            pager.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager()) {

                @Override
                public Fragment getItem(int position) {
                    // The submit page comes after the pictures, at index urls.length; for example,
                    // three URLs with uploading enabled give picture pages 0 to 2 and the submit
                    // page at 3.
                    if (addSubmitPage && position == urls.length) {
                        final Fragment fragment = new SubmitFragment();
                        final Bundle args = new Bundle();
                        args.putString("FULLID", fullId);
                        args.putString("REFERENCE", itemName);
                        fragment.setArguments(args);
                        return fragment;
                    } else {
                        final Fragment fragment = new PictureFragment();
                        final Bundle args = new Bundle();
                        // When the URL array is empty, the app's default image URL is used
                        // instead.
                        args.putString("URL", urls.length == 0 ? App.Images.DEFAULT.getUrl() : urls[position]);
                        //noinspection ConstantConditions
                        if (names[position] != null && names[position].length() > 0) {
                            args.putString("NAME", names[position]);
                        }
                        //noinspection ConstantConditions
                        if (copyrights[position] != null && copyrights[position].length() > 0) {
                            args.putString("COPYRIGHT", copyrights[position]);
                        }
                        // The identifiers are passed even when null; PictureFragment then hides
                        // its upload link.
                        args.putString("FULLID", fullId);
                        args.putString("REFERENCE", itemName);
                        fragment.setArguments(args);
                        return fragment;
                    }
                }

                @Override
                public int getCount() {
                    // One page per URL, plus one when the submit page is enabled; for example,
                    // zero URLs with uploading enabled gives a count of 1.
                    return urls.length + (addSubmitPage ? 1 : 0);
                }
            });

            final ViewPagerIndicator indicator = view.findViewById(R.id.photo_pager_indicator);
            assert indicator != null;
            indicator.setColor(0xff888888);
            indicator.attach(pager);
            // The indicator is hidden when there are more than 20 pictures; the submit page does
            // not count toward that limit.
            indicator.setVisibility(urls.length > 20 ? View.GONE : View.VISIBLE);

            return view;
        }
    }
}
