/*
 * Lists a caller-supplied set of ActionData items and runs the chosen one through the inherited
 * executeAction. The data sits in static fields filled by setActionData before the activity
 * starts. MenuAdapter reads the same list for its count and rows, so row positions map straight
 * onto clicks. The static data is cleared in onDestroy only when Back was pressed.
 */
package com.MeltaRa;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.MeltaRa.BarcodeScanner.CodeActions.ActionData;
import com.MeltaRa.lists.CustomListActivityBase;
import com.MeltaRa.lists.ScanListAdapter;
import com.MeltaRa.lists.ScanListItem;
import com.MeltaRa.manager.SLFlurryManager;
import com.MeltaRa.view.SLTextView;

import java.util.ArrayList;

public class Menu extends CustomListActivityBase  {

    public static final String MENUCODE_EXTRA_FILE = "menucode_file";

    private static String mTitle;
    private static ArrayList<ActionData> mActionData;
    private SLFlurryManager mFlurryManager;
    private boolean         mIsBackButtonHit;

    /**
     * Copies actionData from startPos to the end into the reused static list. Example: five items
     * with startPos 2 copy items 2, 3 and 4, shown as rows 0 to 2; a startPos at or past the size
     * leaves the list empty.
     */
    public static void setActionData(String title, ArrayList<ActionData> actionData, int startPos) {
        mTitle = title;

        if(mActionData == null)
            mActionData = new ArrayList<ActionData>();
        else
            mActionData.clear();

        int cnt = actionData.size();
        for (int i = startPos; i < cnt; i++) {
            mActionData.add(actionData.get(i));
        }
    }


    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        mIsBackButtonHit = false;
        setContentView(R.layout.menu);
        mFlurryManager = new SLFlurryManager(this);
        
        setListAdapter(new MenuAdapter ( this ));

        if ( mTitle != null ) {
			SLTextView tv = (SLTextView) findViewById(R.id.titletext);
			tv.setText(mTitle);
			tv.setCustomTypeFace(SLTextView.DEFAULT_FONT_BOLD);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        mFlurryManager.logPageView("menu_code");
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                mIsBackButtonHit = true;
                break;
        }
        
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Only a Back press clears the static title and items; a destroy without it, such as a
        // configuration change, keeps the data for the recreated activity.
        if(mIsBackButtonHit) {
            if (mActionData != null)
                mActionData.clear();
            mTitle = null;
        }
        
        super.onDestroy();
    }   
    
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
          if (mActionData != null)
          {
              // position indexes mActionData directly, which holds because getCount returns that
              // list's size.
              executeAction(mActionData.get(position));
              mFlurryManager.logEvent("menu_code_item_executed", "item_position", Integer.toString(position));
          }
      }
    
    private class MenuAdapter extends ScanListAdapter 
    {
        public MenuAdapter(Context context) {
            super(context);
        }
       
        @Override
        public int getCount() {        
            return (mActionData != null) ? mActionData.size() : 0;
        }

        @Override
        public void setListViewItem ( int position, ScanListItem listItem ) {
        	if (mActionData != null)
        	{
        		ActionData ad = mActionData.get(position);
        		listItem.setIconResource(getCodeIcon(ad.getActionType()));
        		listItem.setTitleText(ad.getTitle());
        	}
        	// Every row gets no info text and a disabled share button, whether or not data exists.
        	listItem.setInfoText(null);
        	listItem.setShareBtnDisbled();
        }
        private String getCodeIcon( int codeType ) {
    		// Types without a case here, such as 0 or 6, keep the fallback icon_qm resource name.
    		String iconResource = "icon_qm";
    		switch ( codeType ) {
    			case 1:
    				iconResource = "icon_tel";
    				break;
    			case 2:
    				iconResource = "icon_contact";
    				break;
    			case 3:
    				iconResource = "icon_sms";
    				break;
    			case 4:
    				iconResource = "icon_email";
    				break;
    			case 5:
    				iconResource = "icon_mms";
    				break;
    			case 7:
    				iconResource = "icon_web";
    				break;
    			case 8:
    				iconResource = "icon_calendar";
    				break;
    			case 9:
    				iconResource = "icon_note";
    				break;
    		}
    		return iconResource;
        	
        }
    }
}
