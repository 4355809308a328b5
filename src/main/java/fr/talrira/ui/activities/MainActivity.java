package fr.talrira.ui.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.talrira.core.App;
import fr.talrira.core.Events;
import fr.talrira.core.NotNull;
import fr.talrira.core.Queue;
import fr.talrira.core.Requests;
import fr.talrira.core.Selection;
import fr.talrira.core.Version;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Pdf;
import fr.talrira.core.types.Picture;
import fr.talrira.core.types.Pictures;
import fr.talrira.core.types.Postcard;
import fr.talrira.core.types.Route;
import fr.talrira.core.types.SideMenu;
import fr.talrira.ui.R;
import fr.talrira.ui.fragments.ItemFragment;
import fr.talrira.ui.fragments.MainFragment;
import fr.talrira.ui.widgets.MenuMainZoneTextView;

/**
 * The main screen: the home item first, then each detailed item that is asked for in a
 * MainFragment, with a back stack and the side menu.
 */
public class MainActivity extends AbstractActivity implements ItemFragment.OnOptionsLockedListener {

    /**
     * Told of the next back press (cancelled: the press was taken by this listener), or that its
     * view was left (cancelled false).
     */
    public interface OnBackPressedListener {
        void onBackPressed(boolean cancelled);
    }

    private static final int MENU_SIDE = Menu.FIRST;

    private OnBackPressedListener mOnBackPressedListener = null;
    private DrawerLayout mDrawer;
    private SideMenu.Detailed mSideMenu = null;

    private final Runnable mCloseSideMenu = new Runnable() {
        @Override
        public void run() {
            mDrawer.closeDrawers();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        mDrawer = findViewById(R.id.drawer);
        Events.MAIN.register(this);
        Events.DATA.register(this);

        final String source = App.get().getSource();
        // A recreated screen gets its fragments back from the fragment manager.
        if (savedInstanceState == null) {
            Version.CURRENT.requestItem(source, null, source + ":/home", creator(null, null, null));
        }
        Version.CURRENT.requestItem(source, null, source + ":/sidebar", new Queue.Receiver<SideMenu.Detailed>() {
            @Override
            public void onItemReceived(@NotNull SideMenu.Detailed item) {
                showSideMenu(item);
            }
        });
    }

    /**
     * After the drawer restored its own lock mode, the item's options lock decides.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        applyOptionsLock();
    }

    @Override
    protected void onDestroy() {
        Events.MAIN.unregister(this);
        Events.DATA.unregister(this);
        super.onDestroy();
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof ItemFragment) {
            ((ItemFragment<?>) fragment).setOnOptionsLockedListener(this);
        }
    }

    public void setOnBackPressedListener(OnBackPressedListener listener) {
        mOnBackPressedListener = listener;
    }

    @Override
    public void onBackPressed() {
        final OnBackPressedListener listener = mOnBackPressedListener;
        if (mDrawer.isDrawerOpen(GravityCompat.START)) {
            mDrawer.closeDrawers();
        } else if (listener != null) {
            mOnBackPressedListener = null;
            listener.onBackPressed(true);
        } else {
            super.onBackPressed();
        }
    }

    // ############
    // Options
    // ############

    private boolean areOptionsLocked() {
        final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_fragment);
        return fragment instanceof ItemFragment && ((ItemFragment<?>) fragment).areOptionsLocked();
    }

    private void applyOptionsLock() {
        mDrawer.setDrawerLockMode(areOptionsLocked() ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
        invalidateOptionsMenu();
    }

    @Override
    public void onOptionsLocked() {
        applyOptionsLock();
    }

    @Override
    public void onOptionsUnlocked() {
        applyOptionsLock();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_SIDE, Menu.NONE, R.string.side_menu).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(MENU_SIDE).setVisible(mSideMenu != null && !areOptionsLocked());
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_SIDE && !areOptionsLocked()) {
            mDrawer.openDrawer(GravityCompat.START);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // ############
    // Side menu
    // ############

    private void showSideMenu(@NotNull final SideMenu.Detailed menu) {
        mSideMenu = menu;
        final LinearLayout list = findViewById(R.id.side_menu);
        list.removeAllViews();
        for (final Item.Overview entry : menu.getEntries()) {
            final TextView row = new TextView(this);
            row.setText(entry.getName());
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Events.MAIN.post(new Item.OverviewEvent(entry, menu, mCloseSideMenu, null));
                }
            });
            addRow(list, row, 18);
        }
        for (final SideMenu.Zone zone : menu.getZones()) {
            final TextView row = new MenuMainZoneTextView(this);
            row.setText(zone.label);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (zone.id != null) {
                        Version.CURRENT.requestItem(zone.label, menu.getFullId(), zone.id, creator(menu, mCloseSideMenu, null));
                    }
                }
            });
            addRow(list, row, 22);
        }
        invalidateOptionsMenu();
    }

    private void addRow(@NotNull LinearLayout list, @NotNull TextView row, int size) {
        final int padding = Math.round(12 * getResources().getDisplayMetrics().density);
        row.setPadding(padding, padding, padding, padding);
        row.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
        row.setTextColor(App.Colors.NAVIGATION_FOREGROUND.getColor(App.get().getSource()));
        list.addView(row);
    }

    // ############
    // Navigation
    // ############

    private void show(@NotNull Item.Detailed item, Item.Detailed parent) {
        final OnBackPressedListener listener = mOnBackPressedListener;
        if (listener != null) {
            mOnBackPressedListener = null;
            listener.onBackPressed(false);
        }
        select(item);
        final MainFragment fragment = new MainFragment();
        fragment.setItem(item, parent);
        final FragmentManager manager = getSupportFragmentManager();
        final FragmentTransaction transaction = manager.beginTransaction()
                .replace(R.id.main_fragment, fragment, MainFragment.TAG);
        if (manager.findFragmentById(R.id.main_fragment) != null) {
            transaction.addToBackStack(null);
        }
        transaction.commitAllowingStateLoss();
        mDrawer.closeDrawers();
    }

    /**
     * A route (or route section) that is shown is the one in view.
     */
    private static void select(@NotNull Item.Detailed item) {
        if (item instanceof Route.Detailed) {
            Selection.MANAGER.setRoute((Route.Detailed) item);
        }
        if (item instanceof Route.Section) {
            Selection.MANAGER.setRouteSection((Route.Section) item);
        }
    }

    private void open(@NotNull Intent intent, Runnable success, Runnable failure) {
        try {
            startActivity(intent);
            run(success);
        } catch (ActivityNotFoundException e) {
            run(failure);
        }
    }

    private static void run(Runnable runnable) {
        if (runnable != null) {
            runnable.run();
        }
    }

    /**
     * Posts the detailed item with the success callback, or a failure event with the other one.
     */
    private static Requests.ItemEventCreator<Item.Detailed> creator(final Item.Detailed parent, final Runnable success, final Runnable failure) {
        return new Requests.ItemEventCreator<Item.Detailed>() {
            @NotNull
            @Override
            public Events.Event success(int requestId, @NotNull Item.Detailed item) {
                return new Item.DetailedEvent(item, parent, success);
            }

            @NotNull
            @Override
            public Events.Event failure(int requestId) {
                return new FailureEvent(failure);
            }
        };
    }

    private static final class FailureEvent implements Events.Event {
        final Runnable callback;

        FailureEvent(Runnable callback) {
            this.callback = callback;
        }
    }

    // ############
    // Event handlers (registered on MAIN and DATA)
    // ############

    public void onEventMainThread(@NotNull FailureEvent event) {
        run(event.callback);
    }

    public void onEventMainThread(@NotNull Item.OverviewEvent event) {
        final Item.Overview item = event.item;
        if (item instanceof Pdf) {
            open(new Intent(Intent.ACTION_VIEW, Uri.parse(((Pdf) item).getUrl())), event.success, event.failure);
        } else if (item instanceof Postcard) {
            final Intent intent = new Intent(this, PostcardActivity.class);
            intent.putExtra("url", ((Postcard) item).getUrl());
            open(intent, event.success, event.failure);
        } else if (item instanceof Picture) {
            final Intent intent = new Intent(this, PicturesActivity.class);
            intent.putExtra("URLS", new String[]{((Picture) item).getUrl()});
            intent.putExtra("NAMES", new String[]{item.getName()});
            open(intent, event.success, event.failure);
        } else {
            Version.CURRENT.requestItem(item.getSource(), event.parent == null ? null : event.parent.getFullId(),
                    item.getFullId(), creator(event.parent, event.success, event.failure));
        }
    }

    public void onEventMainThread(@NotNull Item.DetailedEvent event) {
        if (event.item instanceof Pictures.Detailed) {
            final Pictures.Detailed pictures = (Pictures.Detailed) event.item;
            final Intent intent = new Intent(this, PicturesActivity.class);
            intent.putExtra("URLS", pictures.getPictureUrls());
            intent.putExtra("NAMES", pictures.getPictureNames());
            intent.putExtra("FULLID", pictures.getFullId());
            intent.putExtra("REFERENCE", pictures.getName());
            startActivity(intent);
        } else {
            show(event.item, event.parent);
        }
        run(event.callback);
    }

    public void onEventMainThread(@NotNull Item.NavigationEvent event) {
        setTitle(event.item.getName());
        select(event.item);
        applyOptionsLock();
    }
}
