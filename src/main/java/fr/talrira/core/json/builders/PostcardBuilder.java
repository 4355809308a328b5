package fr.talrira.core.json.builders;

import fr.talrira.core.NotNull;
import fr.talrira.core.types.Postcard;
import fr.talrira.core.types.Web;

import org.json.JSONObject;

public enum PostcardBuilder implements Builder<Postcard> {
    /**
     * "postcard" overviews, with the frames' "url"; they have no detailed form.
     */
    OVERVIEW(Overview.class);

    private Class<? extends Postcard> mClass;

    PostcardBuilder(Class<? extends Postcard> clazz) {
        mClass = clazz;
    }

    @NotNull
    @Override
    public Class<? extends Postcard> getItemClass() {
        return mClass;
    }

    static class Overview extends GenericBuilder.Overview implements Postcard.Overview {

        Overview(String source, String parentId, @NotNull JSONObject data) {
            super(source, parentId, data);
        }

        @NotNull
        @Override
        public String getUrl() {
            return Web.Utils.fixEncode(stringValue(getJSON(), "url", ""));
        }
    }
}
