/*
 * Supplies the overview class for coupon sheets: a sheet overview that also carries an offer text.
 * Detailed coupons are built as plain sheets by Builder.Helper.
 */
package fr.talrira.core.json.builders;

import fr.talrira.core.NotNull;
import fr.talrira.core.types.Coupon;
import fr.talrira.core.types.Sheet;

import org.json.JSONObject;

public enum CouponBuilder implements Builder<Coupon> {
    /**
     * The only constant. Builder.Helper uses it as the overview fallback for "sheet_with_coupon".
     */
    OVERVIEW(Overview.class);

    private Class<? extends Coupon> mClass;

    CouponBuilder(Class<? extends Coupon> clazz) {
        mClass = clazz;
    }

    @Override
    public @NotNull Class<? extends Coupon> getItemClass() {
        return mClass;
    }


    static class Overview extends SheetBuilder.Overview implements Coupon.Overview, Sheet.Overview {

        private final String mOffer;

        Overview(String source, String parentId, @NotNull JSONObject data) {
            super(source, parentId, data);
            // Empty when "coupon_name" is absent.
            mOffer = stringValue(data, "coupon_name", "");
        }

        /**
         * Always true for a coupon overview, whatever the JSON holds.
         */
        @Override
        public boolean hasDeals() {
            return true;
        }

        @Override
        public @NotNull String getOffer() {
            return mOffer;
        }
    }
}
