/*
 * Shows each DirectorySync as a row with a direction-specific folder icon, its name, a progress
 * line and a star for high-priority entries. setData replaces the contents with the given list
 * sorted by name, and getView fills recycled rows from R.layout.list.
 */
package ba.makrosoft.mega.ui.sync;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ba.makrosoft.mega.R;
import ba.makrosoft.mega.common.Utils;
import ba.makrosoft.mega.model.sync.DirectorySync;
import ba.makrosoft.mega.model.sync.SyncType;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SyncedResourceListAdapter extends ArrayAdapter<DirectorySync> {

    /**
     * Kept from the constructor because getView inflates its own row layout instead of the one
     * passed to super.
     */
    private final LayoutInflater mInflater;

	public SyncedResourceListAdapter(Context context ) {

		// The built-in two-line layout is never used for rows, since getView is overridden and
		// inflates R.layout.list.
		super( context, android.R.layout.simple_list_item_2);
		
		mInflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		
	}
	
	/**
	 * Clearing first makes each call a full replacement rather than an append, and a null list
	 * leaves the adapter empty. The sort works in place, so the caller's list is reordered too.
	 * String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
	 */
	public void setData(List<DirectorySync> syncedList) {
		
        clear();
        
        if (syncedList != null) {
            // Entries are listed alphabetically by name
            Collections.sort( syncedList, new Comparator<DirectorySync>() {
                public int compare(DirectorySync object1, DirectorySync object2) {
                    return object1.getName().compareTo( object2.getName() );
                }
            });
            
            for (DirectorySync entry : syncedList) {
                add(entry); 
            }
        }
        
	}
	
	
	   @Override
	    public View getView (int position, View convertView, ViewGroup parent) {

	        View view;
	        
	        if (convertView == null) {
	            view = mInflater.inflate(R.layout.list, parent, false);
	        } else {
	            view = convertView;
	        }
	        
	        DirectorySync directorySync = getItem( position );
	        
	        // Any sync type other than TO_CLOUD keeps this device wording and folder icon.
	        String message = " synced to device";
	        Drawable drawable = view.getResources().getDrawable( R.drawable.m_ctm_folder );
	        
	        if ( directorySync.getSyncType().equals(SyncType.TO_CLOUD) ) {
	            
	            message = " synced to the cloud";
	            drawable = view.getResources().getDrawable(R.drawable.m_mtc_folder);
	            
	        }
	        
	        ((ImageView)view.findViewById(R.id.item_imgItemImage)).setImageDrawable( drawable );
	        ((TextView)view.findViewById(R.id.item_lblName)).setText( directorySync.getName() );
	        ((TextView)view.findViewById(R.id.item_lblDetails)).setText( Utils.getPercentageString( directorySync.getTotalSize(), directorySync.getSyncedSize() ) + message );
	        
	        
	        
	        // Boolean.TRUE.equals treats a null priority as not high. The else branch clears the
	        // image so that a recycled row doesn't keep a star from the item it showed before.
	        if (Boolean.TRUE.equals( directorySync.getHighPriority())) {
	            
	            drawable = view.getResources().getDrawable(android.R.drawable.btn_star);
	            
	            ((ImageView)view.findViewById(R.id.item_imgRightImage)).setImageDrawable( drawable );
	            
	        } else {
	            
	            ((ImageView)view.findViewById(R.id.item_imgRightImage)).setImageDrawable( null );
	            
	        }
	        
	        return view;
	        
	    }


}
