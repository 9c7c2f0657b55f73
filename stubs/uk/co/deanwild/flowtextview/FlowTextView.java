// Stand-in for FlowTextView (uk.co.deanwild.flowtextview): a plain text view; text size is given in pixels.
package uk.co.deanwild.flowtextview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class FlowTextView extends TextView {

    public FlowTextView(Context context) {
        super(context);
    }

    public FlowTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setTextSize(float px) {
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, px);
    }
}
