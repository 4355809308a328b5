/*
 * Maps "pdf" JSON items to the Pdf type through the single OVERVIEW constant, whose class wraps
 * the item's source, parent id and JSON and derives the url from that JSON on each call.
 */
package fr.talrira.core.json.builders;

import fr.talrira.core.NotNull;
import fr.talrira.core.types.Pdf;
import fr.talrira.core.types.Web;

import org.json.JSONObject;

public enum PdfBuilder implements Builder<Pdf> {
    /**
     * "pdf" overviews, with the document's "url"; they have no detailed form.
     */
    OVERVIEW(Overview.class);

    private Class<? extends Pdf> mClass;

    PdfBuilder(Class<? extends Pdf> clazz) {
        mClass = clazz;
    }

    @NotNull
    @Override
    public Class<? extends Pdf> getItemClass() {
        return mClass;
    }

    static class Overview extends GenericBuilder.Overview implements Pdf.Overview {

        Overview(String source, String parentId, @NotNull JSONObject data) {
            super(source, parentId, data);
        }

        @NotNull
        @Override
        public String getUrl() {
            // A missing "url" is replaced by an empty string before Web.Utils.fixEncode, so
            // fixEncode is given the "" default rather than an absent value.
            return Web.Utils.fixEncode(stringValue(getJSON(), "url", ""));
        }
    }
}
