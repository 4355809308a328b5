/*
 * Holds one detailed item and an optional parent item, plus an options-lock flag that is reported
 * to a single listener. Callers pass the item in with setItem, which writes the two final fields
 * through reflection. When state is saved, each item's bundle is written to a Parcel, marshalled,
 * gzip-compressed and stored as bytes under ITEM and PARENT, together with the lock flag and a
 * redirect Uri. onCreate reverses that path before calling the superclass, so subclasses already
 * see mItem in their own lifecycle callbacks.
 */
package fr.talrira.ui.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.Fragment;

import fr.talrira.core.Bundleable;
import fr.talrira.core.NotNull;
import fr.talrira.core.types.Item;

import java.io.IOException;
import java.lang.reflect.Field;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.GzipSink;
import okio.GzipSource;
import okio.Okio;

public abstract class ItemFragment<T extends Item.Detailed> extends Fragment {

    /**
     * Only one listener is kept: setting a new one replaces the previous one, and null turns
     * notifications off.
     */
    private OnOptionsLockedListener mListener = null;
    private boolean mOptionsLocked = false;
    /**
     * Only restored in onCreate and saved in onSaveInstanceState; nothing else in this class
     * assigns it.
     */
    private Uri mUri = null;

    public interface OnOptionsLockedListener {
        void onOptionsLocked();
        void onOptionsUnlocked();
    }
    public void setOnOptionsLockedListener(OnOptionsLockedListener listener) {
        this.mListener = listener;
    }

    private void onOptionsLocked() {
        if (this.mListener != null)
            this.mListener.onOptionsLocked();
    }
    private void onOptionsUnlocked() {
        if (this.mListener != null)
            this.mListener.onOptionsUnlocked();
    }
    /**
     * The listener is notified on every call, even when the value does not change.
     */
    public void setOptionsLocked(boolean locked) {
        this.mOptionsLocked = locked;
        if (locked) {
            this.onOptionsLocked();
        } else {
            this.onOptionsUnlocked();
        }
    }
    public boolean areOptionsLocked() {
        return this.mOptionsLocked;
    }

    /**
     * Declared final with null, but the real value is written later through reflection, in
     * setItemFinalMember or setFinalMembers, and only while the field is still null.
     */
    protected final T mItem = null; // Sera toujours final.
    protected final Item.Detailed mParent = null;

    /**
     * The parent must be set first, because setParentFinalMember only writes while mItem is still
     * null; swapping the two calls would leave mParent null. Once the item is set, later calls
     * change nothing.
     */
    public final void setItem(@NotNull T item, Item.Detailed parent) {
        this.setParentFinalMember(parent);
        this.setItemFinalMember(item);
    }
    public T getItem() {
        return this.mItem;
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // The item must be set before state is saved, since toBundle is called on it without a
        // check.
        assert this.mItem != null;
        {
            // The Parcel comes from a pool and is recycled in finally, so it is returned even when
            // compression fails.
            final Parcel parcel = Parcel.obtain();
            try {
                parcel.writeBundle(this.mItem.toBundle());

                // Sauvegarde du Bundle dans le Parcel dans un tableau d'octets.
                final byte[] bytes = parcel.marshall();

                // Sauvegarde du tableau dans un Buffer, puis compression avec GZIP.
                Buffer buffer = new Buffer();
                BufferedSink bufferedSink = Okio.buffer(new GzipSink(buffer));
                bufferedSink.write(bytes);
                // Closing the gzip sink flushes it and writes the gzip trailer; reading the buffer
                // before closing would give an incomplete stream.
                bufferedSink.close();

                // Stockage du buffer GZippé dans le Bundle de sauvegarde de l'état.
                out.putByteArray("ITEM", buffer.readByteArray());
            }
            catch (IOException e) { throw new RuntimeException(e); }
            finally {
                parcel.recycle();
            }
        }
        // Stored only when set; when the key is absent, getParcelable in onCreate yields null,
        // which matches the unset state.
        if (this.mUri != null)
            out.putParcelable("REDIRECT_URI", this.mUri);

        // Uses the same pipeline as the item. With no parent the key is left out, and
        // setFinalMembers reads that as having no parent.
        if (this.mParent != null) {
            final Parcel parcel = Parcel.obtain();
            try {
                parcel.writeBundle(this.mParent.toBundle());

                // Sauvegarde du Bundle dans le Parcel dans un tableau d'octets.
                final byte[] bytes = parcel.marshall();

                // Sauvegarde du tableau dans un Buffer, puis compression avec GZIP.
                Buffer buffer = new Buffer();
                BufferedSink bufferedSink = Okio.buffer(new GzipSink(buffer));
                bufferedSink.write(bytes);
                bufferedSink.close();

                // Stockage du buffer GZippé dans le Bundle de sauvegarde de l'état.
                out.putByteArray("PARENT", buffer.readByteArray());
            }
            catch (IOException e) { throw new RuntimeException(e); }
            finally {
                parcel.recycle();
            }

        }
        out.putBoolean("OPTIONS_LOCKED", this.mOptionsLocked);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate. It needs either an item already set through setItem or a
        // saved state that contains ITEM.
        this.setFinalMembers(savedInstanceState);
        if (savedInstanceState != null) {
            this.mOptionsLocked = savedInstanceState.getBoolean("OPTIONS_LOCKED", false);
            this.mUri = savedInstanceState.getParcelable("REDIRECT_URI");
        }
        super.onCreate(savedInstanceState);
    }

    /**
     * Charge l'élément (et son parent éventuel) depuis le Bundle ({@code null} si création sans
     * sauvegarde de l'état).
     * @param savedInstanceState Bundle d'état.
     */
    private void setFinalMembers(Bundle savedInstanceState) {
        // A fragment that was given its item through setItem skips restoring entirely; restoring
        // happens only when the fragment is recreated without an item.
        if (this.mItem == null) { // Non initialisé.
            byte[] buffer;
            byte[] uncompressedBuffer;
            final Parcel parcel = Parcel.obtain();
            // Chargement de l'élément courant.
            try {
                buffer = savedInstanceState.getByteArray("ITEM");
                assert buffer != null;
                // Wraps the stored bytes in a Buffer, decompresses them through GzipSource and
                // reads the whole result into a byte array.
                BufferedSource bufferedSource = Okio.buffer(new GzipSource(new Buffer().write(buffer)));
                uncompressedBuffer = bufferedSource.readByteArray();
                parcel.unmarshall(uncompressedBuffer, 0, uncompressedBuffer.length);
                // unmarshall leaves the data position at the end, and readBundle reads from the
                // current position, so the Parcel must be rewound to 0 first.
                parcel.setDataPosition(0);
                final Bundle bundle = parcel.readBundle();
                assert bundle != null;
                T item = (T) Bundleable.Extractor.fromBundle(bundle);
                try {
                    // The field is looked up on ItemFragment.class rather than getClass(), because
                    // getDeclaredField only finds fields declared by that exact class, not by
                    // subclasses.
                    Field member = ItemFragment.class.getDeclaredField("mItem");
                    member.setAccessible(true);
                    member.set(this, item);
                }
                catch (Exception e) { throw new RuntimeException(e); }
            }
            catch (IOException e) { throw new RuntimeException(e); }
            finally {
                parcel.recycle();
            }
            // Chargement du parent éventuel.
            buffer = savedInstanceState.getByteArray("PARENT");
            // A missing PARENT entry means onSaveInstanceState had no parent to store, so mParent
            // stays null.
            if (buffer == null) return;
            final Parcel parentParcel = Parcel.obtain();
            try {
                BufferedSource bufferedSource = Okio.buffer(new GzipSource(new Buffer().write(buffer)));
                uncompressedBuffer = bufferedSource.readByteArray();
                parentParcel.unmarshall(uncompressedBuffer, 0, uncompressedBuffer.length);
                parentParcel.setDataPosition(0);
                final Bundle bundle = parentParcel.readBundle();
                // An empty bundle is also treated as no parent; returning inside try still runs
                // the finally block that recycles the Parcel.
                if (bundle.size() == 0) return;
                assert bundle != null;
                try {
                    Item.Detailed parent = (Item.Detailed) Bundleable.Extractor.fromBundle(bundle);
                    Field member = ItemFragment.class.getDeclaredField("mParent");
                    member.setAccessible(true);
                    member.set(this, parent);
                }
                catch (Exception e) { throw new RuntimeException(e); }
            }
            catch (IOException e) { throw new RuntimeException(e); }
            finally {
                parentParcel.recycle();
            }
        }
    }
    /**
     * Initialise le membre final {@link #mItem}. Cette méthode est à utiliser at the risk of your own.
     * @param item L'élément à placer.
     */
    private void setItemFinalMember(T item) {
        // Writes only while the field is null, so the item is effectively set once per instance.
        if (this.mItem == null) {
            try {
                Field member = ItemFragment.class.getDeclaredField("mItem");
                member.setAccessible(true);
                member.set(this, item);
            }
            catch (Exception e) { throw new RuntimeException(e); }
        }
    }
    /**
     * Initialise le membre final {@link #mParent}.
     * Cette méthode est à utiliser at the risk of your own.
     * @param item L'élément à placer.
     */
    private void setParentFinalMember(Item.Detailed item) {
        // The guard checks mItem, not mParent, so the parent can only be set before the item.
        if (this.mItem == null) {
            try {
                Field member = ItemFragment.class.getDeclaredField("mParent");
                member.setAccessible(true);
                member.set(this, item);
            }
            catch (Exception e) { throw new RuntimeException(e); }
        }
    }
    /**
     * Subclasses need their own public no-argument constructor so the system can recreate them;
     * state is then restored in onCreate.
     */
    protected ItemFragment() {
        super();
    }
}
