/*
 * Builds its views in code once, as a column of a picture frame with a sticker corner, a name and
 * a description; link fills them from one sheet. Since link sets every view, calling it again
 * shows another sheet in the same views.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.talrira.core.App;
import fr.talrira.core.NotNull;
import fr.talrira.core.types.Sheet;

/**
 * A sheet that a point of interest is about, shown above its other media: picture, sticker, name
 * and, when it is the point's only item, its description.
 */
public class LinkedSheetView extends LinearLayout {

    private final RequestFixedWidthImageView mImage;
    private final RequestFixedWidthImageView mSticker;
    private final TextView mName;
    private final TextView mDescription;

    public LinkedSheetView(@NotNull Context context) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(0xfff4f4f4);
        final float density = getResources().getDisplayMetrics().density;
        final FrameLayout frame = new FrameLayout(context);
        mImage = new RequestFixedWidthImageView(context, null);
        mImage.setScaleType(RequestFixedWidthImageView.ScaleType.CENTER_CROP);
        // The picture fills the width at a fixed height of 140 dp and is cropped to fit it.
        frame.addView(mImage, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) (140 * density)));
        mSticker = new RequestFixedWidthImageView(context, null);
        // The sticker is added after the picture, so the 40 dp sticker is drawn over the picture's
        // top right corner.
        frame.addView(mSticker, new FrameLayout.LayoutParams((int) (40 * density), (int) (40 * density), Gravity.TOP | Gravity.RIGHT));
        addView(frame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Sizes in dp become pixels through the density and are truncated by the casts: at density
        // 2.625, 8 dp gives 21 px and 140 dp gives 367 px.
        final int padding = (int) (8 * density);
        mName = new TextView(context);
        mName.setTextColor(0xff000000);
        mName.setTextSize(18);
        mName.setPadding(padding, padding, padding, 0);
        addView(mName);
        mDescription = new TextView(context);
        mDescription.setTextColor(0xff000000);
        mDescription.setPadding(padding, 0, padding, padding);
        addView(mDescription);
    }

    /**
     * Shows the sheet; with others, the point has other items below it, and the description is
     * left to the sheet's own screen.
     */
    public void link(@NotNull Sheet.Overview sheet, boolean others) {
        final String url = sheet.getImageUrl();
        // A null or empty picture url falls back to the app's default image.
        mImage.setBitmapAsync(url == null || url.isEmpty() ? App.Images.DEFAULT.getUrl() : url, true);
        final String sticker = sheet.getStickerUrl();
        // Only a null sticker url hides the sticker, and a hidden sticker is not loaded.
        mSticker.setVisibility(sticker == null ? GONE : VISIBLE);
        if (sticker != null) {
            mSticker.setBitmapAsync(sticker, false);
        }
        mName.setText(sheet.getName());
        final String description = sheet.getDescription();
        mDescription.setText(description);
        // The text is set even when the description is hidden, so the view always holds the
        // current sheet's description.
        mDescription.setVisibility(others || description == null || description.isEmpty() ? GONE : VISIBLE);
    }
}
