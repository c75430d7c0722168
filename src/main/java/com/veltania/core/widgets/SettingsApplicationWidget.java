/*
 * List row for a settings entry that points to another app, showing its cached icon, localized
 * title and text colour. applyStyle looks up the child views and sets the row height and text
 * size. It must therefore run before setSettingsListItem, which fills those views from the row's
 * AppInfo.
 */
package com.veltania.core.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.adcache.CacheStore;
import app.places.Ids;
import app.model2.AppInfo;
import app.model2.SettingsRow;
import com.veltania.core.views.SettingsListAdapter.SettingsListStyle;

import java.io.InputStream;

public class SettingsApplicationWidget extends LinearLayout {

    private ImageView iconView;
    private TextWidget subtitleView;
    private TextWidget titleView;

    public void applyStyle(SettingsListStyle style) {
        setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, style.rowSpacing));
        iconView = (ImageView) findViewById(Ids.settingsAppIcon);
        titleView = (TextWidget) findViewById(Ids.settingsAppTitle);
        subtitleView = (TextWidget) findViewById(Ids.settingsAppSubtitle);

        titleView.setTextSize(style.rowTextScale);
        subtitleView.setTextSize(style.rowTextScale);
    }

    public void setSettingsListItem(SettingsRow settingsListItem) {
        AppInfo app = settingsListItem.getApp();
        InputStream stream = CacheStore.openStream(app.getCacheKey());

        if (stream != null) {
            try {
                // The icon is decoded only when the cached stream has bytes available; otherwise
                // the view keeps whatever image it already had. Any exception while reading
                // removes that cache entry.
                if (stream.available() > 0) {
                    Bitmap bitmap = BitmapFactory.decodeStream(stream);
                    iconView.setImageBitmap(bitmap);
                    stream.close();
                }
            } catch (Exception e) {
                // drop the unreadable cache entry
                CacheStore.removeEntry(app.getCacheKey());
            }
        }

        titleView.setText(app.getLocalizedTitle());
        // Color.parseColor accepts forms such as "#RRGGBB" and throws IllegalArgumentException for
        // other text. The same colour goes to both title and subtitle, and the subtitle's text is
        // not set here.
        final int color = Color.parseColor(app.getTextColor());
        titleView.setTextColor(color);
        subtitleView.setTextColor(color);
    }

    public SettingsApplicationWidget(Context context, AttributeSet attrSet, int defStyle) {
        super(context, attrSet, defStyle);
    }

    public SettingsApplicationWidget(Context context, AttributeSet attrSet) {
        super(context, attrSet);
    }

}
