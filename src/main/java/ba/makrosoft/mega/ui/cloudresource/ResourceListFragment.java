/*
 * Shows one level of a remote resource tree in a list, either the cloud tree or the trash tree as
 * chosen by the "cloud" argument. A row whose descriptor getT() is 1 can be entered, and a
 * synthetic first row leads back up. Selected rows are acted on through a contextual action mode.
 * Data comes from a ResourceListLoader whose remote file-system object supplies the flat handle
 * map, root handles and traversal stacks. currentNode and traversalStack record the level being
 * shown, so reloadData can rebuild the same level after every load. Remote operations go to
 * ClientCall with this fragment as the target object, while uploads and downloads go to wakeful
 * services, each under a random notification id.
 */
package ba.makrosoft.mega.ui.cloudresource;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.EditText;
import android.widget.Toast;

import ba.makrosoft.mega.FileManagerPopupActivity;
import ba.makrosoft.mega.LocalFileBrowserActivity;
import ba.makrosoft.mega.LoginActivity;
import ba.makrosoft.mega.MegaDialogFactory;
import ba.makrosoft.mega.R;
import ba.makrosoft.mega.RatingDialog;
import ba.makrosoft.mega.common.AppStatus;
import ba.makrosoft.mega.common.ClientCall;
import ba.makrosoft.mega.common.Constants;
import ba.makrosoft.mega.common.ProgressHandler;
import ba.makrosoft.mega.common.ProgressType;
import ba.makrosoft.mega.common.Utils;
import ba.makrosoft.mega.ecryption.CryptographyUtils;
import ba.makrosoft.mega.model.ClientCallParams;
import ba.makrosoft.mega.model.ClientCallType;
import ba.makrosoft.mega.model.DownloadDescription;
import ba.makrosoft.mega.model.DownloadInfo;
import ba.makrosoft.mega.model.ResourceTree;
import ba.makrosoft.mega.model.sync.DirectorySync;
import ba.makrosoft.mega.model.sync.SyncType;
import ba.makrosoft.mega.services.DownloadService;
import ba.makrosoft.mega.services.UploadService;
import ba.makrosoft.mega.services.WakefulIntentService;
import ba.makrosoft.mega.sql.DirectorySyncDAO;
import ba.makrosoft.mega.ui.FragmentTabsPager;
import ba.makrosoft.mega.ui.editor.EditorActivity;
import ba.makrosoft.mega.ui.settings.SettingsActivity;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.MenuItem.OnMenuItemClickListener;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.Stack;

/**
 * Fragment that provides cloud resource list UI control.
 */
public class ResourceListFragment extends SherlockListFragment 
        									implements LoaderManager.LoaderCallbacks<List<ResourceTree>> {

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult. The
     * editor uses Constants.EDITOR_RESULT_CODE (321), so the three codes must stay distinct.
     */
    private static final Integer FILE_SELECTION_CODE = 1;
    private static final Integer TARGET_SELECTION_CODE = 2;
    
    /**
     * Action-mode items created in ModeCallback.onCreateActionMode and kept here so
     * onPrepareActionMode can find them with equals and toggle their visibility; they stay null
     * until an action mode has been created.
     */
    private MenuItem rename;
    private MenuItem share;
    private MenuItem edit;
    private MenuItem synchronize;
    
    /**
     * Built in onActivityCreated with the same checkedIds set instance this fragment mutates, so
     * the adapter and the click handlers share one selection set.
     */
    ResourceListAdapter mAdapter;
    /**
     * Assigned in onCreateLoader and again in onLoadFinished; the menu actions read the mega
     * client and the remote file-system object from it.
     */
    ResourceListLoader loader;
    /**
     * Read from the "cloud" argument in onCreate; true selects the cloud menu, the rating counter
     * and the cloud slot in FragmentTabsPager, false the trash variants.
     */
    private Boolean cloudDrive = true;
    /**
     * Handles of the levels above the one shown, pushed by handleResourceTree and popped by
     * goBack; reloadData replaces it with the stack the remote file system builds for currentNode.
     * An empty stack means the top level is shown.
     */
    private Stack<String> traversalStack = new Stack<String>();
    
    /**
     * Adapter positions of the selected rows, not handles, so they are only meaningful for the
     * list currently in the adapter; removeContentAction and onDestroyActionMode clear it.
     */
    private Set<Integer> checkedIds = new HashSet<Integer>();
    /**
     * Handle of the entry whose children are shown, or null at the top level, where uploads and
     * new folders fall back to the remote file system's root handle. It is saved as "curr_wh" and
     * restored in onCreate.
     */
    private String currentNode;
    public static String thumbPath = null;
    
    /**
     * The running contextual action mode or null; started on the first selection and set back to
     * null in onDestroyActionMode.
     */
    private ActionMode mMode;
    
    /**
     * Pairs with onStop to report the host activity's start and stop to the analytics tracker.
     */
    @Override public void onStart() {
        super.onStart();
        EasyTracker.getInstance(getActivity()).activityStart(getActivity());
    }
    @Override public void onStop() {
        super.onStop();
        EasyTracker.getInstance(getActivity()).activityStop(getActivity());
    }
    
    /**
     * Handles three request codes: a file selection starts one upload per chosen path into the
     * shown folder, a target selection moves the chosen handles to a destination, and an editor OK
     * reloads the tree. Offline, only the offline dialog appears, and any exception inside shows a
     * generic error dialog instead of crashing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (checkOnline()) {
        	try {
        		if (requestCode == FILE_SELECTION_CODE && resultCode == Activity.RESULT_OK) {
                    // The chosen paths arrive in one "f_foru" extra joined by "-:-"; for example
                    // "a-:-b" splits into two paths and so starts two separate uploads.
                    String path = data.getStringExtra("f_foru");
                    
                    // Uploads target the folder being shown; at the top level currentNode is null
                    // and the remote file system's root handle is used.
                    String handle;
                    if( currentNode != null ) handle = currentNode;
                    else handle = loader.getRemoteFS().getResourceTreeHandle();
                    String[] pathParts = path.split("-:-");
                    for( String sourcePath : pathParts ) {
	                    // Each upload gets its own random nonnegative id; the notification is
	                    // shown under it here, and the same id goes to UploadService as "noti_id"
	                    // beside the path "f_path" and parent handle "u_p_h".
	                    Integer notiId = new Random().nextInt(Integer.MAX_VALUE);
	                    ProgressHandler pHandle = new ProgressHandler(ProgressType.UPLOAD, 
	                    		Utils.getFileName(sourcePath), 0l, notiId, getActivity());
	                    pHandle.showNotification(true);
	                    
	                    Intent uploadIntent = new Intent(getActivity(), UploadService.class);
						uploadIntent.putExtra("f_path", sourcePath);
						uploadIntent.putExtra("u_p_h", handle);
						uploadIntent.putExtra("noti_id", notiId);
						WakefulIntentService.sendWakefulWork(getActivity(), uploadIntent);
                    }
        		} else if(requestCode == TARGET_SELECTION_CODE && resultCode == Activity.RESULT_OK ) {
        			// Shows the progress indicator while the move runs; notifyLoader,
        			// removeFromCurrentView and addToCurrentView are the methods here that call
        			// setListShownNoAnimation(true) again.
        			setListShownNoAnimation(false);
        			String rawHandle = data.getStringExtra("source_h");
        			List<ResourceTree> treeList = new ArrayList<ResourceTree>();
        			// "source_h" holds the moved handles joined by commas, as the move action
        			// builds it; each is resolved through the flat handle map, and a handle
        			// missing from the map adds null to the list.
        			String[] handleSet = rawHandle.split(",");
        			for(String handle : handleSet) {
        				treeList.add(loader.getRemoteFS().getFlatResources().get(handle));
        			}
        			String targetHandle = data.getStringExtra("dest_h");
        			
        			ClientCallParams callParams = new ClientCallParams();
    				// A move is sent as DELETE_RESOURCE with the destination handle as target: the
    				// same request shape the delete action uses with the trash handle, namely the
    				// tree list, a target handle and the remote file system.
    				callParams.setClientCallType(ClientCallType.DELETE_RESOURCE);
    				callParams.setMegaClient(loader.getMegaClient());
    				callParams.setTargetObject(this);
    				callParams.setRequest(new Object[]{treeList, targetHandle, loader.getRemoteFS()});
    				ClientCall call = new ClientCall();
    				call.execute(new ClientCallParams[]{callParams});
    				
        			setListShownNoAnimation(false);
        		} else if( requestCode == Constants.EDITOR_RESULT_CODE && resultCode == Activity.RESULT_OK ) {
        			// The editor returned OK, so the whole tree is reloaded through the loader
        			// rather than patched in place.
        			restartLoader();
        		}
        	} catch (Exception e) {
        		// Any failure above, such as a missing extra making split throw, ends here as a
        		// generic error dialog whose single button just closes it.
        		AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        		alertDialog.setIcon(R.drawable.failure);
        		alertDialog.setTitle(getString(R.string.misc_error));
        		alertDialog.setMessage(getString(R.string.misc_unexpected_response));
        		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, 
        				getString(R.string.misc_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
        		alertDialog.show();
        	}
        }
    }
    
    /**
     * Returns whether AppStatus reports the device online; when it does not, this also shows the
     * offline dialog, so callers only need to skip their work on false.
     */
    private boolean checkOnline() {
    	if( !AppStatus.getInstance(getActivity()).isOnline(getActivity()) ) {
    		AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
    		alertDialog.setIcon(R.drawable.failure);
    		alertDialog.setTitle(getString(R.string.misc_offline));
    		alertDialog.setMessage(getString(R.string.misc_offline_msg));
    		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, 
    				getString(R.string.misc_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
    		alertDialog.show();
    		return false;
    	}
    	return true;
    }
    
    /**
     * Entering a row works only when its descriptor getT() is 1: its getP() value is pushed so
     * goBack can return to that level, its children are shown behind a back row, and currentNode
     * becomes its getH() value. Rows with other getT() values are ignored, and the dummy back row
     * calls goBack instead.
     */
    private void handleResourceTree(ResourceTree rt) {
    	if( !rt.getIsDummy() ) {
	    	if(rt.getDescriptor().getT() == 1) {
	    		traversalStack.push(rt.getDescriptor().getP());
				// addBackItem names the back row after the getP() entry, so the row is labelled
				// with the level it returns to.
				List<ResourceTree> dataList = addBackItem(rt.getChildren(), rt.getDescriptor().getP());
				mAdapter.setData(dataList);
				mAdapter.notifyDataSetChanged();
				currentNode = rt.getDescriptor().getH();
	    	}
    	} else { //The dummy item navigates back
    		goBack();
    	}
    }
    
    /**
     * Returns false and changes nothing when the stack is empty, which is the top level. Otherwise
     * it ends any selection, pops the handle of the level to return to and shows that level's
     * children. A handle absent from the flat map, as the root may be, is looked up with the
     * remote file system's get(node) instead.
     */
    public boolean goBack() {
    	boolean isMoved = false;
    	if( !traversalStack.isEmpty() ) {
    		// Selected positions refer to the list about to be replaced, so the selection and the
    		// action mode are ended before the data changes.
    		removeContentAction();
    		String node = traversalStack.pop();
    		String childBack = null;
    		
    		// Example: inside B with stack [root, A], a call pops A; root remains, so A's children
    		// get a back row named via root and currentNode becomes A. A second call pops root,
    		// empties the stack, shows the top list without a back row and sets currentNode to
    		// null.
    		if( !traversalStack.isEmpty() ) {
    			childBack = traversalStack.peek();
    		}
    		
    		List<ResourceTree> dataList = new ArrayList<ResourceTree>();
    		ResourceTree tree = loader.getRemoteFS().getFlatResources().get(node);
    		List<ResourceTree> children = tree == null ? loader.getRemoteFS().get(node) : tree.getChildren();
    		// The children are copied while holding the list's lock, as addBackItem does, so the
    		// adapter receives its own list instead of the tree's shared one.
    		synchronized(children) {
    			dataList.addAll(children);
    		}
    		if( childBack != null ) {
    			dataList = addBackItem(dataList, childBack);
    			currentNode = node;
    		} else currentNode = null;
    		mAdapter.setData(dataList);
        	mAdapter.notifyDataSetChanged();
    		isMoved = true;
    		
    	} 
    	return isMoved;
    }
    
    public boolean isCloud() {
    	return cloudDrive;
    }
    
    /**
     * Builds a new list holding a dummy back row followed by a copy of clean taken under its lock.
     * The row is named after parentNode's entry; a parentNode missing from the flat map gets the
     * cloud drive or trash label, depending on which tree the loader serves.
     */
    private List<ResourceTree> addBackItem(List<ResourceTree> clean, String parentNode) {
    	List<ResourceTree> ret = new ArrayList<ResourceTree>();
    	ResourceTree dummy = new ResourceTree();
    	if( loader.getRemoteFS().getFlatResources().get(parentNode) == null ) {
    		if(loader.getIsCloud()) dummy.setResourceName(getString(R.string.cd_cloud_drive));
    		else dummy.setResourceName(getString(R.string.cd_trash));
    	} else dummy.setResourceName(loader.getRemoteFS().getFlatResources().get(parentNode).getResourceName());
    	dummy.setIsDummy(true);
    	
    	ret.add(dummy);
    	synchronized(clean) {
    		ret.addAll(clean);
    	}
    	return ret;
    }
    
    /**
     * Rebuilds the view after a load without losing the user's place. With a current node, the
     * traversal stack is recomputed from the fresh tree and that node's children are shown behind
     * a back row; if the node is gone from the map, the adapter keeps its old rows. At the top
     * level the loader's tree list is shown. With no remote file system yet, a load is forced
     * instead.
     */
    private void reloadData() {
    	if( loader != null ) {
    		if( loader.getRemoteFS() != null ) {
	    		if( currentNode != null ) {
	    			traversalStack = loader.getRemoteFS().getTraversalStack(currentNode);
	    			ResourceTree rsrc = loader.getRemoteFS().getFlatResources().get(currentNode);
	    			if( rsrc != null ) {
	    				List<ResourceTree> dataList = addBackItem(rsrc.getChildren(), rsrc.getDescriptor().getP());
	    				mAdapter.setData(dataList);
	    	    		mAdapter.notifyDataSetChanged();
	    			}
		    	} else {
		    		mAdapter.setData(loader.getResourceTree());
		    		mAdapter.notifyDataSetChanged();
		    	}
	    	} else {
	    		loader.forceLoad();
	    		mAdapter.notifyDataSetChanged();
	    	}
	    }    		
    }
    
    /**
     * Clears the selection and ends the action mode; finishing the mode also runs
     * onDestroyActionMode, which clears the set again and resets mMode.
     */
    public void removeContentAction() {
    	checkedIds.clear();
    	if( mMode != null ) mMode.finish();
    }
    
    /**
     * Only currentNode is saved under "curr_wh"; the selection is not saved and is cleared here.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("curr_wh", currentNode);
        removeContentAction();
    }
    
    /**
     * The fragment's arguments must carry the "cloud" boolean. The restored currentNode takes
     * effect only when the first load finishes and reloadData runs.
     */
    @Override 
    public void onCreate(Bundle savedInstanceState) {     
    	super.onCreate(savedInstanceState);
    	if( savedInstanceState != null ) {
    		currentNode = savedInstanceState.getString("curr_wh");
    	}
    	cloudDrive = getArguments().getBoolean("cloud");
    }
    
    /**
     * Creates the adapter, wires row clicks, registers this instance with FragmentTabsPager by
     * tree kind and starts loader 0 with the fragment's arguments; the list stays behind the
     * progress indicator until onLoadFinished.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setEmptyText(getString(R.string.cd_empty));
        setHasOptionsMenu(true);
        
        //Create empty adapter we will use to display the loaded data.
        mAdapter = new ResourceListAdapter(getActivity(), checkedIds);
        setListAdapter(mAdapter);
        
        // Start out with a progress indicator.
        setListShown(false);
        
        // A long click toggles selection. A selected row is deselected, and the mode is refreshed
        // or, when nothing is left, finished. An unselected row is selected only if it has a
        // descriptor with getT() 1 or 0, and the action mode starts if none is running. Returning
        // true consumes the event, so no plain click follows.
        getListView().setOnItemLongClickListener(new OnItemLongClickListener() {
	  		public boolean onItemLongClick(AdapterView<?> parentView, View selectedItemView, 
	  				final int position,long id) {
	  			// Set.remove returns true only when the position was already selected, so this
	  			// branch is the toggle-off case.
	  			if( checkedIds.remove(position) ) {
                	selectedItemView.setBackgroundColor(Color.TRANSPARENT);
                	if( !checkedIds.isEmpty() || mMode == null ) mMode.invalidate();
                	else {
                		mMode.finish();
                		mMode = null;
                	}
                } else {
                	ResourceTree resource = mAdapter.getItem(position);
                	if( resource != null && resource.getDescriptor() != null && 
                			(resource.getDescriptor().getT() == 1 || resource.getDescriptor().getT() == 0)) {
	                	if( mMode == null ) mMode = getSherlockActivity().startActionMode(
	            								new ModeCallback());
	                	// Selected rows get a fixed highlight color; deselected rows are reset to
	                	// transparent.
	                	selectedItemView.setBackgroundColor(Color.parseColor("#6633b5e5"));
	                	checkedIds.add(position);
	                	mMode.invalidate();
                	} 
                }
	  		    return true;
            }
        });
        
        //Cloud Drive has been selected
        getListView().setOnItemClickListener(new OnItemClickListener() {
			// A plain click on a selected row deselects it. Otherwise, with no selection, a getT()
			// 0 row that has an existing local file at getDevicePath() opens in a viewer. A getT()
			// 1 row is entered when nothing is selected and joins the selection when something is.
			// Any other getT() 0 row is selected, and a row with no descriptor goes to
			// handleResourceTree.
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				if( checkedIds.remove(position) ) {
                	v.setBackgroundColor(Color.TRANSPARENT);
                	if( !checkedIds.isEmpty() || mMode == null ) mMode.invalidate();
                	else {
                		mMode.finish();
                		mMode = null;
                	}
                } else {
					ResourceTree tree = mAdapter.getItem(position);
					if( tree.getDescriptor() != null ) {
						if( checkedIds.isEmpty() && tree.getDescriptor().getT() == 0 
								&& tree.getDevicePath() != null ) {
							File file = new File(tree.getDevicePath());
							if(file.exists()) {
						        Intent intent = new Intent();
						        intent.setAction(android.content.Intent.ACTION_VIEW);
						        MimeTypeMap mime = null;
						        try {
						        	mime = MimeTypeMap.getSingleton();
						        } catch(Exception e) {
						        	Log.e("MIME_TYPE", "Unable to get MIME type for file: " + file.getName());
						        }
						        if(mime != null) {
							        // getMimeTypeFromExtension returns null for an unknown
							        // extension, leaving the intent with the file URI and a null
							        // type.
							        String type = mime.getMimeTypeFromExtension(Utils.getExtension(file.getName()));
							        intent.setDataAndType(Uri.fromFile(file), type);
						        } else {
						        	Uri uri = Uri.fromFile(file.getAbsoluteFile());
									intent.setAction("android.intent.action.VIEW");
							        intent.setData(uri);
						        }
						        startActivity(intent);
						        // Opening the local copy ends the click, so the row is not also
						        // selected.
						        return;
							}
						}
						if( tree.getDescriptor().getT() == 1 && checkedIds.isEmpty() )
							handleResourceTree(tree);
						else if( tree.getDescriptor().getT() == 1 && !checkedIds.isEmpty() ) {
							checkedIds.add(position);
							v.setBackgroundColor(Color.parseColor("#6633b5e5"));
							if( mMode == null ) mMode = getSherlockActivity().startActionMode(new ModeCallback());
							mMode.invalidate();
						}
						else if( tree.getDescriptor().getT() == 0 ) {
							checkedIds.add(position);
							v.setBackgroundColor(Color.parseColor("#6633b5e5"));
							if( mMode == null ) mMode = getSherlockActivity().startActionMode(new ModeCallback());
							mMode.invalidate();
						}
					} else handleResourceTree(tree);
                }
			}
      	});
      
    	//Register the current fragment in the FragmentTabsPager
		if( cloudDrive ) FragmentTabsPager.setCloudFragment(this);
		else FragmentTabsPager.setTrashFragment(this);
		
		// Prepare the loader. Either re-connect with an existing one,
		// or start a new one.
		getLoaderManager().initLoader(0, getArguments(), this);
		if( !cloudDrive ) return;
		
		//Check if it is necessary to show the rating dialog
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		SharedPreferences.Editor editor = prefs.edit();
		// The start counter increases by one on every activity creation of the cloud instance of
		// this fragment only, so once per start. The rating dialog appears once it reaches
		// Constants.STARTS_FOR_RATING, unless the user opted out or already rated.
		int numStarts = prefs.getInt("num_of_starts", 0);
		numStarts++;
		editor.putInt("num_of_starts", numStarts);
		editor.commit();
		
		// Either preference flag suppresses the dialog, and the second is read only when the first
		// is false. The counter is read back after the commit above, so it already includes this
		// start.
		Boolean doNotShow = prefs.getBoolean("dontshowagain", false);
		if( !doNotShow ) {
			//Did user selected the 'rate' option
			doNotShow = prefs.getBoolean("rating_done", false);
		} 
		if( !doNotShow ) {
			numStarts = prefs.getInt("num_of_starts", 0);
			if( numStarts >= Constants.STARTS_FOR_RATING ) {
				RatingDialog.showRateDialog(getActivity(), editor);
			}
		}
	}
    
    /**
     * Shows the progress indicator and restarts loader 0, so onLoadFinished runs again and
     * reloadData restores the folder given by currentNode.
     */
    public void restartLoader() {
    	setListShownNoAnimation(false);
    	getLoaderManager().restartLoader(0, getArguments(), this);
    }
    
    /**
     * Redraws the adapter's current rows and hides the progress indicator shown by an earlier
     * action.
     */
    public void notifyLoader() {
    	mAdapter.notifyDataSetChanged();
        setListShownNoAnimation(true);
    }
    
    /**
     * Removes the given trees from the shown rows only, without reloading the tree, then shows the
     * list again.
     */
    public void removeFromCurrentView(List<ResourceTree> nodes) {
    	for( ResourceTree node : nodes ) {
    		mAdapter.remove(node);
    	}
    	mAdapter.notifyDataSetChanged();
    	setListShownNoAnimation(true);
    }
    
    /**
     * Appends the node and re-sorts the rows, using a fresh ResourceTree as the comparator, so the
     * order is whatever ResourceTree's comparison defines.
     */
    public void addToCurrentView(ResourceTree node) {
    	mAdapter.add(node);
    	mAdapter.sort(new ResourceTree());
    	mAdapter.notifyDataSetChanged();
    	setListShownNoAnimation(true);
    }
    
    /**
     * Inflates the cloud or trash menu according to the "cloud" argument. Refresh, settings and
     * sign-out are wired for both; upload, new folder and shared-link download are looked up only
     * when the cloud menu is used.
     */
    @Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	Boolean isCloud = getArguments().getBoolean("cloud");
    	if( isCloud ) inflater.inflate(R.menu.file_manager_menu, menu);
    	else inflater.inflate(R.menu.trash_manager_menu, menu);
    	
		MenuItem refresh = menu.findItem(R.id.refresh);
      MenuItem settings = menu.findItem(R.id.settings);
		MenuItem signOut = menu.findItem(R.id.signout);

      // Reloads only when online, but the refresh event is sent either way; returning true marks
      // the click handled.
      refresh.setOnMenuItemClickListener(new OnMenuItemClickListener() {
        public boolean onMenuItemClick(MenuItem item) {
          if( checkOnline() ) ResourceListFragment.this.restartLoader();
          EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
          easyTracker.send(MapBuilder.createEvent("home", "refresh", null, null).build());
          return true;
        }
      });

      settings.setOnMenuItemClickListener(new OnMenuItemClickListener() {
        public boolean onMenuItemClick(MenuItem item) {
          Intent intent = new Intent(getActivity(), SettingsActivity.class);
          startActivity(intent);
          
          EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
          easyTracker.send(MapBuilder.createEvent("home", "settings", null, null).build());
          return false;
        }
      });
      
      // Blanks the "userKey", "sid" and "email" preferences before opening the login screen.
      // FLAG_ACTIVITY_CLEAR_TOP clears activities above an existing login activity, and the host
      // activity is finished.
      signOut.setOnMenuItemClickListener(new OnMenuItemClickListener() {
        public boolean onMenuItemClick(MenuItem item) {
          Intent intent = new Intent(getActivity(), LoginActivity.class);
          intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
          SharedPreferences.Editor editor = prefs.edit();
          editor.putString("userKey", "");
          editor.putString("sid", "");
          editor.putString("email", "");
          editor.commit();
          startActivity(intent);
          getActivity().finish();
          
          EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
          easyTracker.send(MapBuilder.createEvent("home", "sign_out", null, null).build());
          return false;
        }
      });

  		if( isCloud ) {
  			MenuItem upload = menu.findItem(R.id.upload);
  			MenuItem createFolder = menu.findItem(R.id.createFolder);
        MenuItem downloadShared = menu.findItem(R.id.downloadExternal);
  			
  			//Register menu item click handlers ...
        downloadShared.setOnMenuItemClickListener(new OnMenuItemClickListener() {
          // Asks for a link in a dialog. A link that passes Utils.validateDownloadLink is parsed
          // into its handle and key, which form the GET_FILE_INFO request; an invalid link only
          // shows an error dialog and sends nothing.
          public boolean onMenuItemClick(MenuItem item) {
            if( checkOnline() ) {
              final Context context = getActivity();
              
              AlertDialog.Builder alert = new AlertDialog.Builder(context);
  
              alert.setTitle(getString(R.string.cd_provide_link));
              alert.setIcon(R.drawable.m_download_small);
  
              // Set an EditText view to get user input 
              final EditText input = new EditText(context);
              alert.setView(input);
  
              alert.setPositiveButton(getString(R.string.misc_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                  EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
                  easyTracker.send(MapBuilder.createEvent("home", "download_shared", null, null).build());
                  final String value = input.getText().toString();
                  if( Utils.validateDownloadLink(value) ) {
                    ClientCallParams callParams = new ClientCallParams();
                    callParams.setClientCallType(ClientCallType.GET_FILE_INFO);
                    callParams.setMegaClient(loader.getMegaClient());
                    callParams.setTargetObject(ResourceListFragment.this);
                    DownloadInfo info = Utils.parseDownloadLink(value);
                    callParams.setRequest(new Object[]{info.getHandle(), info.getKey()});
                    ClientCall call = new ClientCall();
                    call.execute(new ClientCallParams[]{callParams});
                  } else {
                    AlertDialog.Builder emptyAlert = new AlertDialog.Builder(context);
                    emptyAlert.setIcon(R.drawable.failure);
                    emptyAlert.setTitle(getString(R.string.cd_provided_link_invalid));
                    emptyAlert.setNegativeButton(getString(R.string.misc_ok), 
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            });
                    emptyAlert.show();
                  }
                }
              });
  
              alert.setNegativeButton(getString(R.string.misc_cancel), 
                      new DialogInterface.OnClickListener() {
                          public void onClick(DialogInterface dialog, int whichButton) {
                          }
                      });
              alert.show();
              
            }
            return false;
          }
        });
  			
  			// Creates a folder with the typed name under currentNode, or under the root handle at
  			// the top level. An empty name shows an error and sends nothing; otherwise the
  			// progress indicator is shown once the call has started.
  			createFolder.setOnMenuItemClickListener(new OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						if( checkOnline() ) {
							final Context context = getActivity();
							
							AlertDialog.Builder alert = new AlertDialog.Builder(context);
	
							alert.setTitle(getString(R.string.cd_folder_name));
							alert.setIcon(R.drawable.rename);
							
							// Set an EditText view to get user input 
							final EditText input = new EditText(context);
							alert.setView(input);
	
							alert.setPositiveButton(getString(R.string.misc_ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							
								EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
                        easyTracker.send(MapBuilder.createEvent("home", "folder_create", null, null).build());
								
								final String value = input.getText().toString();
								if( value.length() != 0 ) {
									ClientCallParams callParams = new ClientCallParams();
									callParams.setClientCallType(ClientCallType.CREATE_FOLDER);
									callParams.setMegaClient(loader.getMegaClient());
									callParams.setTargetObject(ResourceListFragment.this);
									if( currentNode != null ) callParams.setRequest(new Object[]{currentNode, value, loader.getRemoteFS()});
									else callParams.setRequest(new Object[]{loader.getRemoteFS().getResourceTreeHandle(), value, loader.getRemoteFS()});
									ClientCall call = new ClientCall();
									call.execute(new ClientCallParams[]{callParams});
									setListShownNoAnimation(false); //Begin loading animation
								} else {
					            	  AlertDialog.Builder emptyAlert = new AlertDialog.Builder(context);
					            	  emptyAlert.setIcon(R.drawable.failure);
					                  emptyAlert.setTitle(getString(R.string.cd_name_empty));
					                  emptyAlert.setNegativeButton(getString(R.string.misc_ok), 
					                		  	new DialogInterface.OnClickListener() {
					                		  		public void onClick(DialogInterface dialog, int whichButton) {
					                		  		}
					                		  	});
					                  emptyAlert.show();
								}
							}
							});
	
							alert.setNegativeButton(getString(R.string.misc_cancel), 
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
										}
									});
							alert.show();
							
						}
					return false;
				}
			});
  			
  			// Opens the local file browser; its result comes back to onActivityResult under
  			// FILE_SELECTION_CODE, which starts the uploads. The analytics event is sent even when
  			// offline.
  			upload.setOnMenuItemClickListener(new OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
					  EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
              easyTracker.send(MapBuilder.createEvent("home", "upload", null, null).build());
		    		if( checkOnline() ) {
							Intent intent = new Intent(getActivity(), LocalFileBrowserActivity.class);
							startActivityForResult(intent, FILE_SELECTION_CODE);
		    		}
					return false;
				}
			});
  		}
	}
    
    /**
     * Builds the loader for the tree chosen by the "cloud" argument, giving it a CustomHandler
     * around the adapter. If construction throws, the user is sent to the login screen, the host
     * activity is finished and null is returned.
     */
    public Loader<List<ResourceTree>> onCreateLoader(int id, Bundle args) {
    	try {
    		loader = new ResourceListLoader(getActivity(), getArguments().getBoolean("cloud"),
    				new CustomHandler(mAdapter));
    		return loader;
    	} catch(Exception e) {
    		Intent intent = new Intent(getActivity(), LoginActivity.class);
    		startActivity(intent);
    		getActivity().finish();
    		return null;
    	}
    }
    
    /**
     * Keeps the delivered loader and rebuilds the view from its remote file system through
     * reloadData; the data list argument itself is not read. The list animates in only when the
     * fragment is resumed.
     */
    public void onLoadFinished(Loader<List<ResourceTree>> loader, List<ResourceTree> data) {
    	this.loader = (ResourceListLoader) loader;
    	reloadData();
     
      //The list should now be shown.
      if( isResumed() ) setListShown(true);
      else setListShownNoAnimation(true);
    }
    
    /**
     * Drops the adapter's data so no rows keep trees from the reset loader.
     */
    public void onLoaderReset(Loader<List<ResourceTree>> loader) {
    	//Clear the data in the adapter.
        mAdapter.setData(null);
    }
    
    /**
     * Supplies the contextual menu for the selected rows; every action reads its rows through
     * getSelectedItems, so checkedIds must still hold positions of the current list when an item
     * is clicked.
     */
    private final class ModeCallback implements ActionMode.Callback {
		
    	/**
    	 * Adds the seven actions in the order download, delete, sync, rename, move, edit and
    	 * share. Items whose visibility depends on the selection are stored in fields for
    	 * onPrepareActionMode. Returning true lets the mode start.
    	 */
    	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuItem item = menu.add(getString(R.string.cd_menu_download));
            item.setIcon(R.drawable.m_download);
            item.setOnMenuItemClickListener(new OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
				  if( checkOnline() ) {
					// The rows are captured once in a final list, so the confirmation dialog acts
					// on the rows selected at click time.
					final List<ResourceTree> resourceTreeList = getSelectedItems();
					//Confirm download dialog
					AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
	                alertDialog.setIcon(R.drawable.m_download_small);
	                alertDialog.setTitle(getString(R.string.misc_download));
	                DownloadDescription data = Utils.getDownloadDescription(resourceTreeList);
	                StringBuilder sb = new StringBuilder();
	                // Only a single selected item shows its name; the item count and total size
	                // come from Utils.getDownloadDescription over all selected trees and are
	                // filled into the string resources' formats.
	                if( resourceTreeList.size() == 1 ) {
		                sb.append(resourceTreeList.get(0).getResourceName());
		                sb.append("\n\n");	
	                }
	                sb.append(new Formatter().format(getString(R.string.misc_item_count), 
	                			String.valueOf(data.getItemCount())).out().toString());
	                sb.append("\n");
	                sb.append(new Formatter().format(getString(R.string.misc_download_size), 
	                		Utils.parseSize(data.getItemsSize())).out().toString());
	                alertDialog.setMessage(sb.toString());
	                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, 
	        				getString(R.string.misc_yes), new DialogInterface.OnClickListener() {
	                            public void onClick(DialogInterface dialog, int which) {
	                              EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
	                              easyTracker.send(
	                                  MapBuilder.createEvent("home", "download", null, null).build());
	                              // Each selected tree becomes its own download with its own
	                              // random notification id, and the tree itself is put in the
	                              // intent as "d_rt".
	                              for(final ResourceTree rt : resourceTreeList) {
		                              //Create Notification
		                              Integer notificationId = new Random().nextInt(Integer.MAX_VALUE);
		                              ProgressHandler pH = new ProgressHandler(ProgressType.DOWNLOAD, 
		                            		  rt.getResourceName(), 0l, notificationId, getActivity());
		                 			  pH.showNotification(true);
		                 			  
		                 			  //Execute download process
		                 			  Intent downloadIntent = new Intent(getActivity(), DownloadService.class);
		                 			  downloadIntent.putExtra("d_rt", rt);
		                 			  downloadIntent.putExtra("noti_id", notificationId);
		                 			  WakefulIntentService.sendWakefulWork(
		                 					  getActivity(), downloadIntent);
	                              }
	                            }
	                        });
	                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, 
	        				getString(R.string.misc_no), new DialogInterface.OnClickListener() {
	                            public void onClick(DialogInterface dialog, int which) {
	                            }
	                        });
	                alertDialog.show();  
				  }
					
					return false;
				}
			});
            
            MenuItem delete = menu.add(getString(R.string.cd_menu_delete));
            delete.setIcon(R.drawable.m_delete);
            delete.setOnMenuItemClickListener(new OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
				  EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
				  easyTracker.send(MapBuilder.createEvent("home", "delete", null, null).build());
				  if( checkOnline() ) {
					final List<ResourceTree> selected = getSelectedItems();
					ClientCallParams callParams = new ClientCallParams();
					// All four checks must pass, or a toast appears and nothing is sent. Only the
					// first selected row's getP() decides the target for the whole selection.
					if( selected != null && loader != null && loader.getRemoteFS() != null 
							&& loader.getRemoteFS().getTrashTree() != null ) {
						callParams.setClientCallType(ClientCallType.DELETE_RESOURCE);
						callParams.setMegaClient(loader.getMegaClient());
						callParams.setTargetObject(ResourceListFragment.this);
						// Items already inside the trash tree, at any depth, get null as target,
						// everything else is moved to the trash tree.
						callParams.setRequest(new Object[]{selected, 
								loader.getRemoteFS().getTrashTreeHandle().equals(selected.get(0).getDescriptor().getP())
								|| loader.getRemoteFS().getTraversalStack(selected.get(0).getDescriptor().getP()).contains(loader.getRemoteFS().getTrashTreeHandle()) ? 
										null : loader.getRemoteFS().getTrashTreeHandle(), loader.getRemoteFS()});
						ClientCall call = new ClientCall();
						call.execute(new ClientCallParams[]{callParams});
						setListShownNoAnimation(false); //Begin loading animation
					} else Toast.makeText(getActivity(), 
	                  "Something went terribly wrong, please try again :(", Toast.LENGTH_SHORT).show();
				  }
					return false;
				}
			});
            
            // Saves a FROM_CLOUD DirectorySync for the first selected row, keyed by its getH()
            // handle and the stored email, then refreshes the adapter's sync data and sets up the
            // sync service. The local path is "sync_loc", else "dwnld_dest", else the public
            // Downloads directory. No online check is made here.
            synchronize = menu.add("Setup sync");
            synchronize.setIcon(R.drawable.m_setup_small);
            synchronize.setOnMenuItemClickListener(new OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					DirectorySyncDAO dao = new DirectorySyncDAO(getActivity());
					ResourceTree selected = getSelectedItems().get(0);
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
					DirectorySync dirSync = new DirectorySync();
					dirSync.setName(selected.getResourceName());
					dirSync.setHandle(selected.getDescriptor().getH());
					dirSync.setHighPriority(false);
					dirSync.setSyncType(SyncType.FROM_CLOUD);
					dirSync.setUser(prefs.getString("email", ""));
					String syncLocation = prefs.getString("sync_loc", null);
					if( syncLocation == null ) syncLocation = prefs.getString("dwnld_dest", 
							Environment.getExternalStoragePublicDirectory(
							Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
					dirSync.setPath(syncLocation);
					dao.save(dirSync);
					mAdapter.refreshSyncData();
					showToastMsg("Cloud directoy will be synced from now on");
					Utils.setupFromCloudSyncService(getActivity());
					mAdapter.notifyDataSetChanged();
					return false;
				}
			});
            
            // Renames the first selected row. For a getT() 0 row, a new name without an extension
            // keeps the old one: renaming "report.txt" to "final" sends "final.txt". An empty name
            // shows an error and sends nothing.
            rename = menu.add(getString(R.string.cd_menu_rename));
            rename.setIcon(R.drawable.rename);
            rename.setOnMenuItemClickListener(new OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
				  EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
				  easyTracker.send(MapBuilder.createEvent("home", "rename", null, null).build());
				  if( checkOnline() ) {
					final ResourceTree resourceTree = getSelectedItems().get(0);
					AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

					alert.setIcon(R.drawable.rename);
					alert.setTitle(getString(R.string.cd_rename_new_name));

					// Set an EditText view to get user input 
					final EditText input = new EditText(getActivity());
					alert.setView(input);

					alert.setPositiveButton(getString(R.string.misc_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String value = input.getText().toString();
						if( value.length() == 0 ) {
		            	  AlertDialog.Builder emptyAlert = new AlertDialog.Builder(getActivity());
		                  emptyAlert.setTitle(getString(R.string.cd_name_empty));
		                  emptyAlert.setNegativeButton(getString(R.string.misc_ok), new DialogInterface.OnClickListener() {
		                                public void onClick(DialogInterface dialog, int whichButton) {
		                                }
		                            });
		                  emptyAlert.show();
						} else {
							ClientCallParams callParams = new ClientCallParams();
							callParams.setClientCallType(ClientCallType.RENAME_RESOURCE);
							callParams.setMegaClient(loader.getMegaClient());
							callParams.setTargetObject(ResourceListFragment.this);
							if( resourceTree.getDescriptor().getT() == 0 ) {
								String newExtension = Utils.getExtension(value);
								if( newExtension == null || newExtension.length() == 0 ) {
									String fixedExtension = Utils.getExtension(resourceTree.getResourceName());
									if( fixedExtension != null && fixedExtension.length() > 0 ) {
										value += "." + fixedExtension;
									}
								}
							}
							callParams.setRequest(new Object[]{resourceTree, value});
							ClientCall call = new ClientCall();
							call.execute(new ClientCallParams[]{callParams});
							setListShownNoAnimation(false); //Begin loading animation
						}
					}
					});

					alert.setNegativeButton(getString(R.string.misc_cancel), 
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
								}
							});
					alert.show();					
				  }
					return false;
				}
			});
            
            // Joins the selected getH() handles with commas into "source_h" and gives the target
            // picker a slim copy of the remote file system. The chosen "dest_h" comes back to
            // onActivityResult under TARGET_SELECTION_CODE.
            MenuItem move = menu.add(getString(R.string.cd_menu_move));
            move.setIcon(R.drawable.m_move);
            move.setOnMenuItemClickListener(new OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
				  EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
                  easyTracker.send(MapBuilder.createEvent("home", "move", null, null).build());
				  List<ResourceTree> selected = getSelectedItems();
				  StringBuilder handles = new StringBuilder();
				  for( ResourceTree node : selected ) {
					  if( handles.length() > 0 ) handles.append(",");
					  handles.append(node.getDescriptor().getH());
				  }
				  Intent intent = new Intent(getActivity(), FileManagerPopupActivity.class);
				  Bundle b = new Bundle();
				  b.putSerializable("r_fs", loader.getRemoteFS().getSlimCopy());
				  b.putString("source_h", handles.toString());
				  intent.putExtras(b);
				  startActivityForResult(intent, TARGET_SELECTION_CODE);
					return false;
				}
			});
            
            // Passes the row's handle, getP() value, name and key to the editor under short keys;
            // an OK result reloads the list in onActivityResult. onPrepareActionMode shows this
            // item only for a single getT() 0 row with a text name.
            edit = menu.add("Edit");
            edit.setIcon(android.R.drawable.edit_text);
            edit.setOnMenuItemClickListener(new OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
				  Intent intent = new Intent(getActivity(), EditorActivity.class);
				  Bundle b = new Bundle();
				  ResourceTree resource = getSelectedItems().get(0);
				  b.putString("source_h", resource.getDescriptor().getH());
				  b.putString("eph", resource.getDescriptor().getP());
				  b.putString("ern", resource.getResourceName());
				  b.putByteArray("erk", resource.getResourceKey());
				  intent.putExtras(b);
				  startActivityForResult(intent, Constants.EDITOR_RESULT_CODE);
					// Returning true consumes the click, so onActionItemClicked does not run and
					// the mode stays open while the editor is shown.
					return true;
				}
			});
            
            // A row whose getT() is not 0 gets only an informational dialog. A getT() 0 row, when
            // online, sends GENERATE_SHARE_LINK with the tree itself as the request.
            share = menu.add(getString(R.string.cd_menu_share));
            share.setIcon(R.drawable.m_share);
            share.setOnMenuItemClickListener(new OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
				  EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
          easyTracker.send(MapBuilder.createEvent("home", "share_create", null, null).build());
					final ResourceTree resourceTree = getSelectedItems().get(0);
					AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

					alert.setIcon(R.drawable.m_share);
					alert.setTitle(getString(R.string.cd_share_link));
					
					if( resourceTree.getDescriptor().getT() != 0 ) {
						alert.setMessage(getString(R.string.cd_share_files_only));
						alert.setPositiveButton(getString(R.string.misc_ok), 
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
									}
								});
						alert.show();
					}
					else {
						if( checkOnline() ) {
						  ClientCallParams callParams = new ClientCallParams();
						  callParams.setClientCallType(ClientCallType.GENERATE_SHARE_LINK);
						  callParams.setMegaClient(loader.getMegaClient());
						  callParams.setTargetObject(ResourceListFragment.this);
						  callParams.setRequest(resourceTree);
						  ClientCall call = new ClientCall();
						  call.execute(new ClientCallParams[]{callParams});
						}
					}
					return false;
				}
			});
			return true;
		}
  
    	/**
    	 * With exactly one row selected, share and rename are shown. Edit appears only for text
    	 * files, and sync is shown only for a folder not yet synced either way. With several
    	 * rows, the single-item actions, sync among them, are hidden.
    	 */
    	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// With no rows selected, neither branch runs and item visibility is left as it was.
			if( checkedIds.size() == 1) {
				for(int i = 0; i < menu.size(); i++) {
					MenuItem item = menu.getItem(i);
					if( item.equals(share) || item.equals(rename) ) {
						item.setVisible(true);
					}
					if( item.equals(edit) ) {
						boolean visible = false;
						ResourceTree selected = getSelectedItems().get(0);
						if( selected.getDescriptor() != null && new Integer(0).equals(selected.getDescriptor().getT()) 
								&& selected.getResourceName() != null ) {
							visible = Utils.isText(selected.getResourceName());
						}
						item.setVisible(visible);
					}
					if( item.equals(synchronize) ) {
						ResourceTree selected = getSelectedItems().get(0);
						item.setVisible(!( getSelectedItems().size() > 1 || selected.isFile() 
								|| selected.getSyncedDownstream() || selected.getSyncedUpstream() ));
					}
				}
			} else if( checkedIds.size() > 1 ) {
				for(int i = 0; i < menu.size(); i++) {
					MenuItem item = menu.getItem(i);
					if( item.equals(share) || item.equals(rename) || item.equals(edit) || item.equals(synchronize) ) {
						item.setVisible(false);
					}
				}
			}
			return false;
		}
		
		/**
		 * Unchecks every list row, forgets mMode only when it is this mode, clears the selection
		 * and redraws so rows are bound again with the empty set.
		 */
		public void onDestroyActionMode(ActionMode mode) {
			//Clear UI checked buttons
			for(int i = 0; i < getListView().getAdapter().getCount(); i++) {
				getListView().setItemChecked(i, false);
			}
			// A newer mode may already be stored in mMode, so only a matching one is cleared.
			if( mode == mMode ) {
                mMode = null;
            }
			checkedIds.clear();
			mAdapter.notifyDataSetChanged();
		}
    	
		/**
		 * Reached for items whose own listener returned false, which is every action except edit;
		 * ending the mode there also clears the selection after the action has read it.
		 */
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			mode.finish();
			return true;
		}
		
	}
    
    /**
     * Maps each selected position to the adapter's item. HashSet order is not list order, so "the
     * first selected row" used by the single-item actions is the first in the set's iteration.
     */
    private List<ResourceTree> getSelectedItems() {
		List<ResourceTree> ret = new ArrayList<ResourceTree>();
		for(Integer selectedId : checkedIds) {
			ret.add(((ResourceTree) getListAdapter().getItem(selectedId)));
		}
		return ret;
	}
    
    /**
     * Does nothing when the fragment has no activity or no message is given; otherwise it shows
     * the factory's error report dialog.
     */
    public void showUnexpectedError(String message) {
    	Context ctx = getActivity();
		if( ctx != null && message != null ) {
			AlertDialog alertDialog = MegaDialogFactory.createErrorReportDialog(getActivity(), message);  
			alertDialog.show();
		}
    }
    
    public void showToastMsg(String msg) {
    	Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
    }
    
    /**
     * Confirms and starts the download of the one given tree, in the same way the action-mode
     * download handles each selected tree, with a summary from Utils.getDownloadDescription for
     * that tree.
     */
    public void showDownloadDialog(final ResourceTree rt) {
    	AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setIcon(R.drawable.m_download_small);
        alertDialog.setTitle(getString(R.string.cd_menu_download));
        StringBuilder sb = new StringBuilder();
        sb.append(rt.getResourceName());
        sb.append("\n\n");
        DownloadDescription data = Utils.getDownloadDescription(rt);
        sb.append(new Formatter().format(getString(R.string.misc_item_count), 
        			String.valueOf(data.getItemCount())).out().toString());
        sb.append("\n");
        sb.append(new Formatter().format(getString(R.string.misc_download_size), 
        		Utils.parseSize(data.getItemsSize())).out().toString());
        alertDialog.setMessage(sb.toString());
        alertDialog.setMessage(sb.toString());
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, 
				getString(R.string.misc_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                      //Create Notification
                      Integer notificationId = new Random().nextInt(Integer.MAX_VALUE);
                      ProgressHandler pH = new ProgressHandler(ProgressType.DOWNLOAD, 
                    		  rt.getResourceName(), 0l, notificationId, getActivity());
         			  pH.showNotification(true);
         			  
         			  //Execute download process
         			  Intent downloadIntent = new Intent(getActivity(), DownloadService.class);
         			  downloadIntent.putExtra("d_rt", rt);
         			  downloadIntent.putExtra("noti_id", notificationId);
         			  WakefulIntentService.sendWakefulWork(getActivity(), downloadIntent);
                    }
                });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, 
				getString(R.string.misc_no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        alertDialog.show();
    }
    
    /**
     * Builds the download link from the share handle and key through CryptographyUtils and offers
     * it in a chooser of apps that accept plain text.
     */
    public void showShareDialog(final String resourceName, final String shareHandle, final byte[] key) {
    	String link = CryptographyUtils.getDownloadLink(shareHandle, key);
    	Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, link);
		startActivity(Intent.createChooser(shareIntent, getString(R.string.cd_share_link)));
    }
    
    /**
     * Shows a download-failed dialog whose single button just closes it.
     */
    public void fileNotFound() {
    	AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		alert.setIcon(R.drawable.failure);
		alert.setTitle(getString(R.string.cd_download_failed));
		alert.setMessage(getString(R.string.cd_file_not_found));
		alert.setPositiveButton(getString(R.string.misc_ok), new DialogInterface.OnClickListener() {
				  public void onClick(DialogInterface dialog, int whichButton) {
				  }
				});
		alert.show();
    }
}
