/*
 * Shows a grid of scanner target images and hands the tapped target back to the activity that
 * started this screen. The targets come from three parallel resource arrays: drawable ids, names
 * and labels, where index k in each describes the same target. A tap logs an analytics event, puts
 * the target's drawable id and name into the result intent, and finishes. The arrays are static so
 * that getScannerIDbyName can reload them and map a stored name back to its drawable id without an
 * instance of this screen. The grid uses three columns when the display is wider than tall and two
 * otherwise.
 */
package com.MeltaRa.setting;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.MeltaRa.R;
import com.MeltaRa.app.AppManager;
import com.MeltaRa.manager.SLFlurryManager;
import com.MeltaRa.navDrawer.base.NavigationDrawerBaseActivity;
import com.MeltaRa.utils.ImageUtils;

public class ScannerSelect extends NavigationDrawerBaseActivity {
	
    /**
     * Extras keys for the result intent; the caller reads both back in its onActivityResult.
     */
    public static final String KEY_SCANNER_TARGET_ID = "scanner_target_id";
    public static final String KEY_SCANNER_TARGET_NAME = "scanner_target_name";
    
	private GridView gridview;
	/**
	 * Shared by every instance and by getScannerIDbyName, and each reload replaces them; label and
	 * name lookups by position assume these arrays are at least as long as mThumbIds.
	 */
	private static Integer[] mThumbIds;
	private static String[] mThumbNames;
	private static String[] mThumbLabels;
    /**
     * Cache of built grid cells indexed by position, so each cell is created once and returned
     * again on later getView calls.
     */
    private LinearLayout [] mThumbViews;
	private int width, height, numColumns;
    private SLFlurryManager mFlurryManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.scanner_select);

        mFlurryManager = ((AppManager) getApplication()).getInstance().getmFlurryManager();
        
        // Boxes the int ids into the Integer array one by one.
        int [] intArray = readDrawableIds(getResources());
		mThumbIds = new Integer[intArray.length];
        int i = 0;
        for (int n: intArray) {
        	mThumbIds[i++] = n;
        }

		mThumbNames = getResources().getStringArray(R.array.mThumbNames);
        mThumbLabels = getResources().getStringArray(R.array.mThumbLabels);
        
        // Sized from the id count before the adapter is attached, because getView indexes it by
        // position.
        mThumbViews = new LinearLayout[mThumbIds.length];
        
        gridview = (GridView) findViewById(R.id.scanner_select);
        gridview.setAdapter(new ImageAdapter(this));

        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The clicked position indexes all three parallel arrays directly.
                mFlurryManager.logEvent("scanner_target_selected", "selected_target", mThumbLabels[position]);

                Intent data = new Intent();
                data.putExtra(KEY_SCANNER_TARGET_ID, mThumbIds[position]);
                data.putExtra(KEY_SCANNER_TARGET_NAME, mThumbNames[position]);
                setResult(RESULT_OK,data);
                finish();
            }
        });

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        width = display.getWidth();
        height = display.getHeight();
        // A 1280x720 display gives 3 columns, and 720x1280 gives 2; getView uses width/numColumns
        // as each image's side, so 1280/3 gives 426 px.
        numColumns = width>height?3:2;
        gridview.setNumColumns(numColumns);
    }
   
	/**
	 * The drawable ids of R.array.mThumbIds. Its entries are drawable references, which
	 * getIntArray would read as 0.
	 */
	private static int[] readDrawableIds(Resources res) {
		// Each obtained TypedArray is recycled before returning, so it is not used after that.
		TypedArray ta = res.obtainTypedArray(R.array.mThumbIds);
		int[] ids = new int[ta.length()];
		for (int k = 0; k < ids.length; k++) {
			// An entry with no resource reference yields the default 0.
			ids[k] = ta.getResourceId(k, 0);
		}
		ta.recycle();
		return ids;
	}

	/**
	 * Reloads only the id array; names and labels are left as they were.
	 */
	public void readArrayValues() {
		int [] intArray = readDrawableIds(getResources());
		mThumbIds = new Integer[intArray.length];
        int i = 0;
        for (int n: intArray) {
         	mThumbIds[i++] = n;
        }
	}
	
   @Override
   protected void onResume() {
       super.onResume();
       mFlurryManager.logPageView("scanner_select");
   }  

   @Override
   protected void onDestroy() {
       super.onDestroy();  
   }  

   
    /**
     * Loads all three arrays from the activity's base context, then returns the drawable id at the
     * index of the first name equal to targetName. A null name or no match returns target_laser.
     * This call also overwrites the static arrays used by any open ScannerSelect.
     */
    public static int getScannerIDbyName(String targetName, NavigationDrawerBaseActivity mActivity) {
    	Context mContext = mActivity.getBaseContext();
		int [] intArray = readDrawableIds(mContext.getResources());
		mThumbIds = new Integer[intArray.length];
        int i = 0;
        for (int n: intArray) {
        	mThumbIds[i++] = n;
        }

		mThumbNames = mContext.getResources().getStringArray(R.array.mThumbNames);
        mThumbLabels = mContext.getResources().getStringArray(R.array.mThumbLabels);

    	if (targetName != null) {
    		// The loop bound comes from the names array, so it assumes the id array has at least
    		// as many entries.
    		for (int n=mThumbNames.length, k=0; k<n; k++)
				if ( targetName.equals(mThumbNames[k]) )
					return mThumbIds[k];
    	}
    	return R.drawable.target_laser;
    }   
   

   /** adapter contains all the objects within the grid **/
	class ImageAdapter extends BaseAdapter {
		private Context mContext;	
		public ImageAdapter(Context c) {
			mContext = c;
		}

		/**
		 * Reloads the ids from resources on every call, so the count always equals the current
		 * resource array length.
		 */
		public int getCount() {
			readArrayValues();
			return mThumbIds.length;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Builds a vertical cell with a square cropped image and a centred label the first time a
		 * position is requested; convertView is not used. The TypedArray is recycled on both
		 * return paths.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			mThumbLabels = getResources().getStringArray(R.array.mThumbLabels);
			TypedArray ta = getResources().obtainTypedArray(R.array.mThumbIds);
			
			if (position >= 0 && position < getCount()) {
        	if (mThumbViews[position] == null) {
        		mThumbViews[position] = new LinearLayout(mContext);
        		mThumbViews[position].setOrientation(LinearLayout.VERTICAL);
        		ImageView imageView = new ImageView(mContext);
				imageView.setLayoutParams(new GridView.LayoutParams(width/numColumns, width/numColumns));
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setPadding(8, 8, 8, 8);
				// Here the fallback for an entry without a resource is -1 rather than 0.
				ImageUtils.setImageViewSrcScaled(imageView, ta.getResourceId(position, -1));
				mThumbViews[position].addView(imageView);
				TextView textView = new TextView(mContext);
				textView.setText(mThumbLabels[position]);
				textView.setGravity(Gravity.CENTER_HORIZONTAL);
				mThumbViews[position].addView(textView);
        	}
        	ta.recycle();
        	return mThumbViews[position];
			}

			ta.recycle();
			// Positions outside 0 to getCount()-1 get no view.
			return null;
		}
	}

}
