/*
 * Lets the user browse the remote folder tree and long-press a folder to pick it as the
 * destination of a move, upload or sync; the folder's handle is returned as the activity result.
 * The tree comes from the "r_fs" extra or, when that is absent, from AsyncResourceFetch in the
 * background. setup wraps the tree under a "Cloud Drive" node and a "Root" node keyed
 * "fake_handle", registers both in the flat handle map, strips files and shows the top level.
 * handleResourceTree and onBackPressed navigate by pushing and popping parent handles on
 * traversalStack, and addBackItem puts a dummy back entry at the head of each folder listing.
 * Folders being moved are hidden, and their current parents are refused as targets.
 */
package ba.makrosoft.mega;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import ba.makrosoft.mega.common.client.MegaClient;
import ba.makrosoft.mega.model.ListType;
import ba.makrosoft.mega.model.RemoteFS;
import ba.makrosoft.mega.model.ResourceDescriptor;
import ba.makrosoft.mega.model.ResourceTree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Formatter;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

public class FileManagerPopupActivity extends Activity {

	/**
	 * Parent handles of the folders entered so far; a back step pops the top one and shows that
	 * folder. An empty stack means the top level is on screen.
	 */
	private Stack<String> traversalStack = new Stack<String>();
	/**
	 * Handles parsed from the comma-separated "source_h" extra; selfHandles below holds those of
	 * them found in the flat map, and it drives both the hiding and the target check.
	 */
	private Set<String> sourceHandles = new HashSet<String>();
	private Set<ResourceTree> selfHandles = new HashSet<ResourceTree>();

	private ListView listView;
	private ResourceTree selectedResource;
	private Context context;
	private ProgressDialog progressDialog;
	private RemoteFS remoteFs;
	/**
	 * The raw "source_h" value. When it is non-null the dialog offers a move, and the value is
	 * returned unchanged in the result.
	 */
	private String rawHandle;
	private String syncPath;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.move_to_file_browser);

		// Initialize views.
		initViews();

		// Set view actions.
		setViewActions();

		// get the sync path
		syncPath = this.getIntent().getExtras().getString("f_foru");

		progressDialog = new ProgressDialog(context);
		progressDialog.setCancelable(false);
		progressDialog.setTitle(getString(R.string.misc_please_wait));
		progressDialog.setMessage(getString(R.string.misc_fetching_remote));
		progressDialog.show();

		// initFlatResources runs before setup, which then looks up the source handles in the flat
		// map and adds the synthetic nodes to it.
		RemoteFS fs = (RemoteFS) this.getIntent().getExtras().get("r_fs");

		if (fs != null) {
			fs.initFlatResources();
		}

		setup(fs, this.getIntent().getExtras().getString("source_h"));
	}

	private void setup(RemoteFS rfs, String src) {

		if (rfs == null) {
			// Without a supplied tree, the folders are fetched in the background; onPostExecute
			// calls setup again with the result and no source handles.
			new AsyncResourceFetch().execute("");
		} else {

			remoteFs = rfs;
			rawHandle = src;

			if (rawHandle != null) {
				// For "a,b" both handles are kept; a handle missing from the flat map is skipped
				// when filling selfHandles.
				sourceHandles.addAll(Arrays.asList(rawHandle.split(",")));
				for (String handle : sourceHandles) {

					ResourceTree rt = remoteFs.getFlatResources().get(handle);

					if (rt != null) {
						selfHandles.add(rt);
					}
				}
			}

			// add cloud drive
			ResourceTree root = new ResourceTree();
			// Cloud Drive carries the remote tree handle, so choosing it returns that handle. Its
			// parent is "fake_handle", so entering it pushes a key that resolves to the Root node.
			root.setChildren(remoteFs.getResourceTree());
			root.setResourceName("Cloud Drive");
			root.setDescriptor(new ResourceDescriptor());
			root.getDescriptor().setT(1);
			root.getDescriptor().setH(remoteFs.getResourceTreeHandle());
			root.getDescriptor().setTs(System.currentTimeMillis() / 1000);
			root.getDescriptor().setP("fake_handle");
			remoteFs.getFlatResources().put(remoteFs.getResourceTreeHandle(),
					root);

			List<ResourceTree> resourceList = new ArrayList<ResourceTree>();
			resourceList.add(root);

			// add fake root element
			ResourceTree fakeRoot = new ResourceTree();
			fakeRoot.setChildren(resourceList);
			fakeRoot.setResourceName("Root");
			fakeRoot.setDescriptor(new ResourceDescriptor());
			fakeRoot.getDescriptor().setT(1);
			fakeRoot.getDescriptor().setH("fake_handle");
			fakeRoot.getDescriptor().setTs(System.currentTimeMillis() / 1000);

			remoteFs.getFlatResources().put("fake_handle", fakeRoot);

			// The displayed top level becomes the list that holds only Cloud Drive; the file
			// stripping and sorting below act on this tree.
			remoteFs.setResourceTree(fakeRoot.getChildren());

			// strip files
			removeFiles(remoteFs.getResourceTree());

			// sort the set
			RemoteFS.sortResourceTreeList(remoteFs.getResourceTree());

			FileManagerList adapter = new FileManagerList(this, this,
					resourceList, false, null);

			if (progressDialog != null) {
				progressDialog.cancel();
			}

			listView.setAdapter(adapter);
		}

	}

	// keeps only folders, recursively
	private void removeFiles(List<ResourceTree> resources) {
		// Filters in place: the caller's list is cleared and refilled, so a parent node holding
		// this list afterwards sees only folders. Each folder's children list is filtered the same
		// way, recursively, and every element must have a descriptor.
		List<ResourceTree> result = new ArrayList<ResourceTree>();

		for (ResourceTree resourceTree : resources) {

			if (resourceTree.getDescriptor().getT() == 1) {
				result.add(resourceTree);

				if (resourceTree.getChildren() != null) {
					removeFiles(resourceTree.getChildren());
				}
			}
		}

		resources.clear();
		resources.addAll(result);
	}

	protected void initViews() {
		listView = (ListView) findViewById(R.id.move_to_listView);
	}

	protected void setViewActions() {

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parentView,
					View selectedItemView, int position, long id) {

				ResourceTree rt = (ResourceTree) listView.getAdapter()
						.getItem(position);

				handleResourceTree(rt);
			}
		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parentView,
					View selectedItemView, int position, long id) {

				// Long-pressing picks a target, while a plain click only navigates.
				selectedResource = (ResourceTree) listView.getAdapter()
						.getItem(position);

				// Back entries have no descriptor and do nothing on a long press.
				if (selectedResource.getDescriptor() != null) {

					if (!isValidTarget(selectedResource.getDescriptor().getH())) {

						AlertDialog dialog = new AlertDialog.Builder(context)
								.create();
						dialog.setIcon(R.drawable.failure);
						dialog.setTitle(getString(R.string.rpb_illegal_target));

						dialog.setMessage(getString(R.string.rpb_resource_already_child));
						dialog.setButton(DialogInterface.BUTTON_POSITIVE,
								getString(R.string.misc_ok),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
									}
								});

						dialog.show();
					} else {

						AlertDialog dialog = new AlertDialog.Builder(context)
								.create();

						// The dialog title shows the mode: move when source handles were given,
						// upload when neither source handles nor a sync path were given, and sync
						// otherwise.
						if (rawHandle != null) {
							dialog.setIcon(R.drawable.m_move_small);
							dialog.setTitle(getString(R.string.rpb_move_to));
						} else if (syncPath == null && rawHandle == null) {
							dialog.setIcon(R.drawable.m_upload_small);
							dialog.setTitle(getString(R.string.upload_to));
						} else {
							dialog.setIcon(R.drawable.m_setup_small);
							dialog.setTitle(getString(R.string.rpb_sync_to));
						}

						dialog.setMessage(selectedResource.getResourceName());
						dialog.setButton(DialogInterface.BUTTON_POSITIVE,
								getString(R.string.misc_yes),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {

										// Returns the chosen folder's handle as "dest_h", together
										// with the unchanged source handles and sync path, so the
										// caller can tell which operation to run.
										Intent resultIntent = new Intent();
										resultIntent.putExtra("dest_h",
												selectedResource
														.getDescriptor()
														.getH());
										resultIntent.putExtra("source_h",
												rawHandle);
										resultIntent.putExtra("f_foru",
												syncPath);

										setResult(RESULT_OK, resultIntent);
										finish();
									}
								});

						dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
								getString(R.string.misc_no),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
									}
								});
						dialog.show();
					}
				}
				return false;
			}
		});

	}

	private void handleResourceTree(ResourceTree rt) {

		// Dummy back entries are checked first, because addBackItem never gives them a descriptor.
		if (rt.getIsDummy()) {

			// pop the folder to switch to and peek at the one
			// before it for the back item
			String node = traversalStack.pop();

			String childBack = null;

			// peek throws on an empty stack. childBack then stays null, which means the shown
			// level is the top and gets no back entry.
			try {
				childBack = traversalStack.peek();
			} catch (Exception e) {
				// we tried getting back one too much
			}

			List<ResourceTree> dataList = new ArrayList<ResourceTree>();

			ResourceTree tree = remoteFs.getFlatResources().get(node);

			// A handle that is not in the flat map is resolved through remoteFs.get instead.
			if (tree == null) {
				dataList.addAll(remoteFs.get(node));
			} else {
				dataList.addAll(tree.getChildren());
			}

			if (childBack != null) {// not at root
				dataList = addBackItem(dataList, childBack);
			}

			// remove ourselves
			for (ResourceTree selfHandle : selfHandles) {
				// Only folders among the sources are hidden, so the user cannot enter or pick a
				// folder that is being moved.
				if (selfHandle.getDescriptor().getT() == 1) {
					dataList.remove(selfHandle);
				}
			}

			FileManagerList adapter = new FileManagerList(this, this, dataList,
					false, null);
			listView.setAdapter(null);
			listView.setAdapter(adapter);

			return;

		}// not a dummy node
		if (rt.getDescriptor().getT() == 1) { // dir

			// The entered folder's parent is pushed so that a later back step can return to it.
			// For example, entering Cloud Drive pushes "fake_handle". Going back then pops it and
			// empties the stack, so Root's children (just Cloud Drive) are shown with no back
			// entry.
			traversalStack.push(rt.getDescriptor().getP());

			List<ResourceTree> dataList = addBackItem(rt.getChildren(), rt
					.getDescriptor().getP());

			// remove ourselves
			for (ResourceTree selfHandle : selfHandles) {
				if (selfHandle.getDescriptor().getT() == 1) {
					dataList.remove(selfHandle);
				}
			}

			FileManagerList adapter = new FileManagerList(this, this, dataList,
					false, null);
			listView.setAdapter(null);
			listView.setAdapter(adapter);

			return;

		}
	}

	public RemoteFS getRemoteFs() {
		return remoteFs;
	}

	public void setRemoteFs(RemoteFS remoteFs) {
		this.remoteFs = remoteFs;
	}

	/**
	 * Creates a ResourceTree listing that contains a back navigation element.
	 */
	private List<ResourceTree> addBackItem(List<ResourceTree> clean,
			String parentNode) {

		List<ResourceTree> ret = new ArrayList<ResourceTree>();

		ResourceTree dummy = new ResourceTree();

		// A parent handle that is missing from the flat map is labelled "Cloud Drive" in the back
		// entry.
		if (remoteFs.getFlatResources().get(parentNode) == null) {
			dummy.setResourceName(new Formatter().format(
					getString(R.string.rpb_back_to), "Cloud Drive").out()
					.toString());
		} else {

			dummy.setResourceName(new Formatter().format(
					getString(R.string.rpb_back_to),
					remoteFs.getFlatResources().get(parentNode)
							.getResourceName()).out().toString());
		}

		dummy.setIsDummy(true);
		ret.add(dummy);
		ret.addAll(clean);
		return ret;
	}

	/**
	 * A folder is refused when it is already the direct parent of any source resource; when there
	 * are no sources, every folder is accepted.
	 */
	private boolean isValidTarget(String parent) {
		for (ResourceTree node : selfHandles) {
			if (parent.equals(node.getDescriptor().getP())) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void onBackPressed() {

		try {

			// peek only tests whether the stack is empty. If it throws, there is no level to go
			// back to and the activity finishes; otherwise a dummy entry replays the back step.
			traversalStack.peek();

			ResourceTree rt = new ResourceTree();
			rt.setIsDummy(true);

			handleResourceTree(rt);

		} catch (Exception e) {
			finish();
		}
	}

	class AsyncResourceFetch extends AsyncTask<String, Object, RemoteFS> {

		@Override
		protected RemoteFS doInBackground(String... params) {

			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(context);

			MegaClient client = MegaClient.getInstance(prefs);

			RemoteFS fs = null;
			try {
				// Only folders are requested. Any exception is printed and yields null, which
				// onPostExecute reports in an error dialog.
				fs = client.list(ListType.FOLDERS_ONLY);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return fs;
		}

		@Override
		protected void onPostExecute(RemoteFS result) {
			// On failure the progress dialog, which was shown in onCreate, must be cancelled
			// before the error is shown, because setup (which normally cancels it) is not reached.
			if (result != null) {
				setup(result, null);
			} else {

				if (progressDialog != null) {
					progressDialog.cancel();
				}

				AlertDialog dialog = new AlertDialog.Builder(context).create();
				dialog.setIcon(R.drawable.failure);
				dialog.setTitle(getString(R.string.misc_error));
				dialog.setMessage(getString(R.string.misc_unexpected_response));
				dialog.setButton(DialogInterface.BUTTON_NEUTRAL,
						getString(R.string.misc_ok),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
				dialog.show();
			}
		}
	}
}
