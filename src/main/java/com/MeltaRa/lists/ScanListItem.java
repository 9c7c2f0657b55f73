/*
 * Builds a fixed horizontal row in code: a 40dp icon, a column with an 18sp title over a 14sp info
 * line that takes all remaining width, and a 40dp share icon. Callers fill the row through the
 * setters after construction. The info line collapses when it gets no text, and the share icon can
 * be taken out of the layout altogether.
 */
package com.MeltaRa.lists;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One row of a scan list: an icon, a title line, an optional info line and a share button.
 */
public class ScanListItem extends LinearLayout {
    private final ImageView mIcon;
    private final TextView mTitle;
    private final TextView mInfo;
    private final ImageView mShareButton;

    public ScanListItem(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Sizes are given in dp and converted through the display metrics, so the row keeps its
        // proportions on any density; at density 2.0, pad becomes 16 px and the minimum height 112
        // px.
        int pad = dp(8);
        setPadding(pad, pad, pad, pad);
        setMinimumHeight(dp(56));

        mIcon = new ImageView(context);
        addView(mIcon, new LayoutParams(dp(40), dp(40)));

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        texts.setPadding(pad, 0, pad, 0);
        mTitle = new TextView(context);
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        mInfo = new TextView(context);
        mInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        texts.addView(mTitle);
        texts.addView(mInfo);
        // Width 0 with weight 1 gives the text column whatever is left after the two fixed 40dp
        // icons, so long text stays between them instead of pushing the share icon out.
        addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        mShareButton = new ImageView(context);
        mShareButton.setImageResource(android.R.drawable.ic_menu_share);
        addView(mShareButton, new LayoutParams(dp(40), dp(40)));
    }

    private int dp(int value) {
        // The cast truncates rather than rounds: 8 dp at density 1.5 gives 12.0, so 12 px, but 7
        // dp gives 10.5, so 10 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /**
     * Sets the icon by drawable name ("icon_tel", ...); an unknown name leaves no icon.
     */
    public void setIconResource(String drawableName) {
        // getIdentifier answers 0 when this package has no drawable of that name, which is the
        // same id a null name keeps here.
        int resId = 0;
        if (drawableName != null) {
            resId = getResources().getIdentifier(drawableName, "drawable", getContext().getPackageName());
        }
        mIcon.setImageResource(resId);
    }

    public void setTitleText(String text) {
        mTitle.setText(text);
    }

    /**
     * A null or empty text hides the info line.
     */
    public void setInfoText(String text) {
        mInfo.setText(text);
        mInfo.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
    }

    public void setShareBtnDisbled() {
        // GONE removes the button from the layout, so the weighted text column widens into its
        // 40dp; the click listener is dropped as well.
        mShareButton.setVisibility(View.GONE);
        mShareButton.setOnClickListener(null);
    }
}
