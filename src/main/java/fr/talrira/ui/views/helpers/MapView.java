/*
 * Draws map pin bitmaps on demand: each call to Pin.createBitmap sizes a new ARGB bitmap from the
 * screen density, builds a teardrop path, fills it and strokes its rim, then paints the centre
 * symbol or label and an optional corner dot. Nothing is cached between calls, so every marker
 * gets its own bitmap, and the colour constants are the only shared state.
 */
package fr.talrira.ui.views.helpers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;

import fr.talrira.core.App;
import fr.talrira.core.NotNull;

/**
 * Map helpers: the pins that map markers and point rows show.
 */
public final class MapView {
    private static final int START_COLOR = 0xff2e7d32;
    private static final int FINISH_COLOR = 0xffc62828;
    private static final int MARK_COLOR = 0xffffb300;
    private static final int SELECTED_COLOR = 0xff212121;

    private MapView() {
    }

    /**
     * Pin bitmaps, anchored at their tip (0.5, 1): a round head on a point. START is green with a
     * white triangle, FINISH red with a white square; the others show their label in white on the
     * given colour (0 for the source's main colour), and a stage start or finish has a green or
     * red ring. A selected pin is larger with a dark rim; a marked one (a quiz, a special stage)
     * has an amber dot at its top right.
     */
    public enum Pin {
        DEFAULT, START, FINISH, STAGE, STAGE_START, STAGE_FINISH;

        @NotNull
        public Bitmap createBitmap(@NotNull String source, int color, String label, boolean selected) {
            // The short form never draws the corner dot.
            return createBitmap(source, color, label, selected, false);
        }

        @NotNull
        public Bitmap createBitmap(@NotNull String source, int color, String label, boolean selected, boolean marked) {
            // Selection multiplies every size below by 1.3, so a selected pin keeps the same
            // proportions and is only larger.
            float density = App.get().getResources().getDisplayMetrics().density * (selected ? 1.3f : 1f);
            float r = 12 * density;
            float rim = 2 * density;
            int width = Math.round(2 * (r + rim));
            // At density 2 and not selected: r is 24, rim is 4, and the bitmap is 56 by 76.
            // Selected, the density becomes 2.6 and the bitmap 73 by 99. The extra 10·density
            // under the head is the pin's point.
            int height = Math.round(2 * (r + rim) + 10 * density);
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The head's centre sits one rim below the top edge, which leaves room for the rim
            // stroke.
            float cx = width / 2f, cy = rim + r;

            // The head's circle from its lower left, over the top, to its lower right, then the tip.
            Path shape = new Path();
            shape.moveTo(cx, height - 1);
            // arcTo without forceMoveTo joins the tip to the arc's start with a straight line, and
            // close draws the other side back to the tip.
            shape.arcTo(new RectF(cx - r, cy - r, cx + r, cy + r), 135, 270);
            shape.close();

            // START and FINISH ignore the color argument; for the other pins a colour of 0 falls
            // back to the source's main colour.
            int fill = this == START ? START_COLOR : this == FINISH ? FINISH_COLOR
                    : color != 0 ? color : App.Colors.MAIN.getColor(source);
            int ring = this == STAGE_START ? START_COLOR : this == STAGE_FINISH ? FINISH_COLOR
                    : selected ? SELECTED_COLOR : 0xffffffff;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(fill);
            canvas.drawPath(shape, paint);
            paint.setStyle(Paint.Style.STROKE);
            // A stroke straddles its path, so even the widened 1.5·rim stroke reaches only
            // 0.75·rim past the head and stays inside the bitmap's rim margin.
            paint.setStrokeWidth(rim * (this == STAGE_START || this == STAGE_FINISH || selected ? 1.5f : 1f));
            paint.setColor(ring);
            canvas.drawPath(shape, paint);

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xffffffff);
            if (this == START) {
                Path triangle = new Path();
                triangle.moveTo(cx - r * 0.35f, cy - r * 0.45f);
                triangle.lineTo(cx + r * 0.5f, cy);
                triangle.lineTo(cx - r * 0.35f, cy + r * 0.45f);
                triangle.close();
                canvas.drawPath(triangle, paint);
            } else if (this == FINISH) {
                canvas.drawRect(new RectF(cx - r * 0.4f, cy - r * 0.4f, cx + r * 0.4f, cy + r * 0.4f), paint);
            } else if (label != null && label.length() > 0) {
                paint.setTypeface(Typeface.DEFAULT_BOLD);
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setTextSize(r);
                // Long labels shrink to fit the head.
                paint.setTextSize(Math.min(r, r * 1.6f * r / Math.max(1f, paint.measureText(label))));
                Paint.FontMetrics metrics = paint.getFontMetrics();
                // The ascent is negative and the descent positive, so half their sum is the text's
                // middle measured from the baseline. Subtracting it centres the glyphs on cy
                // instead of resting them on it.
                canvas.drawText(label, cx, cy - (metrics.ascent + metrics.descent) / 2, paint);
            }

            if (marked) {
                paint.setColor(MARK_COLOR);
                // The dot is drawn last, so it lies over the head and its rim. Its radius equals
                // its offset, so it touches the top edge and ends one pixel short of the right
                // edge.
                canvas.drawCircle(width - 1 - 4 * density, 4 * density, 4 * density, paint);
            }
            return bitmap;
        }
    }
}
