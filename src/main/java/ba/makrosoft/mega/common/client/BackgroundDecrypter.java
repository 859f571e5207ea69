/*
 * Decrypts a list of resource trees on whatever thread runs it, sorts the list, and then signals
 * completion. The constructor only stores its arguments. run hands the same list first to
 * decryptList and then to RemoteFS's sort, so the caller holding that list sees their effects. A
 * non-null Android Handler then receives an empty message with what = 0.
 */
package ba.makrosoft.mega.common.client;

import android.os.Handler;

import ba.makrosoft.mega.ecryption.CryptographyUtils;
import ba.makrosoft.mega.model.RemoteFS;
import ba.makrosoft.mega.model.ResourceTree;

import java.util.List;
import java.util.Map;

public class BackgroundDecrypter implements Runnable {
	
	private List<ResourceTree> rootList;
	private CryptographyUtils cryptographyUtils;
	private Handler handler;
	private Map<String, Map<String, byte[]>> sharedKeys;
	private Map<String, String> users;

	public BackgroundDecrypter(List<ResourceTree> rootList, CryptographyUtils cryptographyUtils,
					Map<String, Map<String, byte[]>> sharedKeys, Map<String, String> users, Handler handler) {
		this.rootList = rootList;
		this.cryptographyUtils = cryptographyUtils;
		this.handler = handler;
		this.sharedKeys = sharedKeys;
		this.users = users;
	}

	@Override
	public void run() {
		// With no handler to notify, run waits one second before starting. An interrupt or other
		// failure during that wait is only printed, and decryption still goes ahead.
		if(this.handler == null) {			
			try {
				Thread.sleep(1000);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		this.cryptographyUtils.decryptList(this.rootList, this.sharedKeys, this.users, true);
		RemoteFS.sortResourceTreeList(this.rootList);
		if(this.handler != null) {
			this.handler.sendEmptyMessage(0);
		}
	}

}
