/*
 * An EditText that shows a clear icon at its right end while it holds text, and empties the text
 * when a touch lands on that icon. The text watcher sets or removes the icon and the
 * clearButtonIsShowing flag together. The touch listener checks that flag before hit-testing, so
 * the two listeners coordinate only through it.
 */
package com.MeltaRa.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.MeltaRa.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClearableEditText extends EditText
{
    private static Logger LOGGER = LoggerFactory.getLogger(ClearableEditText.class);

    /**
     * True exactly while the clear icon is set as the right compound drawable.
     */
    private boolean clearButtonIsShowing;

    public ClearableEditText(Context context)
    {
        super(context);
        init();
    }

    public ClearableEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public ClearableEditText(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    private void init()
    {
        clearButtonIsShowing = false;
        final Drawable clearButton = getResources().getDrawable(R.drawable.text_clear_x);
        // Bounds are half the intrinsic size. setCompoundDrawables draws with these bounds, unlike
        // the intrinsic-bounds variant.
        clearButton.setBounds(0, 0, clearButton.getIntrinsicWidth() / 2, clearButton.getIntrinsicHeight() /2);


        this.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (clearButtonIsShowing)
                {
                    // Index 2 is the right drawable, in left, top, right, bottom order.
                    final Drawable drawable = getCompoundDrawables()[2];
                    // The hit zone uses the intrinsic width, not the halved drawn width. With a 48
                    // px intrinsic icon, the last 48 px before the right padding count as a tap on
                    // a 24 px icon.
                    if (event.getX() > v.getMeasuredWidth() - v.getPaddingRight() - drawable.getIntrinsicWidth())
                    {
                        LOGGER.info("edit text clear button clicked");
                        // Clearing the text fires onTextChanged, which removes the icon and resets
                        // the flag.
                        setText("");
                        // Returning true consumes the event, so the EditText's own touch handling
                        // skips it. Returning false lets normal editing proceed.
                        return true;
                    }
                }

                return false;
            }
        });

        this.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Reads the widget's current text, which already includes the change at this
                // point.
                if (getText().length() > 0)
                {
                    setCompoundDrawables(null, null, clearButton, null);
                    clearButtonIsShowing = true;
                }
                else
                {
                    setCompoundDrawables(null, null, null, null);
                    clearButtonIsShowing = false;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after){}

            @Override
            public void afterTextChanged(Editable s){
            }

        });
    }
}
