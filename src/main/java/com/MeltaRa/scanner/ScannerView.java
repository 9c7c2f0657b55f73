/*
 * Extends the decoder view with a search text field laid over the scanner and a target image that
 * can be swapped. The constructor inflates the field from R.layout.search_bar and adds it as child
 * 2. A touch anywhere on the view takes focus from the field and hides the keyboard, while
 * clicking the field shows its cursor and clears its hint. setOrSwapTarget matches a target name
 * against the mThumbNames resource array, falls back to the configured default, and then either
 * turns on the decoder's default overlay or inserts an ImageView at child index 1.
 */
package com.MeltaRa.scanner;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.MeltaRa.BarcodeScanner.MeltaRaDecoderView;
import com.MeltaRa.R;
import com.MeltaRa.view.ClearableEditText;

public class ScannerView extends MeltaRaDecoderView
{
    /**
     * Static, so it is shared by every ScannerView; setOrSwapTarget reloads it from resources on
     * each call.
     */
    private static String[] mThumbNames = null;
    /**
     * The ImageView currently added as the target, or null when none is shown, which is also the
     * case while the laser target uses the default overlay.
     */
    private ImageView mTarget;

    private ClearableEditText productSearchTextField;

    public ScannerView(final Activity context, DecoderViewListener listener)
    {
        super(context,listener);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the layout params are set by hand before the field is added
        // to this view.
        productSearchTextField = (ClearableEditText)inflater.inflate(R.layout.search_bar, null);
        productSearchTextField.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        productSearchTextField.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Clicking the field shows the cursor and blanks the hint; the touch listener
                // below undoes both.
                productSearchTextField.setCursorVisible(true);
                productSearchTextField.setHint("");
            }
        });

        this.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                productSearchTextField.clearFocus();
                productSearchTextField.setHint(context.getString(R.string.search_for_product_hint));
                productSearchTextField.setCursorVisible(false);
                InputMethodManager imm = (InputMethodManager)getContext().getSystemService(
                      Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(productSearchTextField.getWindowToken(), 0);
                // Returning false leaves the touch unconsumed, so the decoder view's own touch
                // handling still runs.
                return false;
            }
        });

        // Index 2 puts the field after the target, which setOrSwapTarget inserts at index 1, so
        // the field is drawn above it.
        this.addView(productSearchTextField, 2);
    }

    public void setOrSwapTarget(String targetName)
    {
        // Any previous target is removed first, and its background drawable's callback is cleared
        // so the drawable no longer points at the removed view.
        if (mTarget != null)
        {
            if (mTarget.getBackground() != null)
                mTarget.getBackground().setCallback(null);
            this.removeView(mTarget);
            mTarget = null;
        }

        // Starts as a drawable resource id; the loop below replaces it with an index into
        // mThumbNames only when the configured default name appears in that array.
        int mDefaultImage = R.drawable.target_corners;

        TypedArray mThumbIdsArray = this.getResources().obtainTypedArray(R.array.mThumbIds);
        mThumbNames = this.getResources().getStringArray(R.array.mThumbNames);
        String defaultScannerTarget = this.getResources().getString(R.string.conf_default_scanner_target);
        for (int i = 0; i < mThumbNames.length; i++)
        {
            if (defaultScannerTarget.equals(mThumbNames[i]))
            {
                mDefaultImage = i;
                break;
            }
        }

        int mImageID = -1;
        if (targetName != null && !targetName.equalsIgnoreCase(""))
        {
            int cnt = mThumbNames.length;
            for (int i = 0; i < cnt; i++)
            {
                if (targetName.equals(mThumbNames[i]))
                {
                    mImageID = i;
                    break;
                }
            }
        }

        // an empty or unknown target name falls back to the default target
        if (mImageID < 0)
        {
            targetName = defaultScannerTarget;
            mImageID = mDefaultImage;
        }

        // The laser target uses the decoder's built-in overlay and adds no ImageView, so mTarget
        // stays null.
        if (targetName.equalsIgnoreCase("target_laser"))
        {
            this.setShowDefaultOverlay(true);
        }
        else
        {
            this.setShowDefaultOverlay(false);

            ImageView iv = new ImageView(getContext());
            // An index below the array length is looked up in mThumbIds; any other value goes
            // straight to setImageResource as a resource id, which happens when mDefaultImage kept
            // R.drawable.target_corners. With names [a, b] and default b, an unknown name resolves
            // to index 1 and to the id stored at mThumbIds[1].
            iv.setImageResource(mImageID < mThumbNames.length ? mThumbIdsArray.getResourceId(mImageID, -1) : mImageID);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv.setPadding(0, 100, 0, 0);
            // Alpha is on a 0–255 scale, so 220 leaves the target slightly see-through.
            iv.setAlpha(220);

            mTarget = iv;
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

            this.addView(mTarget, 1, params);
        }
        // Both branches reach this recycle, and the typed array must not be read after it.
        mThumbIdsArray.recycle();
    }

    public void refreshTitleBarDrawable()
    {
    }

    public void setPlayDecodeAudio(boolean play)
    {
        this.setAudioOn(play);
    }

    public void enableLocation(OnLocationFailureListener failureListener)
    {
        this.enableLocationGrabbing(failureListener);
    }

    public ClearableEditText getProductSearchText()
    {
        return productSearchTextField;
    }
}
