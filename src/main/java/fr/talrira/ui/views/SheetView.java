/*
 * Builds a vertical column inside the scroll view: a picture pager, then text lines that line adds
 * only for non-empty values, some of which dial, mail or open the website as a web item when
 * tapped. The pager's pages forward taps to the pager, whose click listener chooses the picture
 * viewer or, on the last page, picture submission. Sharing is a request chain on the event buses.
 * The id from checkCredentials is matched by NeedCredentialEvent, which opens the login page, or
 * by ConnectedEvent, which posts the sheet. mPosting then lets the next PostEvent show its result.
 */
package fr.talrira.ui.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import fr.talrira.core.App;
import fr.talrira.core.ConnectivityReceiver;
import fr.talrira.core.Events;
import fr.talrira.core.NotNull;
import fr.talrira.core.Version;
import fr.talrira.core.json.requests.Facebook;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Sheet;
import fr.talrira.ui.R;
import fr.talrira.ui.activities.PicturesActivity;
import fr.talrira.ui.activities.SubmitPictureActivity;
import fr.talrira.ui.fragments.ItemFragment;
import fr.talrira.ui.widgets.RequestFixedWidthImageView;

/**
 * Shows a sheet: its pictures, name, description, the address and contact lines that it has, and
 * a share action that posts it on Facebook.
 */
@SuppressLint("ViewConstructor")
public class SheetView extends ScrollView {

    /**
     * Pages of a picture pager: one per URL, then a page that starts picture submission. A tap on
     * a page is a click on the pager.
     */
    public static class PictureAdapter extends PagerAdapter {

        /**
         * getCount adds one page to these URLs for the submission page.
         */
        private final String[] mUrls;

        public PictureAdapter(@NotNull String[] urls) {
            mUrls = urls;
        }

        @Override
        public int getCount() {
            // For example, three URLs give four pages: positions 0 to 2 are images and position 3
            // is the submission text.
            return mUrls.length + 1;
        }

        @Override
        public boolean isViewFromObject(@NotNull View view, @NotNull Object object) {
            // Each page's key object is the page view itself, because instantiateItem returns the
            // view.
            return view == object;
        }

        @NotNull
        @Override
        public Object instantiateItem(@NotNull final ViewGroup container, int position) {
            final Context context = container.getContext();
            final View page;
            if (position < mUrls.length) {
                final RequestFixedWidthImageView image = new RequestFixedWidthImageView(context, null);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                image.setBitmapAsync(mUrls[position], true, container, null, 0);
                page = image;
            } else {
                final TextView text = new TextView(context);
                text.setText(R.string.submit_picture);
                text.setGravity(Gravity.CENTER);
                page = text;
            }
            page.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Forwards the tap to the pager, so that the pager's listener in SheetView
                    // decides from the current page what to open.
                    container.performClick();
                }
            });
            container.addView(page, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            return page;
        }

        @Override
        public void destroyItem(@NotNull ViewGroup container, int position, @NotNull Object object) {
            // The object is the page view returned by instantiateItem.
            container.removeView((View) object);
        }
    }

    private final Sheet.Detailed mSheet;
    /**
     * Id of this view's pending credentials check, zero when none is pending; only an answer
     * carrying this id acts.
     */
    private int mCredentialsRequestId = 0;
    /**
     * Set when this view starts a post, so that only a PostEvent following its own post shows a
     * toast.
     */
    private boolean mPosting = false;

    public SheetView(@NotNull final Context context, @NotNull final Sheet.Detailed sheet, @NotNull final ItemFragment<?> fragment) {
        super(context);
        mSheet = sheet;
        final LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        addView(layout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        final float density = getResources().getDisplayMetrics().density;

        final Sheet.Picture[] pictures = sheet.getPictures();
        // Three parallel arrays, one entry per picture in order, passed to PicturesActivity as
        // extras.
        final String[] urls = new String[pictures.length];
        final String[] authors = new String[pictures.length];
        final String[] copyrights = new String[pictures.length];
        for (int i = 0; i < pictures.length; i++) {
            urls[i] = pictures[i].getUrl();
            authors[i] = pictures[i].getAuthor();
            copyrights[i] = pictures[i].getCopyright();
        }
        final ViewPager pager = new ViewPager(context);
        pager.setId(R.id.photo_pager);
        pager.setAdapter(new PictureAdapter(urls));
        pager.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent;
                // Image pages open the viewer with every picture. The last page opens submission
                // only when connected; otherwise a toast is shown and nothing starts.
                if (pager.getCurrentItem() < urls.length) {
                    intent = new Intent(context, PicturesActivity.class);
                    intent.putExtra("URLS", urls);
                    intent.putExtra("NAMES", authors);
                    intent.putExtra("COPYRIGHTS", copyrights);
                } else if (ConnectivityReceiver.Connectivity.MANAGER.isConnected()) {
                    intent = new Intent(context, SubmitPictureActivity.class);
                } else {
                    Toast.makeText(context, R.string.internet_required, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Either activity gets the sheet's full id and its name.
                intent.putExtra("FULLID", sheet.getFullId());
                intent.putExtra("REFERENCE", sheet.getName());
                context.startActivity(intent);
            }
        });
        // The pager is 200 dp high, converted to pixels; at a density of 2 it is 400 px.
        layout.addView(pager, LayoutParams.MATCH_PARENT, Math.round(200 * density));

        line(layout, sheet.getName(), 22, null);
        line(layout, sheet.getSubtitle(), 16, null);
        line(layout, sheet.getCatchphrase(), 16, null);
        final String description = sheet.getDescription();
        // The description is HTML and is turned into styled text; a null description adds no line.
        line(layout, description == null ? null : Html.fromHtml(description), 14, null);
        line(layout, sheet.getAddress(), 14, null);
        final String phone = sheet.getPhoneNumber();
        // When the number is null or empty, line returns before it uses the intent, so neither a
        // line nor a dial action appears.
        line(layout, phone, 14, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
        final String email = sheet.getEmailAddress();
        line(layout, email, 14, new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email)));
        final String website = sheet.getWebsiteUrl();
        final TextView site = line(layout, website, 14, null);
        // line returns null when there is no website.
        if (site != null) {
            site.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the website inside the app as a web item that
                    // Version.CURRENT.createWeb builds, posted together with the sheet.
                    Events.MAIN.post(new Item.DetailedEvent(
                            Version.CURRENT.createWeb(sheet.getSource(), sheet.getFullId(), "web", website, website, false), sheet));
                }
            });
        }

        // The share text comes from a string resource, so line returns a view here rather than
        // null.
        final TextView share = line(layout, context.getString(R.string.share), 16, null);
        share.setId(R.id.share);
        share.setTextColor(App.Colors.MAIN.getColor(sheet.getSource()));
        share.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The returned id is kept so that NeedCredentialEvent or ConnectedEvent can be
                // matched to this tap.
                mCredentialsRequestId = Facebook.VIA_FLUX.checkCredentials(context, true, fragment);
            }
        });
    }

    /**
     * Adds a line when there is text; with an intent, a tap on it starts the intent.
     */
    private TextView line(@NotNull LinearLayout layout, CharSequence text, int size, final Intent intent) {
        // Null or empty text adds nothing and returns null, so a caller that sets a listener on
        // the result must check it.
        if (text == null || text.length() == 0) {
            return null;
        }
        final TextView view = new TextView(getContext());
        // 8 dp of vertical padding and 16 dp on the sides; at a density of 2 that is 16 px and 32
        // px.
        final int padding = Math.round(8 * getResources().getDisplayMetrics().density);
        view.setPadding(2 * padding, padding, 2 * padding, padding);
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
        view.setText(text);
        if (intent != null) {
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    getContext().startActivity(intent);
                }
            });
        }
        layout.addView(view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        return view;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Events.MAIN.register(this);
        Events.DATA.register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        Events.MAIN.unregister(this);
        Events.DATA.unregister(this);
        super.onDetachedFromWindow();
    }

    public void onEventMainThread(@NotNull Facebook.NeedCredentialEvent event) {
        // Resetting to zero makes later events for the same request do nothing.
        if (event.requestId == mCredentialsRequestId) {
            mCredentialsRequestId = 0;
            getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Facebook.VIA_FLUX.getLoginUri())));
        }
    }

    public void onEventMainThread(@NotNull Facebook.ConnectedEvent event) {
        if (event.requestId == mCredentialsRequestId) {
            mCredentialsRequestId = 0;
            mPosting = true;
            // mPosting is already set when the post starts, so its PostEvent is recognised.
            Facebook.VIA_FLUX.post(getContext(), mSheet);
        }
    }

    public void onEventMainThread(@NotNull Facebook.PostEvent event) {
        if (mPosting) {
            mPosting = false;
            // Any PostEvent other than SUCCESS counts as a failure.
            Toast.makeText(getContext(), event == Facebook.PostEvent.SUCCESS ? R.string.share_posted : R.string.share_failed, Toast.LENGTH_SHORT).show();
        }
    }
}
