/*
 * Encodes text as UTF-8 bytes in Base64.
 */
package fr.talrira.core;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * Base64 encodings of text.
 */
public enum B64 {
    /**
     * URL_SAFE uses - and _ instead of + and /, and NO_WRAP adds no line breaks.
     */
    URL_SAFE(Base64.URL_SAFE | Base64.NO_WRAP);

    private final int mFlags;

    B64(int flags) {
        mFlags = flags;
    }

    public @NotNull String encode(@NotNull String text) {
        return Base64.encodeToString(text.getBytes(Charset.forName("UTF-8")), mFlags);
    }
}
