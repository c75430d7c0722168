/*
 * List row for a purchasable product with a title, a price and a purchase button. bind must run
 * before setProduct because it looks up the text views that setProduct writes to. It also sets the
 * row height and text size from the list style.
 */
package com.veltania.core.widgets;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import app.places.Ids;
import app.model2.ProductDetails;
import com.veltania.core.views.PurchaseListAdapter.ListStyle;

public class PurchaseListItemWidget extends FrameLayout {

    public interface OnPurchaseClickListener {
        public void onPurchaseClick(ProductDetails product);
    }

    private TextView titleView;
    private TextView priceView;
    private ProductDetails product;

    public void bind(ListStyle style, final OnPurchaseClickListener onPurchaseClickListener) {
        // style.spacing becomes the row height in pixels, and style.scale is applied to both texts
        // as a raw pixel size.
        setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, style.spacing));
        titleView = (TextView) findViewById(Ids.purchaseTitle);
        priceView = (TextView) findViewById(Ids.purchasePrice);

        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, style.scale);
        priceView.setTextSize(TypedValue.COMPLEX_UNIT_PX, style.scale);

        ImageButton purchaseButton = (ImageButton) findViewById(Ids.purchaseButton);
        // The product field is read when the button is pressed, so the click reports whatever
        // setProduct stored last, or null if it was never called.
        purchaseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onPurchaseClickListener != null) {
                    onPurchaseClickListener.onPurchaseClick(product);
                }
            }
        });
    }

    public void setProduct(ProductDetails product) {
        this.product = product;

        // strip the trailing " (...)" part of the title
        String title = product.getTitle();
        if (!TextUtils.isEmpty(title)) {
            // Only a " (" after the first character is cut, so "Gold Pack (Store App)" becomes
            // "Gold Pack", while a title starting with " (" is kept whole.
            int subTitleIndex = title.indexOf(" (");
            if (subTitleIndex > 0) {
                title = title.substring(0, subTitleIndex);
            }
        }
        titleView.setText(title);
        priceView.setText(product.getPrice());
    }

    public PurchaseListItemWidget(Context context, AttributeSet attrSet, int defStyle) {
        super(context, attrSet, defStyle);
    }

    public PurchaseListItemWidget(Context context, AttributeSet attrSet) {
        super(context, attrSet);
    }
}
