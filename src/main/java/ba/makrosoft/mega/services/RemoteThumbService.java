/*
 * Builds local image thumbnails for remote files in the app cache directory. doWakefulWork skips
 * the run if the time stored in "thumb_gen_last_run_ts" is under ten minutes old. Otherwise it
 * lists the cloud, passes both the root and trash trees to generateThumbs, and records the run
 * time. The time is also recorded when no client is available, which holds off retries for the
 * same period. generateThumbs downloads each image lacking a thumb, derives the thumb and deletes
 * the downloaded copy.
 */
package ba.makrosoft.mega.services;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import ba.makrosoft.mega.common.AppStatus;
import ba.makrosoft.mega.common.Utils;
import ba.makrosoft.mega.common.client.MegaClient;
import ba.makrosoft.mega.model.ListType;
import ba.makrosoft.mega.model.RemoteFS;
import ba.makrosoft.mega.model.ResourceTree;
import ba.makrosoft.mega.model.ThumbType;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Background service for generating remote thumbs (only for
 * images at the moment)
 * 
 *
 */
public class RemoteThumbService extends WakefulIntentService {
	
	/**
	 * Set at the start of each run and read by generateThumbs for every path.
	 */
	private String thumbDir;

	public RemoteThumbService() {
		super("REMOTE_THUMB_SERVICE");
	}

	@Override
	protected void doWakefulWork(Intent intent) {
		// Prepare the app cache directory
		thumbDir = getCacheDir().getAbsolutePath();
		Log.i("REMOTE_THUMB_SERVICE", "Starting up the service...");
		try {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			Long lastRunMillis = preferences.getLong("thumb_gen_last_run_ts", 0L);
			// The window is 1000*60*10 = 600000 ms; for example, a run 5 minutes after the last
			// gives 300000 < 600000 and is skipped, while a stored 0 means no earlier run.
			if(lastRunMillis != 0L && (System.currentTimeMillis() - lastRunMillis < (1000l * 60L * 10l))) {
				Log.i("REMOTE_THUMB_SERVICE", "Aborting service since required idle period requirement was not satisfied.");
			} else {
				MegaClient client = MegaClient.getInstance(preferences);
				if(client != null) {
					// Get root folder and trash
					RemoteFS remoteFS = client.list(ListType.FORCE_DECRYPT);
					// Start from the root node
					generateThumbs(remoteFS.getResourceTree(), client);
					// Go through TRASH thumbs...
					generateThumbs(remoteFS.getTrashTree(), client);
					// Update last run timestamp
					SharedPreferences.Editor editor = preferences.edit();
					editor.putLong("thumb_gen_last_run_ts", System.currentTimeMillis());
					editor.commit();
				} else {
					// Avoid invoking this service for the next 10 minutes if the reason for aborting
					// was that the user is not logged in
					SharedPreferences.Editor editor = preferences.edit();
					editor.putLong("thumb_gen_last_run_ts", System.currentTimeMillis());
					editor.commit();
				}
			}
		} catch(Exception exc) {
			exc.printStackTrace();
		}
	}
	
	/**
	 * Handles every node at this level first, then recurses into each node's children; going
	 * offline returns from the current level, and each deeper call returns at its first node.
	 */
	private void generateThumbs(List<ResourceTree> tree, MegaClient client) {
		// Scan for new remote thumbs...
		for(ResourceTree rt : tree) {
			try {
				if(AppStatus.getInstance(this).isOnline(this)) {
					// Only descriptor type 0 nodes that have a key and a name are considered.
					if(rt != null 
						&& rt.getDescriptor() != null
						&& rt.getDescriptor().getT() == 0
						&& rt.getResourceKey() != null
						&& rt.getResourceName() != null) {
						ThumbType thumbType = Utils.getThumbType(rt.getResourceName());
						if(ThumbType.IMAGE.equals(thumbType)) {
							String thumb = thumbDir + "/" + Utils.getThumbName(rt.getDescriptor().getH());
							String origFileLocation = thumbDir + "/" + rt.getResourceName();
							// An existing thumb means the node is skipped; the isInside check
							// keeps the download name from resolving outside the cache directory.
							if(!(new File(thumb).exists()) && isInside(new File(thumbDir), new File(origFileLocation))) {
								// Download these suckers and generate local thumbs
								Log.i("ASYNC_THUMB_MAKER", "Generating thumb for: " + rt.getResourceName());
								// The file lands in thumbDir under its resource name, which is the
								// path origFileLocation expects.
								client.downloadFile(rt, null, thumbDir);
								Utils.generateThumb(origFileLocation, thumb, thumbType);
								// Try to do some cleanup...
								new File(origFileLocation).delete();
							}
						}
					}
				} else {
					return;
				}
			} catch(Exception exc) {
				// A failure on one node is logged and the loop continues with the next.
				exc.printStackTrace();
				Log.e("ASYNC_THUMB_MAKER", "Failure: " + (exc.getMessage() != null ? exc.getMessage() : "Unknown error"));
			}
		}
		for(ResourceTree rt : tree) {
			// Second pass, run after the whole level has been handled.
			if(rt.getChildren() != null) {
				generateThumbs(rt.getChildren(), client);
			}
		}
	}

	/**
	 * Canonical paths resolve ".." and symbolic links; the appended separator keeps a sibling such
	 * as /cachex from matching /cache.
	 */
	private static boolean isInside(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.startsWith(prefix);
	}

}
