/*
 * Binds a planning activity overview to a list row or grid cell. inflate picks the layout from
 * mGrid, and doLink fills it in. doLink sets the title, image, start time, a location or distance
 * line, an optional day banner, a category icon and, in list mode, the row background. When the
 * wrapped delegate is Item.Missing, the title and subtitle are dimmed and a placeholder name is
 * used. doLink relies on inflate having added these child views first, and it reads the current or
 * overridden position from Locations.LISTENER to compute distances.
 */
package fr.talrira.ui.views.adapterviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.support.annotation.LayoutRes;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import fr.talrira.core.App;
import fr.talrira.core.Locations;
import fr.talrira.core.NotNull;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Plannings;
import fr.talrira.core.types.Route;
import fr.talrira.core.types.Sheet;
import fr.talrira.ui.R;
import fr.talrira.ui.widgets.RequestFixedWidthImageView;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

@SuppressLint("ViewConstructor")
public class PlanningActivityAdapterView extends ItemAdapterView<Plannings.PlanningActivity.Overview>
{
    public PlanningActivityAdapterView(@NotNull Context context, boolean grid, boolean fixedRowHeight)
    {
        super(context, grid, fixedRowHeight);
    }

    @Override
    public PlanningActivityAdapterView inflate()
    {
        Context context = getContext();
        @LayoutRes int layoutResId = (mGrid ? R.layout.listing_grid_planning_activity : R.layout.listing_list_planning_activity);
        inflate(context, layoutResId, this);
        return this;
    }

    @Override
    protected void doLink(@NotNull Plannings.PlanningActivity.Overview item, int position, boolean pager, boolean fixedRowHeight)
    {
        String source = item.getSource();

        TextView title = findViewById(R.id.title);
        assert title != null;

        // A missing delegate has no real data to show, so the title is shown at half alpha with a
        // placeholder string. Alpha is reset to 1 otherwise, so state from an earlier bind does
        // not carry over.
        boolean missing = item.getDelegate() instanceof Item.Missing;
        if (missing)
        {
            title.setAlpha(0.5f);
            title.setText(R.string.missing_name);
        }
        else
        {
            title.setAlpha(1.0f);
            title.setText(getName(item));
        }

        RequestFixedWidthImageView image = findViewById(R.id.image);
        assert image != null;
        // A missing item hides the image in list rows only; grid cells keep it visible.
        image.setVisibility(missing && !mGrid ? GONE : VISIBLE);

        String url = item.getImageUrl();
        // The drawable is cleared before the asynchronous load, so the bitmap from a previous bind
        // of this view is not left showing.
        image.setImageDrawable(null);
        if (url != null && url.length() != 0 && !url.endsWith("/"))
        {
            image.setBitmapAsync(url, true);
        }
        else
        {
            image.setBitmapAsync(App.Images.DEFAULT.getUrl(), false);
        }

        TextView subtitle = findViewById(R.id.subtitle);
        assert subtitle != null;
        try
        {
            String time = item.getPlanningStartTime();
            // An empty start time marks a lodging entry. Any other value is parsed with
            // TIME_FORMAT and shown in the device's short time style.
            if (time.isEmpty())
            {
                subtitle.setText(R.string.activity_lodging);
            }
            else
            {
                Date date = Plannings.PlanningActivityOverview.TIME_FORMAT.parse(time);
                String formatted = DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
                subtitle.setText(formatted);
            }
        }
        catch (ParseException e)
        {
            // Parse failures are rethrown unchecked, so a malformed time fails the whole bind
            // instead of leaving a stale subtitle.
            throw new RuntimeException(e);
        }
        subtitle.setAlpha(missing ? 0.5f : 1.0f);

        TextView location = findViewById(R.id.location);
        assert location != null;
        String name = item.getLocationName();

        Location me = Locations.LISTENER.getLocationOrOverride();
        float lat = item.getLatitude();
        float lon = item.getLongitude();

        // NaN coordinates mean there is no position. The place name is shown if there is one;
        // otherwise the view is INVISIBLE, which keeps its space in the layout, unlike GONE.
        if (Float.isNaN(lat) || Float.isNaN(lon))
        {
            if (name == null)
            {
                location.setVisibility(INVISIBLE);
            }
            else
            {
                location.setVisibility(VISIBLE);
                location.setText(name);
            }
        }
        else
        {
            location.setVisibility(VISIBLE);
            float[] result = new float[1];
            // distanceBetween writes the distance in metres to result[0].
            Location.distanceBetween(me.getLatitude(), me.getLongitude(), lat, lon, result);
            float distance = result[0];
            Resources resources = getResources();
            assert resources != null;
            String text = resources.getString(R.string.distance_away, Locations.formatDistance(distance));
            float widthDp = 92f;
            // The place name is ellipsized to fit 92dp. At density 2 that is 184px, and any text
            // longer than that ends in an ellipsis.
            float widthPx = widthDp * resources.getDisplayMetrics().density;
            if (name != null)
                text += " (" + TextUtils.ellipsize(name, location.getPaint(), widthPx, TextUtils.TruncateAt.END) + ")";
            location.setText(text);
        }

        TextView date = findViewById(R.id.activity_date);
        // Not every layout has the date view, so null is handled here instead of asserted.
        if (date != null)
        {
            if (pager)
            {
                int fgColor = App.Colors.NAVIGATION_FOREGROUND.getColor(source);
                int bgColor = App.Colors.NAVIGATION_BACKGROUND.getColor(source);
                // The navigation colours are swapped: the foreground colour fills the background
                // and the background colour is used for the text.
                date.setBackgroundColor(fgColor);
                date.setTextColor(bgColor);
                try
                {
                    // The start day is parsed with DAY_FORMAT and redisplayed in the device's long
                    // date style; a parse failure is rethrown unchecked.
                    Date planningStartDay = Plannings.PlanningActivityOverview.DAY_FORMAT.parse(item.getPlanningStartDay());
                    String formatted = DateFormat.getDateInstance(DateFormat.LONG).format(planningStartDay);
                    date.setText(formatted);
                }
                catch (ParseException e)
                {
                    throw new RuntimeException(e);
                }
                date.setVisibility(VISIBLE);
            }
            else
            {
                date.setVisibility(GONE);
            }
        }

        ImageView activityCategory = findViewById(R.id.activity_category);
        assert activityCategory != null;
        if (item.getDelegate() instanceof Sheet.Overview)
        {
            Sheet.Overview sheet = (Sheet.Overview) item.getDelegate();
            // ACTIVITY, MONUMENT and CLIPP_CITY share one icon. Categories not listed here clear
            // the icon and hide it.
            switch (sheet.getCategory())
            {
                case ACCOMMODATION:
                    activityCategory.setImageResource(R.drawable.ic_accommodation);
                    activityCategory.setVisibility(VISIBLE);
                    break;

                case DINING:
                    activityCategory.setImageResource(R.drawable.ic_food);
                    activityCategory.setVisibility(VISIBLE);
                    break;

                case ACTIVITY:
                case MONUMENT:
                case CLIPP_CITY:
                    activityCategory.setImageResource(R.drawable.ic_activities);
                    activityCategory.setVisibility(VISIBLE);
                    break;

                case EVENT:
                    activityCategory.setImageResource(R.drawable.ic_agenda);
                    activityCategory.setVisibility(VISIBLE);
                    break;

                default:
                    activityCategory.setImageDrawable(null);
                    activityCategory.setVisibility(GONE);
                    break;
            }
        }
        else if (item.getDelegate() instanceof Route.Overview)
        {
            activityCategory.setImageResource(R.drawable.ic_route);
            activityCategory.setVisibility(VISIBLE);
        }
        else
        {
            activityCategory.setImageDrawable(null);
            activityCategory.setVisibility(GONE);
        }

        // Background follows the same rule as listing rows: grid cells are untouched, pager rows
        // are light grey, and other list rows alternate between the source's alternate colour on
        // odd positions and white on even ones.
        if (!mGrid)
        {
            if (pager)
            {
                setBackgroundColor(0xfff4f4f4);
            }
            else
            {
                setBackgroundColor(position % 2 != 0 ? App.Colors.ALTERNATE.getColor(source) : 0xffffffff);
            }
        }
    }
}
