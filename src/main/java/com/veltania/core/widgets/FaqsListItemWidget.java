/*
 * List row that shows one survey entry as a numbered question with an icon. setFaq writes the id
 * followed by a dot, so id 3 shows "3.", beside the localized question. An id of zero or less
 * hides all three child views instead.
 */
package com.veltania.core.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.model2.Survey;

public class FaqsListItemWidget extends FrameLayout {

    private TextWidget numberView;
    private TextWidget questionView;
    private ImageView iconView;

    public void setFaq(Survey faq) {
        if (faq.getId() > 0) {
            numberView.setText(faq.getId() + ".");
            questionView.setText(faq.getLocalizedQuestion());
            numberView.setVisibility(View.VISIBLE);
            questionView.setVisibility(View.VISIBLE);
            iconView.setVisibility(View.VISIBLE);
        } else {
            numberView.setVisibility(View.GONE);
            questionView.setVisibility(View.GONE);
            iconView.setVisibility(View.GONE);
        }
    }

    public FaqsListItemWidget(Context context, AttributeSet attrSet, int defStyle) {
        super(context, attrSet, defStyle);
    }

    public FaqsListItemWidget(Context context, AttributeSet attrSet) {
        super(context, attrSet);
    }

}
