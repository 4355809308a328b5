/*
 * Fills one list or grid row for a route's point of interest. doLink sets the title, then picks a
 * thumbnail from the point's own items. In pager mode it uses a stage's sheet images and sticker;
 * otherwise it tries picture lists, then sheets, and falls back to the map pin that getPin builds.
 * It then shows either per-type content icons or a single "more" label, writes the distance from
 * the current or overridden location, and sets the row background. doLink finds every view by id
 * in the layout that inflate attaches, so inflate has to have run first.
 */
package fr.talrira.ui.views.adapterviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import fr.talrira.core.App;
import fr.talrira.core.Locations;
import fr.talrira.core.NotNull;
import fr.talrira.core.types.Audio;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Message;
import fr.talrira.core.types.Panorama;
import fr.talrira.core.types.Pdf;
import fr.talrira.core.types.Picture;
import fr.talrira.core.types.Pictures;
import fr.talrira.core.types.Quiz;
import fr.talrira.core.types.Route;
import fr.talrira.core.types.Sheet;
import fr.talrira.core.types.Video;
import fr.talrira.ui.R;
import fr.talrira.ui.views.helpers.MapView;
import fr.talrira.ui.widgets.MapViewV2;
import fr.talrira.ui.widgets.RequestFixedWidthImageView;

@SuppressLint("ViewConstructor")
public class PointOfInterestItemAdapterView extends ItemAdapterView<Route.PointOfInterestItem> {

    public PointOfInterestItemAdapterView(@NotNull final Context context, final boolean grid, final boolean fixedRowHeight) {

        super(context, grid, fixedRowHeight);
    }

    @Override
    public PointOfInterestItemAdapterView inflate() {
        // The layout is chosen by mGrid and attached to this view itself; returning this lets the
        // caller chain straight into binding.
        inflate(getContext(), mGrid ? R.layout.listing_grid_poi : R.layout.listing_list_poi, this);
        return this;
    }

    protected String getSubtitle(@NotNull Picture.Overview item) {
        return null;
    }

    @Override
    protected float getSubtitleAlpha() {
        return 1.00f;
    }

    @NotNull
    protected Item.LabelRating[] getLabelRatings(@NotNull final Pdf.Overview item) {
        return new Item.LabelRating[0];
    }

    @Override
    protected void doLink(@NotNull final Route.PointOfInterestItem item, int position, boolean pager, boolean fixedRowHeight) {
        // Only textPOI is asserted here. The other icon views are used only when the layout has no
        // poi_more label, so layouts with that label need not contain them.
        final ImageView textPOI = this.findViewById(R.id.poi_text);
        assert textPOI != null;
        final ImageView picturePOI = this.findViewById(R.id.poi_picture);
        final ImageView audioPOI = this.findViewById(R.id.poi_audio);
        final ImageView videoPOI = this.findViewById(R.id.poi_video);
        final ImageView quizPOI = this.findViewById(R.id.poi_quiz);
        final ImageView sheetPOI = this.findViewById(R.id.poi_sheet);
        final ImageView panoPOI = this.findViewById(R.id.poi_360);
        final TextView more = this.findViewById(R.id.poi_more);

        final TextView textView = this.findViewById(R.id.title);
        assert textView != null;

        textView.setText(item.getName());

        final RequestFixedWidthImageView imageView = this.findViewById(R.id.image);
        assert imageView != null;

        final TextView distanceView = this.findViewById(R.id.location);
        assert distanceView != null;

        // Not asserted, because the layout may have no sticker; it is null-checked before hiding
        // it below.
        final RequestFixedWidthImageView stickerView = this.findViewById(R.id.linked_sheet_sticker);

        boolean imageFound = false;
        boolean stickerFound = false;

        final Route.PointOfInterest poi = item.getPointOfInterest();

        // In pager mode only stages supply images, and the loop has no break. Every sheet with an
        // image or sticker URL issues a new request, so the last such sheet is the one asked for
        // last. Non-stage points in pager mode always get the pin.
        if (pager) {
            //Use the image and the sticker of the sheets of a stage
            if (poi instanceof Route.Stage) {
                final Item[] items = poi.getItems();
                if (items.length > 0) {

                    for (final Item i : items) {
                        if (i instanceof Sheet.Overview) {
                            final String url = ((Sheet.Overview) i).getImageUrl();
                            if (url != null) {
                                // Clearing the resource first stops a recycled row from showing
                                // its previous picture while the async load runs.
                                imageView.setImageResource(0);
                                imageView.setBitmapAsync(url, true);
                                imageFound = true;
                            }

                            final String stickerUrl = ((Sheet.Overview) i).getStickerUrl();
                            if(stickerUrl != null) {
                                assert stickerView != null;
                                stickerView.setImageResource(0);
                                stickerView.setBitmapAsync(stickerUrl, false);
                                stickerFound = true;
                            }
                        }
                    }
                }
            }
        } else {
            final Item[] items = poi.getItems();
            if (items.length > 0) {

                //First try to find a picture of an image list
                for (final Item i : items) {
                    if (i instanceof Pictures.Detailed) {

                        final String[] urls = ((Pictures.Detailed) i).getPictureUrls();
                        if(urls != null) {
                            for (final String url : urls) {
                                if(url != null) {
                                    imageView.setImageResource(0);
                                    imageView.setBitmapAsync(url, true);
                                    imageFound = true;
                                    break;
                                }
                            }
                        }
                    }
                }

                //Then try to find the image of a sheet
                if(!imageFound) {
                    // This sheet fallback stops at the first sheet that has an image URL.
                    for (final Item i : items) {
                        if (i instanceof Sheet.Overview) {

                            final String url = ((Sheet.Overview) i).getImageUrl();
                            if (url != null) {
                                imageView.setImageResource(0);
                                imageView.setBitmapAsync(url, true);
                                imageFound = true;
                                break;
                            }
                        }
                    }
                }
            }
        }

        //Hide the sticker as it's not always used
        if(stickerView != null) {
            // stickerFound can only become true for a stage in pager mode, so every other row
            // hides the sticker.
            stickerView.setVisibility(stickerFound ? VISIBLE : GONE);
        }

        if (!imageFound) {
            // getPin returns a rendered bitmap for stages and a drawable resource for other
            // points, so both branches are needed.
            final MapViewV2.MapAdapter.AnchoredDrawable drawable = getPin(poi, item.getRoute());
            if (drawable.bitmap != null) {
                imageView.setImageBitmap(drawable.bitmap);
            } else {
                imageView.setImageResource(drawable.drawableRes);
            }
        }

        // If the layout has a poi_more label, it is shown whenever the point has any items.
        // Otherwise each content icon is shown once an item of its type is seen.
        if (more == null) {
            boolean text = false;
            boolean picture = false;
            boolean audio = false;
            boolean video = false;
            boolean quiz = false;
            boolean sheet = false;
            boolean pano = false;

            // Each item sets at most one flag: the first not-yet-set flag whose type it matches. A
            // type already seen lets the check fall through to the later types.
            for (final Item i : item.getPointOfInterest().getItems()) {
                if (!text && i instanceof Message) {
                    text = true;
                } else if (!picture && i instanceof Pictures) {
                    picture = true;
                } else if (!audio && i instanceof Audio) {
                    audio = true;
                } else if (!video && i instanceof Video) {
                    video = true;
                } else if (!quiz && i instanceof Quiz) {
                    quiz = true;
                } else if (!sheet && i instanceof Sheet) {
                    sheet = true;
                } else if (!pano && i instanceof Panorama) {
                    pano = true;
                }
            }
            textPOI.setVisibility(text ? View.VISIBLE : View.GONE);
            picturePOI.setVisibility(picture ? View.VISIBLE : View.GONE);
            audioPOI.setVisibility(audio ? View.VISIBLE : View.GONE);
            videoPOI.setVisibility(video ? View.VISIBLE : View.GONE);
            quizPOI.setVisibility(quiz ? View.VISIBLE : View.GONE);
            sheetPOI.setVisibility(sheet ? View.VISIBLE : View.GONE);
            panoPOI.setVisibility(pano ? View.VISIBLE : View.GONE);
        } else {
            more.setVisibility(poi.getItems().length == 0 ? View.GONE : View.VISIBLE);
        }

        final Location currentLocation =  Locations.LISTENER.getLocationOrOverride();
        final float lat = item.getLatitude();
        final float lng = item.getLongitude();
        final float[] res = new float[1];
        // distanceBetween writes the distance in meters into res[0]; the item's float coordinates
        // are widened to double for the call.
        Location.distanceBetween(currentLocation.getLatitude(), currentLocation.getLongitude(), lat, lng, res);
        final float distance = res[0]; // meters
        final Resources r = getResources();
        final String distanceLabel = r.getString(R.string.distance_away, Locations.formatDistance(distance));
        distanceView.setText(distanceLabel);

        // Grid cells keep their background. List rows in a pager are light grey. Otherwise odd
        // positions take the source's alternate colour and even positions white, so position 3 is
        // alternate and position 4 is white.
        if (!mGrid) {
            if (pager) {
                setBackgroundColor(0xFFF4F4F4);
            } else {
                if ((position % 2) != 0) {
                    setBackgroundColor(App.Colors.ALTERNATE.getColor(App.get().getSource()));
                } else {
                    setBackgroundColor(0xFFFFFFFF);
                }
            }
        }

    }

    /**
     * Builds the map marker for a point. A stage gets a bitmap pin with its label, special flag
     * and track colour (0 by default), chosen as start, finish or plain stage. Any other point
     * gets the ic_pin_poi resource. Every pin uses the anchor 0.5, 1.0.
     */
    public MapViewV2.MapAdapter.AnchoredDrawable getPin(@NotNull final Route.PointOfInterest poi, final Route.Detailed route) {
        final MapViewV2.MapAdapter.AnchoredDrawable drawable;
        if (poi instanceof Route.Stage) {
            final Route.Stage stage = (Route.Stage) poi;
            int color = 0;
            if (route != null) {
                Route.PointOfInterest first = null;
                Route.PointOfInterest last = null;

                // Scans tracks in order: first is the first point of the first non-empty track,
                // and last is the last point of the last non-empty track. Empty tracks are
                // skipped.
                for (final Route.Track t : route.getTracks()) {
                    final Route.PointOfInterest[] pois = t.getPointsOfInterest();
                    if (pois.length != 0) {
                        if (first == null) {
                            first = pois[0];
                        }
                        last = pois[pois.length - 1];
                    }
                }

                //With several tracks, use the colour of the track holding this point
                if (route.getTracks().length > 1) {
                    for (final Route.Track t : route.getTracks()) {
                        final Route.PointOfInterest[] pois = t.getPointsOfInterest();
                        if (pois.length != 0) {
                            for (final Route.PointOfInterest p : pois) {
                                // A point matches by identity or by equal id.
                                if (p == poi || p.getId().equals(poi.getId())) {
                                    color = t.getColor();
                                    break;
                                }
                            }
                            // Only a non-zero colour ends the outer search, because 0 also means
                            // not found. A matching track whose colour is 0 lets later tracks be
                            // tried.
                            if (color != 0) {
                                break;
                            }
                        }
                    }
                }

                // Start is checked before finish, so when the route's only point is this stage it
                // gets the start pin.
                if (first != null && poi.getId().equals(first.getId())) {
                    drawable = new MapViewV2.MapAdapter.AnchoredDrawable(MapView.Pin.STAGE_START.createBitmap(App.get().getSource(), color, stage.getLabel(), false, stage.isSpecial()), 0.5f, 1.0f);
                } else if (last != null && poi.getId().equals(last.getId())) {
                    drawable = new MapViewV2.MapAdapter.AnchoredDrawable(MapView.Pin.STAGE_FINISH.createBitmap(App.get().getSource(), color, stage.getLabel(), false, stage.isSpecial()), 0.5f, 1.0f);
                } else {
                    drawable = new MapViewV2.MapAdapter.AnchoredDrawable(MapView.Pin.STAGE.createBitmap(App.get().getSource(), color, stage.getLabel(), false, stage.isSpecial()), 0.5f, 1.0f);
                }
            } else {
                // With no route there is no start or finish to compare against, and the colour
                // stays 0.
                drawable = new MapViewV2.MapAdapter.AnchoredDrawable(MapView.Pin.STAGE.createBitmap(App.get().getSource(), color, stage.getLabel(), false, stage.isSpecial()), 0.5f, 1.0f);
            }
        } else {
            drawable = new MapViewV2.MapAdapter.AnchoredDrawable(R.drawable.ic_pin_poi, 0.5f, 1.0f);
        }
        return drawable;
    }
}
