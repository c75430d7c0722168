/*
 * Shows purchasable products as PurchaseListItemWidget rows, each bound to the shared style and
 * purchase click listener. The constructor builds one gradient PaintDrawable that every row
 * inflated here uses as its pressed-state background.
 */
package com.veltania.core.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import app.places.LayoutIds;
import app.model2.ProductDetails;
import app.billing.MapUtils;

import com.veltania.core.widgets.PurchaseListItemWidget;

import java.util.List;

public class PurchaseListAdapter extends ArrayAdapter<ProductDetails> {

	private final List<ProductDetails> products;
	private final LayoutInflater inflater;
	private final PurchaseListItemWidget.OnPurchaseClickListener listener;
	private final ListStyle style;
	private final PaintDrawable background;

	public static class ListStyle {
		public int spacing;
		public float scale;
	}

	public PurchaseListAdapter(Context context, ListStyle style, List<ProductDetails> products, PurchaseListItemWidget.OnPurchaseClickListener listener) {
		super(context, LayoutIds.purchaseListItem, products);
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.style = style;
		this.products = products;
		this.listener = listener;

		ShapeDrawable.ShaderFactory shaderFactory = new ShapeDrawable.ShaderFactory() {

			@Override
			public Shader resize(int width, int height) {

				// White at the top and bottom edges, translucent grey from 2% to 98% of the
				// height; resize rebuilds the gradient for each new height.
				Shader shader = new LinearGradient(0, 0, 0, height, new int[] {

					0xFFFFFFFF, 0x45B4ADA8, 0x45B4ADA8, 0xFFFFFFFF

				}, new float[] {

					0, 0.02f, 0.98f, 1
				}, Shader.TileMode.MIRROR);

				return shader;
			}};

		background = new PaintDrawable();
		background.setShape(new RectShape());
		background.setShaderFactory(shaderFactory);
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A position past the end of the list gives null rather than an exception.
		if (position > products.size() - 1)
			return null;

		ProductDetails product = products.get(position);
		PurchaseListItemWidget view = null;

		// A recycled row already has its style, listener and background from when it was inflated,
		// so only the product is bound again.
		if (convertView != null) {
			view = (PurchaseListItemWidget)convertView;
		} 
		else {
			view = (PurchaseListItemWidget) inflater.inflate(LayoutIds.purchaseListItem, null);
			view.bind(style, listener);

			StateListDrawable drawable = new StateListDrawable();
			drawable.addState(new int[] { android.R.attr.state_pressed }, this.background);
			// The empty state set matches every state not listed above, so an unpressed row has no
			// background.
			drawable.addState(new int[] {}, null);
			MapUtils.setBackgroundCompat(view, drawable);
		}

		view.setProduct(product);
		return view;
	}
}
