/*
 * Builds the scrolling detail screen for one route and refills it from a Route.Detailed each time
 * updateLayout runs. The constructor inflates the route layout once and hands it to the private
 * updateLayout. That method colors the banner, draws every track on a small disabled map, and
 * fills the transport, length, photo, rating, comment, description and point-of-interest sections.
 * It also wires taps to dialog fragments or activities. A fresh Adapter per update merges all
 * tracks' points of interest, adds synthetic start and finish entries when tracks have
 * coordinates, and feeds both the map markers and the rows of the point list; refillable sections
 * clear what they added before, so repeated updates do not pile up shapes, comments or rows.
 */
package fr.talrira.ui.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import fr.talrira.core.App;
import fr.talrira.core.ConnectivityReceiver;
import fr.talrira.core.Locations;
import fr.talrira.core.NotNull;
import fr.talrira.core.formatters.Times;
import fr.talrira.core.types.Audio;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Message;
import fr.talrira.core.types.Panorama;
import fr.talrira.core.types.Pictures;
import fr.talrira.core.types.Quiz;
import fr.talrira.core.types.Route;
import fr.talrira.core.types.Sheet;
import fr.talrira.core.types.Video;
import fr.talrira.ui.R;
import fr.talrira.ui.activities.PicturesActivity;
import fr.talrira.ui.activities.SubmitPictureActivity;
import fr.talrira.ui.fragments.AllCommentsFragment;
import fr.talrira.ui.fragments.ItemFragment;
import fr.talrira.ui.fragments.NewCommentFragment;
import fr.talrira.ui.fragments.PointOfInterestFragment;
import fr.talrira.ui.fragments.RouteMapFragment;
import fr.talrira.ui.views.helpers.CommentView;
import fr.talrira.ui.views.helpers.MapView;
import fr.talrira.ui.widgets.BookmarkImageView;
import fr.talrira.ui.widgets.MapViewV2;
import fr.talrira.ui.widgets.RequestFixedWidthImageView;
import fr.talrira.ui.widgets.ViewPagerIndicator;

/**
 * Silences the lint check for the standard view constructors, since this view only has a
 * constructor that takes a route and a fragment.
 */
@SuppressLint("ViewConstructor")
public class RouteView extends ScrollView implements UpdatableView<Route.Detailed> {
  private int mRequestId = 0;

  /**
   * Inflates the route layout without attaching it, fills it for the given route, then adds it as
   * the only child; the public updateLayout later finds it again through getChildAt(0), so that
   * child must stay first.
   */
  public RouteView(@NotNull Context context, @NotNull final Route.Detailed route, @NotNull ItemFragment<?> fragment) {
    super(context);
    // Turns off the overscroll glow and stretches the content to fill the viewport when it is
    // shorter than the screen.
    setOverScrollMode(OVER_SCROLL_NEVER);
    setFillViewport(true);
    // Android saves view state only for views that have an id, so enabling saving and setting a
    // fixed id go together here.
    setSaveEnabled(true);
    setId(R.id.route);

    LayoutInflater inflater = LayoutInflater.from(context);
    View layout = inflater.inflate(R.layout.route, this, false);
    assert layout != null;
    layout.scrollTo(0, 0);
    updateLayout(context, route, fragment, layout);
    addView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
  }

  /**
   * Refreshes the existing content in place for new route data, relying on the constructor having
   * added the layout as child 0.
   */
  @Override public void updateLayout(@NotNull Context context, @NotNull final Route.Detailed route, @NotNull ItemFragment<?> fragment) {
    updateLayout(context, route, fragment, getChildAt(0));
  }

  /**
   * Fills every section from the route, reading the source-dependent main and title colors once
   * and reusing them for the banner, titles, buttons and comments. Each call creates a new Adapter
   * and new click listeners that capture this route and fragment, replacing those from the
   * previous call.
   */
  private void updateLayout(@NotNull final Context context, @NotNull final Route.Detailed route, @NotNull final ItemFragment<?> fragment, @NotNull View layout) {
    final String source = route.getSource();
    final LayoutInflater inflater = LayoutInflater.from(context);
    Resources resources = getResources();
    assert resources != null;
    int mainColor = App.Colors.MAIN.getColor(source);
    int titleColor = App.Colors.NAVIGATION_FOREGROUND.getColor(source);

    View view = layout.findViewById(R.id.top_banner);
    assert view != null;
    view.setBackgroundColor(mainColor);

    // One adapter instance feeds both the map markers and the point list built further down, so
    // marker labels and list pins share the same numbering.
    final Adapter adapter = new Adapter(route, fragment);

    ViewGroup mapContainer = layout.findViewById(R.id.route_map_container);
    assert mapContainer != null;
    ViewGroup mapButton = mapContainer.findViewById(R.id.route_map_button);
    assert mapButton != null;
    // The map button opens a full RouteMapFragment dialog in the fragment's child manager, with
    // the route saved into its arguments.
    mapButton.setOnClickListener(new OnClickListener() {
      @Override public void onClick(@NotNull View v) {
        Bundle args = new Bundle();
        RouteMapFragment.saveToBundle(args, route);
        FragmentManager manager = fragment.getChildFragmentManager();
        RouteMapFragment fragmentDialog = new RouteMapFragment();
        fragmentDialog.setArguments(args);
        fragmentDialog.show(manager, RouteMapFragment.TAG);
      }
    });
    // The button's first child is taken to be its label TextView; the cast throws if the layout
    // puts something else first.
    TextView text = (TextView)mapButton.getChildAt(0);
    text.setTextColor(titleColor);
    // The map is likewise taken to be the container's first child.
    MapViewV2<Route.PointOfInterest> mapView = (MapViewV2)mapContainer.getChildAt(0);
    assert mapView != null;
    mapView.setSaveEnabled(true);
    float width = resources.getDimension(R.dimen.route_line_width);
    // Shapes from an earlier update are cleared first; then each track becomes one polyline in the
    // track's own color, with the line width from resources.
    mapView.clearShapes();
    for (Route.Track track : route.getTracks()) {
      PolylineOptions polyline = new PolylineOptions()
        .color(track.getColor())
        .width(width);
      for (Locations.Coordinates coord : track.getCoordinates())
        polyline.add(new LatLng(coord.latitude, coord.longitude));
      mapView.addShape(polyline, true);
    }
    // After the adapter supplies the markers, the map is fitted to its content and then disabled,
    // so here it is only a preview and interaction goes through the map button.
    mapView.setAdapter(adapter);
    mapView.setCompass(false);
    mapView.setMyLocationEnabled(false);
    mapView.fit(false);
    mapView.setEnabled(false);

    TextView title = layout.findViewById(R.id.title);
    assert title != null;
    title.setText(route.getName());

    // Three fixed slots for transportation modes: slot i is shown only if the route has an i-th
    // mode, and modes beyond the third are not displayed. For example, two modes fill slots one
    // and two and hide both views of slot three.
    int[] images = {R.id.transportation_img1, R.id.transportation_img2, R.id.transportation_img3};
    int[] infos = {R.id.transportation_text1, R.id.transportation_text2, R.id.transportation_text3};
    Route.Transportation[] array = route.getTransportations();
    for (int i = 0; i < 3; ++i) {
      RequestFixedWidthImageView image = layout.findViewById(images[i]);
      assert image != null;
      view = layout.findViewById(infos[i]);
      assert view != null;
      if (array.length <= i) {
        image.setVisibility(View.GONE);
        view.setVisibility(View.GONE);
      }
      else {
        Route.Transportation transportation = array[i];
        assert transportation != null;
        image.setBitmapAsync(transportation.getImageUrl(), false);
        image.setVisibility(View.VISIBLE);
        text = view.findViewById(R.id.duration);
        assert text != null;
        text.setText(Times.formatDuration(transportation.getDuration()));
        text = view.findViewById(R.id.difficulty);
        assert text != null;
        // Difficulties other than the three known values get an empty label, so no text from a
        // previous update lingers.
        switch (transportation.getDifficulty()) {
          case EASY:
            text.setText(R.string.easy);
            break;
          case MEDIUM:
            text.setText(R.string.medium);
            break;
          case HARD:
            text.setText(R.string.hard);
            break;
          default:
            text.setText("");
            break;
        }
        view.setVisibility(View.VISIBLE);
      }
    }

    TextView length = layout.findViewById(R.id.length);
    assert length != null;
    // The length text's parent row is toggled rather than the text alone; INVISIBLE keeps the
    // row's space when the length is zero or negative.
    view = (View)length.getParent();
    assert view != null;
    float len = route.getLength();
    if (len > 0f) {
      view.setVisibility(View.VISIBLE);
      length.setText(Locations.formatDistance(len));
    }
    else {
      view.setVisibility(View.INVISIBLE);
      length.setText("");
    }

    ViewPager photoPager = layout.findViewById(R.id.photo_pager);
    assert photoPager != null;
    Sheet.Picture[] pictures = route.getPictures();
    // Three parallel arrays indexed like the route's pictures; the click listener captures them
    // and passes them to PicturesActivity under matching extras.
    final String[] pictureUrls = new String[pictures.length];
    final String[] pictureAuthors = new String[pictures.length];
    final String[] pictureCopyrights = new String[pictures.length];
    for (int i = 0; i < pictures.length; ++i) {
      Sheet.Picture picture = pictures[i];
      pictureUrls[i] = picture.getUrl();
      pictureAuthors[i] = picture.getAuthor();
      pictureCopyrights[i] = picture.getCopyright();
    }
    photoPager.setAdapter(new SheetView.PictureAdapter(pictureUrls));
    if (pictureUrls.length > 0) {
      ((View)photoPager.getParent()).setVisibility(View.VISIBLE);
      photoPager.setOnClickListener(new OnClickListener() {
        @Override public void onClick(@NotNull View v) {
          ViewPager vp = (ViewPager)v;
          // A current page equal to the URL count, one past the last picture, acts as the
          // add-a-picture page: with connectivity it opens SubmitPictureActivity, otherwise a
          // toast asks for internet. For example, with 3 pictures page 3 submits and pages 0 to 2
          // open the gallery.
          if (vp.getCurrentItem() == pictureUrls.length) {
            if (ConnectivityReceiver.Connectivity.MANAGER.isConnected()) {
              Intent intent = new Intent(context, SubmitPictureActivity.class);
              intent.putExtra("FULLID", route.getFullId());
              intent.putExtra("REFERENCE", route.getName());
              context.startActivity(intent);
            }
            else
              Toast.makeText(getContext(), R.string.internet_required, Toast.LENGTH_SHORT).show();
          }
          else {
            App.Analytics.Tracker.postEvent(route, App.Analytics.Action.VIEW_PHOTOS);
            Intent intent = new Intent(context, PicturesActivity.class);
            intent.putExtra("URLS", pictureUrls);
            intent.putExtra("NAMES", pictureAuthors);
            intent.putExtra("COPYRIGHTS", pictureCopyrights);
            intent.putExtra("FULLID", route.getFullId());
            intent.putExtra("REFERENCE", route.getName());
            context.startActivity(intent);
          }
        }
      });
    }
    else {
      ((View)photoPager.getParent()).setVisibility(View.GONE);
      // With no pictures the pager's parent is hidden, yet a tap on the pager still goes straight
      // to picture submission behind the same connectivity check.
      photoPager.setOnClickListener(new OnClickListener() {
        @Override public void onClick(@NotNull View v) {
          if (ConnectivityReceiver.Connectivity.MANAGER.isConnected()) {
            Intent intent = new Intent(context, SubmitPictureActivity.class);
            intent.putExtra("FULLID", route.getFullId());
            intent.putExtra("REFERENCE", route.getName());
            context.startActivity(intent);
          }
          else
            Toast.makeText(getContext(), R.string.internet_required, Toast.LENGTH_SHORT).show();
        }
      });
    }

    ViewPagerIndicator photoPagerIndicator = layout.findViewById(R.id.photo_pager_indicator);
    assert photoPagerIndicator != null;
    // Ties the indicator to the pager so it tracks the current page.
    photoPagerIndicator.attach(photoPager);

    BookmarkImageView bookmark = layout.findViewById(R.id.bookmark);
    assert bookmark != null;
    // The bookmark is given the simplified form of the route, not the detailed one.
    bookmark.setItem(route.simplify());

    ImageView rating = layout.findViewById(R.id.rating);
    assert rating != null;
    TextView ratings = layout.findViewById(R.id.rating_count);
    assert ratings != null;
    view = (View)rating.getParent();
    assert view != null;
    // A score of zero hides the rating row; 1 to 5 selects the matching small star drawable. A
    // nonzero score with a rating count of zero still ends with the row hidden, because the count
    // check sets the same parent's visibility last.
    int score = route.getRating();
    if (score == 0)
      view.setVisibility(View.GONE);
    else {
      view.setVisibility(View.VISIBLE);
      switch (score) {
        case 1: rating.setImageResource(R.drawable.rating_1_small); break;
        case 2: rating.setImageResource(R.drawable.rating_2_small); break;
        case 3: rating.setImageResource(R.drawable.rating_3_small); break;
        case 4: rating.setImageResource(R.drawable.rating_4_small); break;
        case 5: rating.setImageResource(R.drawable.rating_5_small); break;
      }
      int count = route.getRatingCount();
      if (count == 0)
        view.setVisibility(View.GONE);
      else {
        view.setVisibility(View.VISIBLE);
        // The count is shown in parentheses; for example, 12 ratings become (12).
        ratings.setText("(" + count + ")");
      }
    }

    // This one option hides both the new-rating row and, further down, the comments block.
    boolean commentsDisabled = App.Options.COMMENTS_DISABLED.get();
    View newCommentRating = layout.findViewById(R.id.new_comment_rating);
    assert newCommentRating != null;
    View ratingText = layout.findViewById(R.id.new_comment_rating_text);
    assert ratingText != null;
    if (commentsDisabled) {
      newCommentRating.setVisibility(View.GONE);
      ratingText.setVisibility(View.GONE);
    }
    else {
      newCommentRating.setVisibility(View.VISIBLE);
      final View rate1 = newCommentRating.findViewById(R.id.new_comment_rating_1);
      assert rate1 != null;
      final View rate2 = newCommentRating.findViewById(R.id.new_comment_rating_2);
      assert rate2 != null;
      final View rate3 = newCommentRating.findViewById(R.id.new_comment_rating_3);
      assert rate3 != null;
      final View rate4 = newCommentRating.findViewById(R.id.new_comment_rating_4);
      assert rate4 != null;
      final View rate5 = newCommentRating.findViewById(R.id.new_comment_rating_5);
      assert rate5 != null;
      // One listener serves all five rating buttons. It identifies the tapped button by identity,
      // counting anything that is not button 1 to 4 as 5, and opens a NewCommentFragment preset to
      // that score.
      OnClickListener commentListener = new OnClickListener() {
        @Override public void onClick(@NotNull View v) {
          final int score;
          if (v == rate1)
            score = 1;
          else if (v == rate2)
            score = 2;
          else if (v == rate3)
            score = 3;
          else if (v == rate4)
            score = 4;
          else
            score = 5;
          Bundle args = new Bundle();
          args.putString("FULLID", route.getFullId());
          args.putString("REFERENCE", route.getName());
          args.putInt("SCORE", score);
          FragmentManager manager = fragment.getChildFragmentManager();
          NewCommentFragment fragmentDialog = new NewCommentFragment();
          fragmentDialog.setArguments(args);
          fragmentDialog.show(manager, "NEW_COMMENT_DIALOG");
        }
      };

      rate1.setOnClickListener(commentListener);
      rate2.setOnClickListener(commentListener);
      rate3.setOnClickListener(commentListener);
      rate4.setOnClickListener(commentListener);
      rate5.setOnClickListener(commentListener);
    }

    final ViewGroup commentsView = layout.findViewById(R.id.route_comments);
    assert commentsView != null;
    // Remove previously added comments, keeping the first and last children.
    while (commentsView.getChildCount() > 2)
      commentsView.removeViewAt(commentsView.getChildCount() - 2);
    final Item.Comment[] comments = route.getComments();
    // The block is hidden when there are no comments or when comments are turned off.
    if (comments.length == 0 || commentsDisabled)
      commentsView.setVisibility(View.GONE);
    else {
      commentsView.setVisibility(View.VISIBLE);
      TextView commentsTitle = commentsView.findViewById(R.id.route_comments_title);
      assert commentsTitle != null;
      commentsTitle.setTextColor(titleColor);
      View addButton = commentsView.findViewById(R.id.route_comments_add);
      // The add and see-all buttons may be absent from the layout, so each is checked for null
      // before its background is tinted with the main color.
      if (addButton != null) {
        Drawable background = addButton.getBackground();
        assert background != null;
        background.setColorFilter(new PorterDuffColorFilter(mainColor, PorterDuff.Mode.SRC_ATOP));
      }
      TextView allComments = commentsView.findViewById(R.id.route_comments_all);
      if (allComments != null) {
        Drawable background = allComments.getBackground();
        assert background != null;
        background.setColorFilter(new PorterDuffColorFilter(mainColor, PorterDuff.Mode.SRC_ATOP));
      }
      // At most two comments are previewed: the loop breaks when the counter reaches 3, so n ends
      // at 3 only if a third comment exists. For example, 5 comments add two views and leave n at
      // 3, while 2 comments leave n at 2.
      int n = 0;
      for (Item.Comment comment : comments) {
        ++n;
        if (n == 3)
          break;
        view = CommentView.createCommentView(route.getName(), comment, inflater, commentsView, resources, mainColor, titleColor);
        commentsView.addView(view, commentsView.getChildCount() - 1); // Add before the last child.
      }
      if (addButton != null) {
        addButton.setOnClickListener(new OnClickListener() {
          @Override public void onClick(@NotNull View v) {
            // The add button always opens a new comment with a preset score of 5.
            final int score = 5;
            Bundle args = new Bundle();
            args.putString("FULLID", route.getFullId());
            args.putString("REFERENCE", route.getName());
            args.putInt("SCORE", score);
            FragmentManager manager = fragment.getChildFragmentManager();
            NewCommentFragment fragmentDialog = new NewCommentFragment();
            fragmentDialog.setArguments(args);
            fragmentDialog.show(manager, "NEW_COMMENT_DIALOG");
          }
        });
      }
      if (allComments != null) {
        // The see-all button appears only when the preview was cut short, and the count in its
        // label comes from the route's rating count, not from the length of the comments array.
        allComments.setVisibility((n == 3) ? View.VISIBLE : View.GONE);
        allComments.setText(context.getString(R.string.see_all_comments) + " (" + route.getRatingCount() + ")");
        allComments.setOnClickListener(new OnClickListener() {
          @Override public void onClick(@NotNull View v) {
            App.Analytics.Tracker.postEvent(route, App.Analytics.Action.READ_COMMENTS);
            Bundle args = new Bundle();
            // The full comments array goes into the dialog's arguments together with the route
            // name and source.
            AllCommentsFragment.saveToBundle(args, route.getName(), route.getSource(), comments);
            FragmentManager manager = fragment.getChildFragmentManager();
            AllCommentsFragment fragmentDialog = new AllCommentsFragment();
            fragmentDialog.setArguments(args);
            fragmentDialog.show(manager, "ALL_COMMENTS_DIALOG");
          }
        });
      }
    }

    view = layout.findViewById(R.id.route_description);
    assert view != null;
    String description = route.getLongDescription();
    String catchphrase = route.getCatchphrase();
    // The description block is hidden only when both the long description and the catchphrase are
    // null or empty; otherwise each part is shown or hidden on its own.
    if ((description == null || description.length() == 0) && (catchphrase == null || catchphrase.length() == 0))
      view.setVisibility(View.GONE);
    else {
      view.setVisibility(View.VISIBLE);
      TextView descriptionTitle = view.findViewById(R.id.route_description_title);
      assert descriptionTitle != null;
      TextView descriptionText = view.findViewById(R.id.route_description_text);
      assert descriptionText != null;
      if (description == null || description.length() == 0) {
        descriptionTitle.setVisibility(View.GONE);
        descriptionText.setVisibility(View.GONE);
      }
      else {
        descriptionTitle.setVisibility(View.VISIBLE);
        descriptionText.setVisibility(View.VISIBLE);
        descriptionTitle.setTextColor(titleColor);
        descriptionText.setText(description);
      }
      TextView catchphraseText = view.findViewById(R.id.route_catchphrase);
      assert catchphraseText != null;
      if (catchphrase == null || catchphrase.length() == 0)
        catchphraseText.setVisibility(View.GONE);
      else {
        catchphraseText.setVisibility(View.VISIBLE);
        catchphraseText.setText(catchphrase);
      }
    }

    ViewGroup poiContainer = layout.findViewById(R.id.route_list_pois);
    assert poiContainer != null;
    // Rows from a previous update are removed before the new ones are added.
    poiContainer.removeAllViews();
    TextView poiContainerTitle = layout.findViewById(R.id.route_pois_title);
    assert poiContainerTitle != null;
    poiContainerTitle.setTextColor(mainColor);

    // Row height is 84 dp converted to pixels; at density 2.0 that is 168.
    int dp84 = Math.round(resources.getDisplayMetrics().density * 84f);
    int n = adapter.getCount();
    // With coordinates the adapter always holds the synthetic start and finish entries, so the
    // section shows only when n exceeds 2; without coordinates any entry counts. For example, a
    // route with three points and coordinates has n of 5 and is shown.
    final boolean hasPois = adapter.mNoCoordinates ? n > 0 : n > 2;
    poiContainerTitle.setVisibility(hasPois ? View.VISIBLE : View.GONE);
    poiContainer.setVisibility(hasPois ? View.VISIBLE : View.GONE);

    for (int i = 0; i < n; ++i) {
      final Route.PointOfInterest poi = adapter.getItem(i);
      // Rows are built through the adapter's getView with no recycled view, so each one is freshly
      // inflated.
      View poiView = adapter.getView(i, null, poiContainer);
      assert poiView != null;
      poiView.setAlpha(1f);
      poiView.setBackgroundResource(R.drawable.stateful);
      poiContainer.addView(poiView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp84));
      // This listener replaces the one getPagerView set on the row. Here the dialog uses the
      // fragment's child manager and opens only for points with items, so taps on the start and
      // finish rows, whose item arrays are empty, do nothing.
      poiView.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(@NotNull View v) {
          // Transfer data to a new fragment.
          if (poi.getItems().length > 0) {
            Bundle args = new Bundle();
            PointOfInterestFragment.saveToBundle(args, route, poi.getId(), false);
            FragmentManager manager = fragment.getChildFragmentManager();
            PointOfInterestFragment fragmentDialog = new PointOfInterestFragment();
            fragmentDialog.setArguments(args);
            fragmentDialog.show(manager, PointOfInterestFragment.TAG);
          }
        }
      });
    }
  }

  /**
   * Serves the route's points of interest both as a list adapter and as the map's marker adapter.
   * The item array is fixed at construction; the observable only relays notifyDataSetChanged to
   * registered observers.
   */
  private static class Adapter implements ListAdapter, MapViewV2.MapAdapter<Route.PointOfInterest> {
    private final DataSetObservable mDataSetObservable = new DataSetObservable();
    private final ItemFragment<?> mFragment;
    private final Route.Detailed mRoute;
    private final String mSource;
    /**
     * True when no track has any coordinate; mItems then holds only the real points, with no start
     * or finish entries.
     */
    private final boolean mNoCoordinates;
    /**
     * Real points from all tracks in track order; when coordinates exist they fill indices 1 to
     * length-2, with start at 0 and finish in the last slot.
     */
    private final Route.PointOfInterest[] mItems;

    public Adapter(@NotNull final Route.Detailed route, @NotNull ItemFragment<?> fragment) {
      mFragment = fragment;
      mRoute = route;
      mSource = route.getSource();

      Route.Track[] tracks = route.getTracks();
      // The first pass sums points and coordinates over all tracks to size the merged array, and
      // the second copies each track's points in order. For example, tracks with 2 and 3 points
      // give 5 points, and 7 items when any coordinate exists.
      int n = 0, c = 0;
      for (Route.Track track : tracks) {
        n += track.getPointsOfInterest().length;
        c += track.getCoordinates().length;
      }
      Route.PointOfInterest[] pois = new Route.PointOfInterest[n];
      n = 0;
      for (Route.Track track : tracks) {
        Route.PointOfInterest[] temp = track.getPointsOfInterest();
        System.arraycopy(temp, 0, pois, n, temp.length);
        n += temp.length;
      }

      mNoCoordinates = (c == 0);
      mItems = new Route.PointOfInterest[mNoCoordinates ? pois.length : pois.length + 2];
      if (mNoCoordinates)
        System.arraycopy(pois, 0, mItems, 0, pois.length);
      else
        System.arraycopy(pois, 0, mItems, 1, pois.length);

      // The scans below are bounded because this branch runs only when the coordinate total is
      // positive, so at least one track has coordinates.
      if (!mNoCoordinates) {
        final String start = App.get().getString(R.string.route_start);
        final String finish = App.get().getString(R.string.route_end);
        // Start is the first coordinate of the first track that has any. Finish is the last
        // coordinate of the last track that has any.
        int f = 0, l = tracks.length - 1;
        while (tracks[f].getCoordinates().length == 0) f++;
        while (tracks[l].getCoordinates().length == 0) l--;
        final Locations.Coordinates first = tracks[f].getCoordinates()[0];
        Locations.Coordinates[] temp = tracks[l].getCoordinates();
        final Locations.Coordinates last = temp[temp.length - 1];

        // Synthetic start entry in slot 0, named from a string resource and located at the first
        // coordinate, with no items and a fixed trigger distance of 30.
        mItems[0] = new Route.PointOfInterest() {
          @Override @NotNull public String getRouteFullId() { return route.getFullId(); }
          @Override @NotNull public String getId() { return "start"; }
          @Override @NotNull public String getName() { return start; }
          @Override public float getLatitude() { return first.latitude; }
          @Override public float getLongitude() { return first.longitude; }
          @Override @NotNull public Item[] getItems() { return new Item[0]; }
          @Override public int getTriggerDistance() { return 30; }
        };
        // Synthetic finish entry in the last slot, located at the last coordinate and otherwise
        // built like the start entry.
        mItems[pois.length + 1] = new Route.PointOfInterest() {
          @Override @NotNull public String getRouteFullId() { return route.getFullId(); }
          @Override @NotNull public String getId() { return "finish"; }
          @Override @NotNull public String getName() { return finish; }
          @Override public float getLatitude() { return last.latitude; }
          @Override public float getLongitude() { return last.longitude; }
          @Override @NotNull public Item[] getItems() { return new Item[0]; }
          @Override public int getTriggerDistance() { return 30; }
        };
      }
    }

    /**
     * Returns an item's slot by reference, or -1 when it is not one of this adapter's entries;
     * marker drawing uses it to tell the synthetic start and finish entries from real points.
     */
    public int indexOf(Route.PointOfInterest item) {
      for (int i = 0, e = mItems.length; i < e; ++i)
        if (mItems[i] == item) // Important, test by instance.
          return i;
      return -1;
    }

    /**
     * No extra marker height or bottom padding is reserved.
     */
    @Override public int getMarkerHeight() { return 0; }
    @Override public int getMarkerAreaBottomPadding() { return 0; }
    @Override public boolean areAllItemsEnabled() { return true; }
    @Override public boolean isEnabled(int position) { return true; }
    @Override public boolean isEmpty() { return (getCount() == 0); }
    @Override public int getItemViewType(int position) { return 1; }
    @Override public int getViewTypeCount() { return 1; }

    /**
     * Only informs registered observers; the items themselves never change after construction.
     */
    public void notifyDataSetChanged() {
      mDataSetObservable.notifyChanged();
    }

    @Override public int getCount() {
      return mItems.length;
    }

    @Override public Locations.Coordinates getCoordinates(int index) {
      return getCoordinates(getItem(index));
    }

    /**
     * Returns null when either latitude or longitude is NaN, so such a point has no position.
     */
    @Override
    public Locations.Coordinates getCoordinates(@NotNull Route.PointOfInterest item) {
      Locations.Coordinates coordinates = null;
      float latitude = item.getLatitude();
      if (!Float.isNaN(latitude)) {
        float longitude = item.getLongitude();
        if (!Float.isNaN(longitude))
          coordinates = new Locations.Coordinates(latitude, longitude);
      }
      return coordinates;
    }

    /**
     * Picks the pin: the start or finish pin for the first and last slots when coordinates exist,
     * otherwise a default pin labeled with the stage's label or, failing that, its position
     * number, and flagged when any of its items is a Quiz. Every pin is anchored at its horizontal
     * center and bottom.
     */
    @Override
    public AnchoredDrawable getMarkerItemDrawable(@NotNull Route.PointOfInterest item, boolean selected) {
      Bitmap bitmap;
      int index = indexOf(item);
      if (index == 0 && !mNoCoordinates) {
        bitmap = MapView.Pin.START.createBitmap(mSource, 0, null, selected);
        return new AnchoredDrawable(bitmap, 0.5f, 1f);
      }
      else if (index == mItems.length - 1 && !mNoCoordinates) {
        bitmap = MapView.Pin.FINISH.createBitmap(mSource, 0, null, selected);
        return new AnchoredDrawable(bitmap, 0.5f, 1f);
      }
      else {
        boolean hasQuiz = false;
        Item[] array = item.getItems();
        for (Item i : array)
          if (i instanceof Quiz) {
            hasQuiz = true;
            break;
          }
        String label = null;
        if (item instanceof Route.Stage)
          label = ((Route.Stage)item).getLabel();
        // With coordinates the slot index is already 1-based because start holds slot 0; without
        // them it is raised by one. For example, the third real point gets label 3 either way:
        // slot 3 with coordinates, or slot 2 plus one without.
        if (label == null || label.length() == 0) {
          if (mNoCoordinates)
            ++index;
          label = String.valueOf(index);
        }
        bitmap = MapView.Pin.DEFAULT.createBitmap(mSource, 0, label, selected, hasQuiz);
        return new AnchoredDrawable(bitmap, 0.5f, 1f);
      }
    }

    @Override @NotNull public Route.PointOfInterest getItem(int position) {
      return mItems[position];
    }

    @Override public void registerDataSetObserver(@NotNull DataSetObserver observer) {
      mDataSetObservable.registerObserver(observer);
    }

    @Override public void unregisterDataSetObserver(@NotNull DataSetObserver observer) {
      mDataSetObservable.unregisterObserver(observer);
    }

    /**
     * Ids are not stable, and every position reports 0.
     */
    @Override public boolean hasStableIds() {
      return false;
    }

    @Override public long getItemId(int position) {
      return 0;
    }

    @Override public View getView(int position, View convertView, @NotNull ViewGroup parent) {
      return getPagerView(position, convertView, parent);
    }

    /**
     * Fills one point-of-interest row, reusing convertView when given, with the point's name, the
     * same unselected pin as its map marker, and one icon for each content type found among the
     * point's items.
     */
    public View getPagerView(int position, View convertView, @NotNull ViewGroup parent) {
      final Route.PointOfInterest item = getItem(position);

      Context context = parent.getContext();
      assert context != null;

      final View view;
      if (convertView == null)
        view = LayoutInflater.from(context).inflate(R.layout.map_poi, parent, false);
      else
        view = convertView;
      assert view != null;

      ImageView textPOI = view.findViewById(R.id.poi_text);
      assert textPOI != null;
      ImageView picturePOI = view.findViewById(R.id.poi_picture);
      assert picturePOI != null;
      ImageView audioPOI = view.findViewById(R.id.poi_audio);
      assert audioPOI != null;
      ImageView videoPOI = view.findViewById(R.id.poi_video);
      assert videoPOI != null;
      ImageView quizPOI = view.findViewById(R.id.poi_quiz);
      assert quizPOI != null;
      ImageView sheetPOI = view.findViewById(R.id.poi_sheet);
      assert sheetPOI != null;
      ImageView panoPOI = view.findViewById(R.id.poi_360);
      assert panoPOI != null;

      TextView title = view.findViewById(R.id.page_title);
      assert title != null;
      title.setText(item.getName());

      ImageView pin = view.findViewById(R.id.page_pin);
      assert pin != null;
      AnchoredDrawable drawable = getMarkerItemDrawable(item, false);
      // An AnchoredDrawable carries either a bitmap or a drawable resource; the resource is used
      // when no bitmap was made.
      if (drawable.bitmap != null)
        pin.setImageBitmap(drawable.bitmap);
      else
        pin.setImageResource(drawable.drawableRes);

      boolean text = false, picture = false, audio = false, video = false, quiz = false, sheet = false, pano = false;

      // Each flag turns on at the first item of its type, and the else-if chain lets each item set
      // at most one flag.
      Item[] items = item.getItems();
      for (Item i : items) {
        if (!text && i instanceof Message)
          text = true;
        else if (!picture && i instanceof Pictures)
          picture = true;
        else if (!audio && i instanceof Audio)
          audio = true;
        else if (!video && i instanceof Video)
          video = true;
        else if (!quiz && i instanceof Quiz)
          quiz = true;
        else if (!sheet && i instanceof Sheet)
          sheet = true;
        else if (!pano && i instanceof Panorama)
          pano = true;
      }

      textPOI.setVisibility(text ? View.VISIBLE : View.GONE);
      picturePOI.setVisibility(picture ? View.VISIBLE : View.GONE);
      audioPOI.setVisibility(audio ? View.VISIBLE : View.GONE);
      videoPOI.setVisibility(video ? View.VISIBLE : View.GONE);
      quizPOI.setVisibility(quiz ? View.VISIBLE : View.GONE);
      sheetPOI.setVisibility(sheet ? View.VISIBLE : View.GONE);
      panoPOI.setVisibility(pano ? View.VISIBLE : View.GONE);

      // Opens a PointOfInterestFragment for this point through the fragment's own fragment
      // manager; the route view overwrites this listener on the rows it builds.
      view.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(@NotNull View v) {
          // Transfer data to a new fragment.
          Bundle args = new Bundle();
          PointOfInterestFragment.saveToBundle(args, mRoute, item.getId(), false);
          FragmentManager manager = mFragment.getFragmentManager();
          PointOfInterestFragment fragmentDialog = new PointOfInterestFragment();
          fragmentDialog.setArguments(args);
          fragmentDialog.show(manager, PointOfInterestFragment.TAG);
        }
      });
      return view;
    }
  }
}
