package fr.talrira.core.types;

import fr.talrira.core.NotNull;

import java.nio.charset.Charset;

/**
 * A web page.
 */
public interface Web extends Item {

    interface Overview extends Web, Item.Overview {
    }

    interface Detailed extends Web, Item.Detailed {

        /**
         * Whether the page needs the user to be signed in.
         */
        boolean needsAccount();
    }

    /**
     * A page built by the app from a plain URL rather than read from the content server.
     */
    interface Prebuilt extends Detailed {
    }

    @NotNull
    String getUrl();

    final class Utils {

        private Utils() {
        }

        /**
         * Makes a raw URL safe to request: spaces, non-ASCII characters (as UTF-8) and characters
         * that a URL may not hold are percent-encoded, while the URL syntax and existing %XX
         * escapes are kept. For example "http://a.b/é t.jpg?x=1%20" gives
         * "http://a.b/%C3%A9%20t.jpg?x=1%20". Null gives null.
         */
        public static String fixEncode(String url) {
            if (url == null) {
                return null;
            }
            final StringBuilder builder = new StringBuilder(url.length() + 16);
            final byte[] bytes = url.getBytes(Charset.forName("UTF-8"));
            for (int i = 0; i < bytes.length; i++) {
                final int c = bytes[i] & 0xff;
                if (c == '%' && i + 2 < bytes.length && isHex(bytes[i + 1]) && isHex(bytes[i + 2])) {
                    builder.append('%');
                } else if (c > 0x20 && c < 0x7f && "\"%<>\\^`{|}".indexOf(c) == -1) {
                    builder.append((char) c);
                } else {
                    builder.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
                            .append(Character.toUpperCase(Character.forDigit(c & 0xf, 16)));
                }
            }
            return builder.toString();
        }

        private static boolean isHex(byte b) {
            return Character.digit(b, 16) != -1;
        }
    }
}
