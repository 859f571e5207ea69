/*
 * Browses local storage and returns a chosen path to its caller in the "f_foru" result extra.
 * Extras choose one of three modes: upload (checkbox list plus an upload button), sync-folder pick
 * or download-destination pick. In both pick modes files and already-synced folders are hidden,
 * and a long press confirms the choice. Navigation relies on shared state: parentNode is the
 * directory now listed, with null at the root. traversalStack holds the directories to return to,
 * and every non-root listing starts with a dummy back row. handleResourceTree moves both down and
 * back, and initPage resets parentNode as a side effect, so pushing the old parent must happen
 * before initPage runs.
 */
package ba.makrosoft.mega;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import ba.makrosoft.mega.common.LocalStorageUtils;
import ba.makrosoft.mega.common.Utils;
import ba.makrosoft.mega.model.DownloadDescription;
import ba.makrosoft.mega.model.RemoteFS;
import ba.makrosoft.mega.model.ResourceDescriptor;
import ba.makrosoft.mega.model.ResourceTree;
import ba.makrosoft.mega.model.SyncDirectory;
import ba.makrosoft.mega.model.SyncDirectoryList;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;

public class LocalFileBrowserActivity extends Activity {
	
	private ListView listView;
	private Button uploadButton;
	/**
	 * Entries are directory paths, or the literal "ROOT" for the storage-root listing. The bottom
	 * entry is always "ROOT" while below the root.
	 */
	private Stack<String> traversalStack;
	private Boolean syncFlag;
	private Boolean checkBoxFlag;
	private Boolean downloadDestinationFlag;
	private SharedPreferences preferences;
	/**
	 * Absolute paths of folders already configured for sync. It is filled only in sync mode with
	 * "sync_enabled" on, and used by initPage to hide those folders.
	 */
	private Set<String> syncedPaths;
	/**
	 * Absolute path of the listed directory, set by initPage. It is null at the root;
	 * handleResourceTree briefly sets it to "ROOT" on the first descent.
	 */
	private String parentNode;
	private List<ResourceTree> rootChildren; // root children, kept for navigating back to the root.
	/**
	 * Activity reference used to build dialogs inside the anonymous listeners.
	 */
	private Context context;
	
	public LocalFileBrowserActivity() {
		super();
		this.traversalStack = new Stack<String>();
		this.syncFlag = false;
		this.downloadDestinationFlag = false;
		this.syncedPaths = new HashSet<String>();
		// Upload mode with checkboxes is the default when no mode extra is given.
		this.checkBoxFlag = true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		context = this;
		// get any extra parameters
		if (getIntent().getExtras() != null) {
			syncFlag = getIntent().getExtras().getBoolean("sb_flag", false);
			downloadDestinationFlag = getIntent().getExtras().getBoolean("dwnld_dest_flg", false);
			// if no upload is needed, disable the upload ui elements
			if (syncFlag || downloadDestinationFlag) {
				checkBoxFlag = false;
			}
			if (syncFlag && preferences.getBoolean("sync_enabled", false)) {
				// sync flag is turned on, so get the paths that have already been synced.
				String syncedFolders = preferences.getString("synced_folders", "");
				// get the list of synced folders
				if (syncedFolders.length() > 0) {
					ObjectMapper mapper = Utils.getJSONMapper();
					try {
						// A malformed JSON value is ignored, leaving syncedPaths empty so no
						// folder is hidden.
						SyncDirectoryList syncDirectoryList = mapper.readValue(syncedFolders, SyncDirectoryList.class);
						for (SyncDirectory sd : syncDirectoryList.getSyncedDirectories()) {
							syncedPaths.add(sd.getAbsolutePath());
						}
					}
					catch(Exception e){
						// do nothing
					}
				}
			}
		}

		if (checkBoxFlag) {
			setContentView(R.layout.activity_local_browser_with_upload);
		}
		else {
			setContentView(R.layout.activity_local_file_browser);
		}
		initViews();
		setViewActions();
		if (syncFlag) {
			TextView browserHelp = (TextView) findViewById(R.id.browser_help);
			browserHelp.setText(getString(R.string.lpb_long_press));
		}
		else if (downloadDestinationFlag) {
			TextView browserHelp = (TextView) findViewById(R.id.browser_help);
			browserHelp.setText(getString(R.string.long_press_download_destination));
		}

		// init root
		rootChildren = getRoot().getChildren();
		FileManagerList fml = new FileManagerList(this, this, rootChildren, checkBoxFlag, uploadButton);
		listView.setAdapter(fml);
	}
	
	protected void initViews() {
		if (checkBoxFlag) {
			// init the list view.
			listView = (ListView) findViewById(R.id.fmu_list_view);
			uploadButton = (Button) findViewById(R.id.fmu_upload_btn);
		}
		else {
			listView = (ListView) findViewById(R.id.simplefm_listView);
		}
		// enable multiple choice.
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
	}
	
	/**
	 * Initiates the view actions.
	 */
	protected void setViewActions() {
		if (uploadButton != null) {
			uploadButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Selected real entries are joined with "-:-", e.g.
					// "/sdcard/a.jpg-:-/sdcard/b.jpg", and returned as a single "f_foru" string.
					StringBuilder hAsString = new StringBuilder()	;
					FileManagerList l = (FileManagerList) listView.getAdapter();
					Iterator<ResourceTree> sels = l.getSelected().iterator();
					while (sels.hasNext()) {
						ResourceTree rt = sels.next();
						if (!Boolean.TRUE.equals(rt.getIsDummy())) {
							hAsString.append(rt.getLocalPath());
							if (sels.hasNext()) {
								hAsString.append("-:-");
							}
						}
					}
					Intent i = new Intent();
		 			i.putExtra("f_foru", hAsString.toString());
		 			setResult(RESULT_OK, i);
					finish();
				}
			});
		}
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parentView,
					View selectedItemView, int position, long id) {
				ResourceTree rt = (ResourceTree) listView.getAdapter().getItem(position);
				handleResourceTree(rt);
			}
		});

		// A long press offers the whole item, file or folder, as the result.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parentView,
					View selectedItemView, int position, long id) {
				final ResourceTree rt = (ResourceTree) listView.getAdapter().getItem(position);
				if (!rt.getIsDummy()) {
					AlertDialog ad = new AlertDialog.Builder(context).create();
					ad.setCancelable(false);
					if (syncFlag) {
						ad.setTitle(getString(R.string.lpb_sync_folder));
						ad.setIcon(R.drawable.m_setup_small);
					}
					else if (downloadDestinationFlag) {
						ad.setTitle(getString(R.string.settings_download));
					}
					else {
						ad.setIcon(R.drawable.m_upload_small);
						if (rt.getDescriptor().getT() == 0) {
							ad.setTitle(getString(R.string.lpb_upload_file));
						}
						else {
							ad.setTitle(getString(R.string.lpb_upload_folder));
						}
					}
					StringBuilder message = new StringBuilder();
					message.append(Utils.getFileName(rt.getLocalPath()));
					message.append("\n\n");
					if (!downloadDestinationFlag) {
						// no size summary when picking a download destination
						DownloadDescription dd = Utils.getUploadDescription(rt.getLocalPath());
						// When the description covers more than one item, an item-count line comes
						// before the size. With exactly one item only the size is shown.
						if (!dd.getItemCount().equals(1)) {
							message.append(new Formatter().format(getString(R.string.misc_item_count), dd.getItemCount()).out().toString());
							message.append("\n");
							message.append(new Formatter().format(getString(R.string.misc_download_size), Utils.parseSize(dd.getItemsSize())).out().toString());
						}
						else {
							message.append(new Formatter().format(getString(R.string.misc_download_size), Utils.parseSize(dd.getItemsSize())).out().toString());
						}
					}
					ad.setMessage(message.toString());
					ad.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.misc_yes), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// return the path
							Intent i = new Intent();
				 			i.putExtra("f_foru", rt.getLocalPath());
				 			setResult(RESULT_OK, i);
							finish();
						}
					});
					ad.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.misc_no), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// DO NOTHING
						}
					});
					ad.show();
				}
				// A long press that shows the dialog is consumed, so the click handling does not run.
				return !rt.getIsDummy();
			}
		});
	}

	private void handleResourceTree(final ResourceTree rt) {
		if (!rt.getIsDummy()) {
			// T of 1 marks a directory and 0 a file, as assigned in initPage.
			if (rt.getDescriptor().getT() == 1) {
				// Push the current directory if it is not root, or initiate it.
				if (parentNode == null) {
					parentNode = "ROOT";
					String oldParent = new String(parentNode);
					List<ResourceTree> l = addBackItem(initPage(rt.getLocalPath()).getChildren(), oldParent);
					FileManagerList fml = new FileManagerList(this, this, l, checkBoxFlag, uploadButton);
					listView.setAdapter(null);
					listView.setAdapter(fml);
					traversalStack.push("ROOT");
				}
				else {
					// Deeper descent: the current directory is pushed before initPage overwrites
					// parentNode. E.g. opening /sdcard/DCIM from /sdcard leaves stack [ROOT,
					// /sdcard] and a back row "DCIM"'s parent, sdcard.
					traversalStack.push(parentNode);
					String oldParent = new String(parentNode);
					List<ResourceTree> l = addBackItem(initPage(rt.getLocalPath()).getChildren(), oldParent);
					FileManagerList fml = new FileManagerList(this, this, l, checkBoxFlag, uploadButton);
					listView.setAdapter(null);
					listView.setAdapter(fml);
				}
			}
			else {
				// Tapping a file asks for confirmation and, on yes, returns its path as the
				// result.
				AlertDialog ad = new AlertDialog.Builder(context).create();
				ad.setCancelable(false);
				ad.setTitle(getString(R.string.lpb_upload_file));
				ad.setIcon(R.drawable.m_upload_small);
				StringBuilder message = new StringBuilder();
				message.append(Utils.getFileName(rt.getLocalPath()));
				message.append("\n\n");
				DownloadDescription dd = Utils.getUploadDescription(rt.getLocalPath());
				if (!dd.getItemCount().equals(1)) {
					message.append(new Formatter().format(getString(R.string.misc_item_count), dd.getItemCount()).out().toString());
					message.append("\n");
					message.append(new Formatter().format(getString(R.string.misc_download_size), Utils.parseSize(dd.getItemsSize())).out().toString());
				}
				else {
					message.append(new Formatter().format(getString(R.string.misc_download_size), Utils.parseSize(dd.getItemsSize())).out().toString());
				}
				ad.setMessage(message.toString());
				ad.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.misc_yes), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent i = new Intent();
		 				i.putExtra("f_foru", rt.getLocalPath());
		 				setResult(RESULT_OK, i);
						finish();
					}
				});
				ad.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.misc_no), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// DO NOTHING
					}
				});
				ad.show();
			}
		}
		else {
			// the back item was clicked, take the top of the stack and check if it is root.
			String node = traversalStack.pop();
			String childBack = null;
			if (node == "ROOT") {
				FileManagerList fml = new FileManagerList(this, this, rootChildren, checkBoxFlag, uploadButton);
				listView.setAdapter(null);
				listView.setAdapter(fml);
				parentNode = null;
			}
			else {
				// if not, back by one (using the traversal stack).
				try {
					// With nothing left beneath, peek throws, childBack stays null and the listing
					// gets no back row.
					childBack = traversalStack.peek();
				}catch (Exception e) {
					// do nothing
				}
				List<ResourceTree> l = new ArrayList<ResourceTree>();
				ResourceTree ref = initPage(node);
				if (childBack != null) {
					l = addBackItem(ref.getChildren(), childBack);
				}else {
					l = ref.getChildren();
				}
				FileManagerList fml = new FileManagerList(this, this, l, checkBoxFlag, uploadButton);
				listView.setAdapter(null);
				listView.setAdapter(fml);
			}

		}
	}

	/**
	 * Adds a dummy item to the resource tree of the parent node.
	 * 
	 * @param clean				the list of children from the resource tree.
	 * @param parentNode		the parent node.
	 * @return					a copied list with the dummy item.
	 */
	private List<ResourceTree> addBackItem(List<ResourceTree> clean, String parentNode) {
		List<ResourceTree> ret = new ArrayList<ResourceTree>();
		ResourceTree dummy = new ResourceTree();
		if (parentNode.equals("ROOT")) {
			dummy.setResourceName(new Formatter().format(getString(R.string.rpb_back_to), "Root").out().toString());
		}
		else {
			// Only the last path segment is shown, e.g. /storage/sdcard0/DCIM gives "DCIM".
			dummy.setResourceName(new Formatter().format(getString(R.string.rpb_back_to), parentNode.substring(parentNode.lastIndexOf('/') + 1, parentNode.length())).out().toString());
		}
		dummy.setIsDummy(true);
		ret.add(dummy);
		// The children are copied after the dummy, so the dummy is always at position 0 and the
		// list passed in is left unchanged.
		ret.addAll(clean);
		return ret;
	}

	private ResourceTree initPage(String path) {
		ResourceTree ret = new ResourceTree();
		try {
			File root = new File(path);
			File[] children = root.listFiles();
			// If listFiles returns null, for example on an unreadable path, the loop throws. The
			// catch below then returns an empty tree and parentNode keeps its old value.
			for (File f : children) {
				// get children as resources.
				if (f.canRead()) {
					// In upload mode every readable entry passes. In either pick mode only
					// directories not already in syncedPaths pass, e.g. a synced /sdcard/Music is
					// hidden in sync mode.
					if (!(syncFlag || downloadDestinationFlag) || !( f.isFile() || syncedPaths.contains(f.getAbsolutePath()))) {
						// Dot-named directories are skipped in every mode, and so are files of
						// zero length.
						if (!(f.isDirectory() && f.getName().startsWith("."))) {
							// ignore hidden folders and empty files
							if (!(f.isFile() && f.length() == 0L)) {
								ResourceTree rt = new ResourceTree();
								rt.setIsDummy(false);
								rt.setResourceName(f.getName());
								rt.setDescriptor(new ResourceDescriptor());
								rt.getDescriptor().setS(f.length());
								rt.getDescriptor().setTs(f.lastModified());
								rt.getDescriptor().setH(null);
								rt.setLocalPath(f.getAbsolutePath());
								if (f.isDirectory()) {
									rt.getDescriptor().setT(1);
								}
								else {
									rt.getDescriptor().setT(0);
								}
								ret.getChildren().add(rt);
							}
						}
					}
				}
			}
			RemoteFS.sortResourceTreeList(ret.getChildren());
			// parentNode is updated only after a complete, sorted listing.
			parentNode = path;
		} catch (Exception e) {

		}
		return ret;
	}

	/**
	 * Handles hardware back button clicks. Takes the user to the last directory in the stack until the main root is reached.
	 */
	@Override
	public void onBackPressed() {
		try {
			// peek throws on an empty stack, which happens only at the root. So the back key steps
			// up one level while below the root and closes the activity at the root.
			traversalStack.peek();
			ResourceTree rt = new ResourceTree();
			rt.setIsDummy(true);
			handleResourceTree(rt);
		} catch (Exception e) {
			finish();
		}
	}

	/**
	 * Returns a ResourceTree instance with the device storage roots as children.
	 */
	public static ResourceTree getRoot() {
		List<LocalStorageUtils.StorageInfo> roots = LocalStorageUtils.getStorageList();
		ResourceTree ret = new ResourceTree();
		for (LocalStorageUtils.StorageInfo si : roots) {
			File f = new File(si.path);
			// Only storage paths that exist as directories become root entries. Their descriptors
			// carry no type, unlike those built by initPage.
			if (f.isDirectory()) {
				ResourceTree rt = new ResourceTree();
				rt.setIsDummy(false);
				rt.setResourceName(si.getDisplayName());
				rt.setDescriptor(new ResourceDescriptor());
				rt.getDescriptor().setS(f.length());
				rt.getDescriptor().setTs(f.lastModified());
				rt.getDescriptor().setH(null);
				rt.setLocalPath(f.getAbsolutePath());
				ret.getChildren().add(rt);
			}
		}
		RemoteFS.sortResourceTreeList(ret.getChildren());
		return ret;
	}
}
