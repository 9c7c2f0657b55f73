// Stand-in for the android-segmented library's SegmentedGroup (a RadioGroup of segment buttons).
package info.hoang8f.android.segmented;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

public class SegmentedGroup extends RadioGroup {

    private int mTintColor = 0xFF0099CC;
    private int mCheckedTextColor = 0xFFFFFFFF;

    public SegmentedGroup(Context context) {
        super(context);
    }

    /**
     * Ignores attrs, unlike the library, which reads tint, border width and corner radius from
     * them.
     */
    public SegmentedGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Sets the tint of the segments and the text colour of the checked one (setTintColor). */
    public void a(int tintColor, int checkedTextColor) {
        mTintColor = tintColor;
        mCheckedTextColor = checkedTextColor;
        updateBackground();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        updateBackground();
    }

    private void updateBackground() {
        int[][] states = {{android.R.attr.state_checked}, {}};
        ColorStateList text = new ColorStateList(states, new int[]{mCheckedTextColor, mTintColor});
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof CompoundButton) {
                ((CompoundButton) child).setTextColor(text);
                // Flat fills, no border or rounded corners, unlike the library's segments.
                StateListDrawable back = new StateListDrawable();
                back.addState(states[0], new ColorDrawable(mTintColor));
                back.addState(states[1], new ColorDrawable(0x00000000));
                child.setBackground(back);
            }
        }
    }
}
