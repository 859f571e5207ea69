/*
 * Lists the signed-in user's folder sync entries, lets the user add, prioritise and remove them,
 * and starts the sync services. onActivityCreated wires the adapter and row listeners, then loads
 * entries from DirectorySyncDAO filtered by the stored email. Adding a folder takes two activity
 * steps, a local folder picker and then a cloud target picker, and onActivityResult turns their
 * results into a saved TO_CLOUD DirectorySync. Tapping or long-pressing a row stores it in
 * selectedResource and opens a contextual action mode offering a priority toggle and removal;
 * ending the mode clears the selection and the highlight. The options menu starts a sync,
 * refreshes the list, opens settings or signs out.
 */
package ba.makrosoft.mega.ui.sync;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Toast;

import ba.makrosoft.mega.FileManagerPopupActivity;
import ba.makrosoft.mega.LocalFileBrowserActivity;
import ba.makrosoft.mega.LoginActivity;
import ba.makrosoft.mega.MegaDialogFactory;
import ba.makrosoft.mega.R;
import ba.makrosoft.mega.common.AppStatus;
import ba.makrosoft.mega.common.Utils;
import ba.makrosoft.mega.model.sync.DirectorySync;
import ba.makrosoft.mega.model.sync.SyncType;
import ba.makrosoft.mega.services.FromCloudSyncService;
import ba.makrosoft.mega.services.ToCloudSyncService;
import ba.makrosoft.mega.services.WakefulIntentService;
import ba.makrosoft.mega.sql.DirectorySyncDAO;
import ba.makrosoft.mega.ui.FragmentTabsPager;
import ba.makrosoft.mega.ui.settings.SettingsActivity;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.io.File;
import java.util.Formatter;
import java.util.List;

public class SyncedResourceListFragment extends SherlockListFragment  {

    /**
     * Created in onActivityCreated; loadListData depends on it being set.
     */
    SyncedResourceListAdapter mAdapter;

    /**
     * Last list loaded for the user; the adapter sorts this same list by name.
     */
    List<DirectorySync>       syncedList;

    /**
     * Row view highlighted for the current action mode; onDestroyActionMode resets its background.
     */
    private View              previousView;

    /**
     * Request codes for the two steps of adding a folder; they are unboxed when compared with the
     * int requestCode.
     */
    private static final Integer FILE_SELECTION_CODE = 1;
    private static final Integer TARGET_SELECTION_CODE = 2;

    /**
     * Current contextual action mode, or null when none is open. Each handler finishes it before
     * starting another, so at most one is open.
     */
    private ActionMode        mMode;

    /**
     * Its "email" value identifies the owner both when loading entries and when saving a new one.
     */
    private SharedPreferences preferences;
    
    private DirectorySyncDAO syncDirDAO;

    /**
     * Entry the action mode acts on; set by the row click listeners and cleared when the mode is
     * destroyed.
     */
    private DirectorySync selectedResource;

    @Override
    public void onStart() {
        
        super.onStart();
        EasyTracker.getInstance( getActivity() ).activityStart( getActivity() );
        
    }
    
    @Override
    public void onStop() {
        
        super.onStop();
        EasyTracker.getInstance(getActivity()).activityStop( getActivity() );
        
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult( requestCode, resultCode, data );
        
        if (!checkOnline()) {
            
            return;
            
        } else {
         
            try {

                if ( requestCode == FILE_SELECTION_CODE && resultCode == Activity.RESULT_OK ) {
                    
                    Intent intent = new Intent( getActivity(), FileManagerPopupActivity.class );
                    intent.putExtras( data.getExtras() );
                    startActivityForResult( intent, TARGET_SELECTION_CODE );
                    
                }
                
                if ( requestCode == TARGET_SELECTION_CODE &&  resultCode == Activity.RESULT_OK) {
                    
                    String forUpValue = data.getStringExtra( "f_foru" );
                    
                    String handle = data.getStringExtra( "dest_h" );
                    
                    DirectorySync directorySync = new DirectorySync();
                    directorySync.setHandle( handle );
                    directorySync.setPath( forUpValue );
                    directorySync.setSyncType( SyncType.TO_CLOUD);
                    directorySync.setUser( preferences.getString( "email", "nouser" ) );
                    // The display name is the last path segment, so "/sdcard/Photos" becomes
                    // "Photos".
                    directorySync.setName( new File( forUpValue ).getName() );
                    
                    syncDirDAO.save( directorySync );
                    
                    Utils.setupFolderSyncChecks(getActivity());
                    
                    // Reloading puts the new entry in its name-sorted position.
                    loadListData();
                    
                }
                
            } catch (Exception e) {
                
                AlertDialog ad = new AlertDialog.Builder(getActivity()).create();  
                ad.setIcon( R.drawable.failure );
                ad.setTitle( getString( R.string.misc_error ) );
                ad.setMessage( getString( R.string.misc_unexpected_response ) );
                ad.setButton( AlertDialog.BUTTON_NEUTRAL, getString( R.string.misc_ok ), new DialogInterface.OnClickListener() {  
                    public void onClick(DialogInterface dialog, int which) {  
                    }  
                });
                ad.show();
                
            }
        }
    
    }

    /**
     * Fetches every entry for the stored email ("" if none is stored) and hands the list to the
     * adapter, which sorts it and re-adds every item. It then shows the list, undoing the hidden
     * state set in onActivityCreated or by refresh.
     */
    private void loadListData() { 
        
        syncedList = syncDirDAO.all( preferences.getString( "email", "" ) );
        
        mAdapter.setData( syncedList );
        
        mAdapter.notifyDataSetChanged();
        
        setListShownNoAnimation( true );
        
    }

    /**
     * Shows the offline dialog and returns false so that callers abort; returns true when
     * AppStatus reports the device online.
     */
    private boolean checkOnline() {
        
        if (!AppStatus.getInstance( getActivity() ).isOnline( getActivity() )) {  
            
            AlertDialog ad = new AlertDialog.Builder(getActivity()).create();  
            ad.setIcon( R.drawable.failure );
            ad.setTitle( getString( R.string.misc_offline ) );
            ad.setMessage( getString( R.string.misc_offline_msg ) );
            ad.setButton( AlertDialog.BUTTON_NEUTRAL, getString( R.string.misc_ok ), new DialogInterface.OnClickListener() {  
                public void onClick(DialogInterface dialog, int which) {  
                }  
            });
            ad.show();
            
            return false;
            
        } else {
            
            return true;
            
        }
        
    }

    /**
     * Lets code holding this fragment end the action mode, which runs the onDestroyActionMode
     * cleanup.
     */
    public void removeContentAction() {
        
        if (mMode != null) {
            mMode.finish();
        }
        
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
     
        super.onActivityCreated( savedInstanceState );

        // Preferences and the DAO must exist before loadListData runs at the end of this method.
        preferences = PreferenceManager.getDefaultSharedPreferences( getActivity() );
        syncDirDAO = new DirectorySyncDAO( getActivity() );
        
        setEmptyText( getString(R.string.sync_list_empty) ); 
        setHasOptionsMenu( true );
        
        mAdapter = new SyncedResourceListAdapter( getActivity() );
        
        setListAdapter( mAdapter );
        setListShown( false );
        
        // Any change in scroll state ends the action mode, so the highlight and selectedResource
        // don't outlive the row they were set on while rows are recycled.
        getListView().setOnScrollListener( new AbsListView.OnScrollListener() {
            
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                
                if (mMode != null) {
                    mMode.finish();
                }
                
            }

            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
                
            }
            
        });
        
        
        getListView().setOnItemLongClickListener( new AdapterView.OnItemLongClickListener() {

            // The old mode is finished first because its onDestroyActionMode clears
            // selectedResource and the old highlight; doing this after assigning the new selection
            // would wipe it. Returning true consumes the long press, so the click listener doesn't
            // also fire.
            public boolean onItemLongClick(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                
                if (mMode != null) {
                    mMode.finish();
                }

                DirectorySync item = mAdapter.getItem( position );

                if (item != null) {
                    previousView = selectedItemView;
                    selectedItemView.setBackgroundColor( Color.parseColor( "#6633b5e5"));
                    mMode = getSherlockActivity().startActionMode( new ModeCallback() );
                    selectedResource = item;
                }
                
                return true;
                
            }
            
        });
        
        getListView().setOnItemClickListener( new AdapterView.OnItemClickListener() {
            
            // Same order as the long press: finish the old mode, then set the selection, highlight
            // and new mode. Unlike the long press, there is no null check on the item.
            public void onItemClick(AdapterView<?> parentView, View itemView, int position, long id) {

                DirectorySync tree = mAdapter.getItem( position );
                
                if (mMode != null) {
                    mMode.finish();
                }
                selectedResource = tree;
                itemView.setBackgroundColor(Color.parseColor("#6633b5e5"));
                previousView = itemView;
                mMode = getSherlockActivity().startActionMode( new ModeCallback() );
                
            }
            
        });
        // Registers this fragment through FragmentTabsPager's static setter.
        FragmentTabsPager.setSyncFragment( this );
        
        loadListData();
    
        setListShownNoAnimation( true );
        
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        
        inflater.inflate( R.menu.sync_manager_menu, menu );

        final MenuItem addNewFolder = menu.findItem( R.id.addSync );
        final MenuItem settings = menu.findItem( R.id.settings );
        final MenuItem signOut = menu.findItem( R.id.signout );
        final MenuItem refresh = menu.findItem( R.id.refresh );
        final MenuItem syncNow = menu.findItem( R.id.syncNow );
        
        syncNow.setOnMenuItemClickListener( new MenuItem.OnMenuItemClickListener() {
            
            public boolean onMenuItemClick(MenuItem item) {
                
                // Queues both sync services as wakeful work, upload first and then download; the
                // toast appears once they are queued.
                WakefulIntentService.sendWakefulWork(getActivity(), ToCloudSyncService.class); //upload sync to cloud
                WakefulIntentService.sendWakefulWork(getActivity(), FromCloudSyncService.class); //sync from cloud to device
                
                Toast.makeText( getActivity(), "Sync process successfully started.", Toast.LENGTH_LONG ).show();
                
                EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
                easyTracker.send(MapBuilder.createEvent("sync", "sync_now", null, null).build());
                
                return true;
                
            }

        });
        
        refresh.setOnMenuItemClickListener( new MenuItem.OnMenuItemClickListener() {
            
            public boolean onMenuItemClick(MenuItem item) {

                // Hides the list; loadListData shows it again once the reload is done.
                setListShownNoAnimation( false );
                loadListData();
                
                EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
                easyTracker.send(MapBuilder.createEvent("sync", "refresh", null, null).build());
                
                return true;
                
            }

        });
        
        addNewFolder.setOnMenuItemClickListener( new MenuItem.OnMenuItemClickListener() {

            public boolean onMenuItemClick(MenuItem item) {

                Intent intent = new Intent( getActivity(), LocalFileBrowserActivity.class );
                // The "sb_flag" extra is passed to the local browser, and the result comes back to
                // onActivityResult under FILE_SELECTION_CODE.
                intent.putExtra( "sb_flag", true );
                startActivityForResult( intent, FILE_SELECTION_CODE );
                
                EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
                easyTracker.send(MapBuilder.createEvent("sync", "add_sync", null, null).build());
                
                // Returning false lets the item's normal selection handling run as well.
                return false;
                
            }
            
        });
        
        settings.setOnMenuItemClickListener( new MenuItem.OnMenuItemClickListener() {

            public boolean onMenuItemClick(MenuItem item) {

                Intent in = new Intent( getActivity(), SettingsActivity.class );
                startActivity( in );
                
                EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
                easyTracker.send(MapBuilder.createEvent("sync", "settings", null, null).build());
                
                return false;
                
            }
            
        });
        
        signOut.setOnMenuItemClickListener( new MenuItem.OnMenuItemClickListener() {

            public boolean onMenuItemClick(MenuItem item) {
                
                Intent intent = new Intent( getActivity(), LoginActivity.class );
                intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
                
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences( getActivity() );
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString( "userKey", "" );
                editor.putString( "sid", "");
                editor.putString( "email", "");
                editor.commit();
                
                startActivity( intent );
                getActivity().finish();
                
                EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
                easyTracker.send(MapBuilder.createEvent("sync", "sign_out", null, null).build());
                
                return false;
                
            }

        });
        
    }

    /**
     * Does nothing if the fragment is detached (no activity) or the message is null.
     */
    public void showUnexpectedError(String message) {
        
        Context context = getActivity();
        if (context != null && message != null) {
            AlertDialog dialog = MegaDialogFactory.createErrorReportDialog( getActivity(), message ); 
            
            dialog.show();  
        }
        
    }
    
    /**
     * Builds the contextual menu with a priority toggle and a remove action, each with its own
     * listener. When the mode is destroyed it undoes the row selection state.
     */
    private final class ModeCallback implements ActionMode.Callback {

        public boolean onCreateActionMode(ActionMode mode, Menu menu) {

            MenuItem syncPrio = menu.add( getString( R.string.sync_priority ) );
            syncPrio.setIcon( android.R.drawable.btn_star );
            syncPrio.setOnMenuItemClickListener( new MenuItem.OnMenuItemClickListener() {
                
                // A null or false priority becomes true, and true becomes false. The change is
                // stored, the upload service is queued and the list is reloaded to show the star.
                // Returning false lets the click reach onActionItemClicked, which ends the mode.
                public boolean onMenuItemClick(MenuItem item) {

                    DirectorySync directorySync = selectedResource;
                    
                    if (directorySync != null) {
                        
                        if (Boolean.TRUE.equals(directorySync.getHighPriority())) {
                            directorySync.setHighPriority( false );
                        } else {
                            directorySync.setHighPriority( true );
                        }
                        
                        syncDirDAO.update( directorySync );
                        
                        WakefulIntentService.sendWakefulWork(getActivity(), ToCloudSyncService.class);
                        
                        loadListData();
                        
                        EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
                        easyTracker.send(MapBuilder.createEvent("sync", "set_priority", null, null).build());
                        
                        Toast.makeText( getActivity(), "Sync priority successfully updated.", Toast.LENGTH_LONG ).show();

                        
                    } else {
                        
                        Toast.makeText( getActivity(), "Something went wrong, please retry :(", Toast.LENGTH_LONG ).show();
                        
                    }
                    
                    return false;
                    
                }

            });
            
            MenuItem removeFromSync = menu.add( getString( R.string.sync_remove_from_sync ) );
            removeFromSync.setIcon( R.drawable.remove );
            removeFromSync.setOnMenuItemClickListener( new MenuItem.OnMenuItemClickListener() {
                
                public boolean onMenuItemClick(MenuItem item) {

                    // The entry is captured in a final local because the mode ends, and clears
                    // selectedResource, before the user answers the dialog. The delete happens
                    // only on OK.
                    if (checkOnline()) {
                        
                        final DirectorySync directorySync = selectedResource;
                        
                        AlertDialog ad = new AlertDialog.Builder(getActivity()).create();
                        ad.setIcon( R.drawable.m_setup_small );
                        ad.setTitle( getString( R.string.sync_remove_from_sync ) );
                        // The entry name is put into the sync_remove_details format string.
                        ad.setMessage( new Formatter().format( getString( R.string.sync_remove_details ), directorySync.getName() ).out().toString() );
                        ad.setButton( AlertDialog.BUTTON_POSITIVE, getString( R.string.misc_ok ), new DialogInterface.OnClickListener() {  
                            public void onClick(DialogInterface dialog, int which) {
                                
                                syncDirDAO.delete( directorySync );
                                
                                loadListData();
                                
                                EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
                                easyTracker.send(MapBuilder.createEvent("sync", "remove_sync", null, null).build());
                                
                            }  
                            
                       });
                        
                        ad.setButton( AlertDialog.BUTTON_NEGATIVE, getString( R.string.misc_cancel ), new DialogInterface.OnClickListener() {  
                            public void onClick(DialogInterface dialog, int which) {  
                            }  
                       });
                       ad.show();

                        
                    }
                    
                    return false;
                    
                }

            });
            
            return true;
            
        }

        /**
         * The menu built in onCreateActionMode never changes, so false reports no update.
         */
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            
            return false;
            
        }

        /**
         * Unchecks every row, drops mMode only if it is the mode ending so that a newer mode stays
         * referenced, resets the highlighted row and clears the selection.
         */
        public void onDestroyActionMode(ActionMode mode) {

            for (int i = 0; i < getListView().getAdapter().getCount(); i++) {
                
                getListView().setItemChecked( i, false );
                
            }
            
            if (mode == mMode) {
                
                mMode = null;
                
            }
            
            if( previousView != null ) {
                
                previousView.setBackgroundColor( Color.TRANSPARENT );
                
            }
            
            selectedResource = null;
            
        }
        

        /**
         * Any action item ends the mode; the item's own listener has already done the work.
         */
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            
            mode.finish();
            
            return true;
            
        }

    }

}
