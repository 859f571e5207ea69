/*
 * Client-side front for a storage session: it holds the session data and a cryptography helper,
 * and sends every remote operation through the shared HTTP client with the session id. A client is
 * either rebuilt from stored values (the four-argument constructor or getInstance) or created by
 * an email-and-password login that retries until the server yields a session id. Uploads and
 * downloads encrypt or decrypt through the helper and send analytics events when the progress
 * handler carries a context. Listing turns the server's flat node list into cloud, inbox and trash
 * trees inside a RemoteFS.
 */
package ba.makrosoft.mega.common.client;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import ba.makrosoft.mega.common.DownloadCanceledException;
import ba.makrosoft.mega.common.HTTPClient;
import ba.makrosoft.mega.common.ProgressHandler;
import ba.makrosoft.mega.ecryption.CryptographyUtils;
import ba.makrosoft.mega.model.ClientInitResponse;
import ba.makrosoft.mega.model.CreateResourceNodeRequest;
import ba.makrosoft.mega.model.CreateResourceNodeResponse;
import ba.makrosoft.mega.model.DownloadFileResponse;
import ba.makrosoft.mega.model.FolderShare;
import ba.makrosoft.mega.model.ListType;
import ba.makrosoft.mega.model.LoginConfirmResponse;
import ba.makrosoft.mega.model.LoginRequest;
import ba.makrosoft.mega.model.LoginResponse;
import ba.makrosoft.mega.model.RemoteFS;
import ba.makrosoft.mega.model.RenameResourceRequest;
import ba.makrosoft.mega.model.ResourceAttribute;
import ba.makrosoft.mega.model.ResourceDescriptor;
import ba.makrosoft.mega.model.ResourceListingResponse;
import ba.makrosoft.mega.model.ResourceTree;
import ba.makrosoft.mega.model.Share;
import ba.makrosoft.mega.model.User;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MegaClient {
	
	/**
	 * Session state: the sid and user key, plus user handle, email, private key and name on the
	 * login path. Every remote call reads the sid from here.
	 */
	private ClientInitResponse info;
	/**
	 * Built from the user key and private key, and used for every encryption and decryption step.
	 */
	private CryptographyUtils cryptographyUtils;
	private HTTPClient client;
	/**
	 * Base directory for downloads when the caller passes no path.
	 */
	private String downloadDestination;
	/**
	 * Set only by the login constructor, where it is used to read the default preferences.
	 */
	private Activity activityContext;
	
	/**
	 * Restores a session from stored values without contacting the server. Any failure while
	 * creating the helpers is rethrown as a RuntimeException.
	 */
	public MegaClient(String sid, String userKey, String privateKey, String downloadDestination) {
		try {
			this.downloadDestination = downloadDestination;
			this.cryptographyUtils = CryptographyUtils.getInstance(userKey, privateKey);
			this.info = new ClientInitResponse();
			this.info.setKey(userKey);
			this.info.setSid(sid);
			this.client = HTTPClient.getInstance();
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * The password key yields the user handle sent with each login request, and later decrypts the
	 * user key returned by the server. Up to 100 attempts are made. An attempt succeeds only when
	 * the response has both csid and privk and completeLogin returns a non-null sid. After that
	 * the login is confirmed and the account name stored.
	 */
	public MegaClient(String email, String password, Activity activityContext) {
		try {
			this.activityContext = activityContext;
			// The HTTP client must exist before the login loop calls it.
			this.initInternals();
			byte[] passwordKeyBytes = CryptographyUtils.createPasswordKey(password);
			this.info = new ClientInitResponse();
			this.info.setUserHandle(CryptographyUtils.createUserHandle(passwordKeyBytes, email));
			this.info.setEmail(email);
			// May be null if no download directory was ever saved under dwnld_dest.
			this.downloadDestination = PreferenceManager.getDefaultSharedPreferences(activityContext).getString("dwnld_dest", null);
			String sid = null;
			int retryCount = 1;
			while(retryCount <= 100) {
				Log.i("MegaClient", "Attempting to login, attempt number: "+retryCount);
				LoginRequest req = new LoginRequest();
				req.setUser(email);
				req.setUh(this.info.getUserHandle());
				LoginResponse response = this.client.login(req);
				// A response missing either field counts as a failed attempt, and the loop
				// retries.
				if(response.getCsid() != null && response.getPrivk() != null) {
					this.info.setKey(CryptographyUtils.decryptUserKey(response.getK(), passwordKeyBytes));
					this.info.setPrivateKey(response.getPrivk());
					// The helper is rebuilt on every response that has both fields, so after the
					// loop it reflects the keys last received.
					this.cryptographyUtils = CryptographyUtils.getInstance(this.info.getKey(), response.getPrivk());
					sid = this.cryptographyUtils.completeLogin(response.getPrivk(), response.getCsid());
					if(sid != null) {
						break;
					}
				}
				retryCount++;
			}
			if(sid != null) {
				this.info.setSid(sid);
				LoginConfirmResponse confirmResponse = this.client.confirmLogin(this.info.getSid());
				this.info.setName(confirmResponse.getName());
			} else {
				throw new Exception("Failed to login after 100 attempts (this should never happen).");
			}
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Rebuilds a client from four stored preference values. If any one is missing it returns null
	 * instead of a client, so callers must check the result.
	 */
	public static MegaClient getInstance(SharedPreferences sharedPreferences) {
    	String sid = sharedPreferences.getString("sid", null);
    	String userKey = sharedPreferences.getString("userKey", null);
    	String usersPrivateKey = sharedPreferences.getString("private_rsa_key", null);
    	String ddest = sharedPreferences.getString("dwnld_dest", null);
    	if(sid == null || userKey == null || usersPrivateKey == null || ddest == null) {
    		return null;
    	}
    	return new MegaClient(sid, userKey, usersPrivateKey, ddest);
    }
	
	/**
	 * Encryption and upload are done by the cryptography helper. An analytics event is sent only
	 * when the progress handler has a context. Any failure is logged and rethrown wrapped in a
	 * RuntimeException.
	 */
	public CreateResourceNodeResponse uploadFile(String fileLocation, String parentNode, ProgressHandler progress, String thumbLocation) throws Exception {
		try {
			CreateResourceNodeResponse ret = this.cryptographyUtils.encryptAndUpload(new File(fileLocation), this.info.getSid(), parentNode, this.client, progress, thumbLocation);
			if(progress != null && progress.getContext() != null) {
				EasyTracker easyTracker = EasyTracker.getInstance(progress.getContext());
				easyTracker.send(MapBuilder
				    .createEvent("uploads", "file_ok", null, null)
				    .build()
				);
			}
			return ret;
		} catch(Exception e) {
			if(progress != null && progress.getContext() != null) {
				EasyTracker easyTracker = EasyTracker.getInstance(progress.getContext());
				easyTracker.send(MapBuilder
				    .createEvent("uploads", "file_failed", null, null)
				    .build()
				);
			}
			// Falls back to fixed text when the exception carries no message.
			Log.e("FILE_UPLOAD", e.getMessage() != null ? e.getMessage() : "Unknown error occured");
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Creates a remote folder named after the local one, then walks its entries depth-first,
	 * recursing into subdirectories under the new folder's handle. Unreadable entries, names
	 * starting with '.', and empty files are skipped. The returned tree is the node from
	 * createFolder, with no children attached.
	 */
	public ResourceTree uploadFolder(String folderPath, String parentNode, ProgressHandler progress, String thumbLocation) throws Exception {
		if(progress != null && progress.getContext() != null) {
			EasyTracker easyTracker = EasyTracker.getInstance(progress.getContext());
			easyTracker.send(MapBuilder
			    .createEvent("uploads", "folder_ok", null, null)
			    .build()
			);
		}
		Log.i("MEGA_CLIENT", "Processing folder for upload, folder path: "+folderPath+", parent node: "+parentNode);
		File localFile = new File(folderPath);
		ResourceTree rt = this.createFolder(localFile.getName(), parentNode);
		// listFiles returns null when the path is not a readable directory; then only the empty
		// remote folder is created.
		File[] files = localFile.listFiles();
		if(files != null) {
			for(File file : files) {
				if(!file.canRead() || file.getName().startsWith(".")) {
					continue;
				}
				if(file.isDirectory()) {
					this.uploadFolder(file.getAbsolutePath(), rt.getDescriptor().getH(), progress, thumbLocation);
				} else {
					if(file.length() > 0) {						
						this.uploadFile(file.getAbsolutePath(), rt.getDescriptor().getH(), progress, thumbLocation);
					}
				}
			}
		}
		return rt;
	}
	
	public void moveResource(String resourceHandle, String newParentHandle) throws Exception {
		this.client.moveResource(resourceHandle, newParentHandle, this.info.getSid());
	}
	
	public void deleteResource(String handle) throws Exception {
		this.client.delete(handle, this.info.getSid());
	}
	
	/**
	 * Re-encrypts the node's attributes under its existing key and sends them with the node
	 * handle. The local name is changed before the request is sent, so the tree already shows the
	 * new name if the server call then fails.
	 */
	public void renameResource(ResourceTree resource, String newName) throws Exception {
		RenameResourceRequest request = new RenameResourceRequest();
		request.setN(resource.getDescriptor().getH());
		// The key is taken from the part of k after the first ':'; a k without ':' throws
		// ArrayIndexOutOfBoundsException here.
		byte[] key = this.cryptographyUtils.decryptAttributeKey(resource.getDescriptor().getK().split(":")[1]);
		resource.setResourceName(newName);
		ResourceAttribute attribute = this.cryptographyUtils.encryptAttribute(wrapAttribute(resource.getAttributes()), key);
		request.setAttr(attribute.getAttribute());
		request.setKey(attribute.getKey());
		this.client.renameResource(request, this.info.getSid());
	}
	
	/**
	 * Fetches the full listing with the session id and builds a RemoteFS in which only the trees
	 * chosen by listType are decrypted.
	 */
	public RemoteFS list(ListType listType) throws Exception {
		ResourceListingResponse listing = this.client.listResources(this.info.getSid());
		return this.parseResources(listing, listType);
	}
	
	/**
	 * Encrypts an attribute JSON holding only the name under 'n'; the helper also returns the
	 * encrypted node key. It then sends a single-node create request under parentHandle. The
	 * result takes its descriptor from the first node in the response, and its key from decrypting
	 * the key just sent.
	 */
	public ResourceTree createFolder(String folderName, String parentHandle) throws Exception {
		Map<String, String> attributes = new HashMap<String, String>();
		attributes.put("n", folderName);
		String attributeString = wrapAttribute(attributes);
		ResourceAttribute attribute = this.cryptographyUtils.encryptAttribute(attributeString);
		CreateResourceNodeRequest createFolderRequest = new CreateResourceNodeRequest();
		createFolderRequest.setT(parentHandle);
		ResourceDescriptor fd = new ResourceDescriptor();
		fd.setA(attribute.getAttribute());
		fd.setK(attribute.getKey());
		List<ResourceDescriptor> dlist = new ArrayList<ResourceDescriptor>();
		dlist.add(fd);
		createFolderRequest.setN(dlist);
		CreateResourceNodeResponse response = this.client.createResourceNode(createFolderRequest, this.info.getSid());
		ResourceTree ret = new ResourceTree();
		ret.setResourceName(folderName);
		ret.setDescriptor( response.getF().get(0) );
		ret.setResourceKey( this.cryptographyUtils.decryptAttributeKey(attribute.getKey()) );
		return ret;
	}
	
	/**
	 * Downloads into the target directory with the node handle as the file name, then decrypts
	 * into a file named after the resource in the same directory. A link already stored on the
	 * tree (as getFileInfo sets) is used directly. Otherwise one is requested, and an error field
	 * in that response makes the method return null rather than throw.
	 */
	public File downloadFile(ResourceTree fileDescriptor, ProgressHandler progress, String path) throws Exception {
		String downloadLink;
		if(fileDescriptor.getDownloadLink() != null) {
			downloadLink = fileDescriptor.getDownloadLink();
		} else {
			DownloadFileResponse response = this.client.getFileForDownload(fileDescriptor.getDescriptor().getH(), this.info.getSid());
			if(response.getE() != null) {
				return null;
			}
			downloadLink = response.getG();
		}
		String fullPath;
		if(path != null) {
			fullPath = path;
		} else {
			fullPath = this.downloadDestination;
		}
		// Both names pass through fileInside, so a resource name such as "../x" that resolves
		// outside the directory raises IOException before anything is written.
		File encrypted = fileInside(fullPath, fileDescriptor.getDescriptor().getH());
		File decrypted = fileInside(fullPath, fileDescriptor.getResourceName());
		// Removes any leftover encrypted file before downloading again.
		encrypted.delete();
		if(progress != null) {
			progress.setResourceName(fileDescriptor.getResourceName());
		}
		
		try {
			this.client.download(downloadLink, encrypted, progress);
			if(progress != null && progress.getContext() != null) {
				EasyTracker easyTracker = EasyTracker.getInstance(progress.getContext());
				easyTracker.send(MapBuilder
				    .createEvent("downloads", "file_ok", null, null)
				    .build()
				);
			}
		} catch(DownloadCanceledException e) {
			if(progress != null && progress.getContext() != null) {
				EasyTracker easyTracker = EasyTracker.getInstance(progress.getContext());
				easyTracker.send(MapBuilder
				    .createEvent("downloads", "file_canceled", null, null)
				    .build()
				);
			}
			// On cancel the partial encrypted file is removed and the exception propagates. On
			// other failures the partial file is left in place.
			encrypted.delete();
			throw e;
		} catch(Exception ex) {
			if(progress != null && progress.getContext() != null) {
				EasyTracker easyTracker = EasyTracker.getInstance(progress.getContext());
				easyTracker.send(MapBuilder
				    .createEvent("downloads", "file_failed", null, null)
				    .build()
				);
			}
			throw ex;
		}
		
		// Decryption runs only after a complete download, and the encrypted file is not deleted
		// here.
		this.cryptographyUtils.decryptFile(encrypted, decrypted, fileDescriptor.getResourceKey());
		return decrypted;
	}
	
	/**
	 * Builds a standalone tree for a public file from its handle and a mega64-encoded key. The key
	 * decrypts the attribute block, and the type is set to 0 (a file, as downloadFolder and the
	 * FOLDERS_ONLY filter treat it). The server's link is stored so that downloadFile skips its
	 * own link request.
	 */
	public ResourceTree getFileInfo(String fileHandle, String fileKey) throws Exception {
		DownloadFileResponse response = this.client.getSharedFileInfo(fileHandle);
		byte[] key = CryptographyUtils.mega64Decode(fileKey);
		ResourceTree rt = new ResourceTree();
		String decryptedRawAttributes = this.cryptographyUtils.decryptAttribute(response.getAt(), key);
		rt.setAttributes(decryptedRawAttributes);
		rt.setDescriptor(new ResourceDescriptor());
		rt.getDescriptor().setH(fileHandle);
		rt.getDescriptor().setS(response.getS());
		rt.getDescriptor().setT(0);
		rt.setResourceKey(key);
		rt.setDownloadLink(response.getG());
		return rt;
	}
	
	/**
	 * Type 1 nodes become local directories created recursively as base/name, and existing
	 * directories are reused. Every other type is downloaded as a file into parent, or into the
	 * default destination when parent is null. For a folder the returned File is the directory.
	 */
	public File downloadFolder(ResourceTree resourceTree, ProgressHandler progress, String parent) throws Exception {
		if(resourceTree.getDescriptor().getT() == 1) {
			if(progress != null && progress.getContext() != null) {
				EasyTracker easyTracker = EasyTracker.getInstance(progress.getContext());
				easyTracker.send(MapBuilder
				    .createEvent("downloads", "folder_ok", null, null)
				    .build()
				);
			}
			String base;
			if(parent != null) {
				base = parent;
			} else {
				base = this.downloadDestination;
			}
			String path = base+"/"+resourceTree.getResourceName();
			File file = fileInside(base, resourceTree.getResourceName());
			if(!file.exists()) {
				file.mkdir();
			}
			for(ResourceTree rt : resourceTree.getChildren()) {
				this.downloadFolder(rt, progress, path);
			}
			return file;
		} else {
			if(progress != null) {
				// Sets the expected byte count from the descriptor's s field before each file
				// download.
				progress.setSize(resourceTree.getDescriptor().getS());
			}
			return this.downloadFile(resourceTree, progress, parent);
		}
	}
	
	public String getShareHandle(ResourceTree resourceTree) throws Exception {
		// Every double-quote character is stripped from the handle the server returns.
		return this.client.getShareHandle(resourceTree.getDescriptor().getH(), this.info.getSid()).replaceAll("\"", "");
	}
	
	/**
	 * Works in passes: it decrypts share keys, groups them per sharing user, records user emails
	 * and finds the root, inbox and trash handles. It then collects the remaining nodes into a
	 * flat map keyed by handle, links them into trees, and decrypts and sorts according to
	 * listType.
	 */
	private RemoteFS parseResources(ResourceListingResponse listing, ListType listType) {
		RemoteFS fs = new RemoteFS();
		Map<String, byte[]> okKeys = new HashMap<String, byte[]>();
		// A share key that fails to decrypt is logged and skipped, so nodes under that share get
		// no key from this map.
		for(Share share : listing.getOk()) {
			try {
				byte[] key = this.cryptographyUtils.decryptAttributeKey(share.getK());
				okKeys.put(share.getH(), key);
			} catch(Exception e) {
				Log.e("MegaClient", "Failed to decrypt share key, reason: "+e.getMessage());
			}
		}
		// Every user in the s list gets a map, even when none of that user's shares had a
		// decryptable key.
		for(FolderShare fshare : listing.getS()) {
			if(!fs.getSharedKeys().containsKey(fshare.getU())) {
				fs.getSharedKeys().put(fshare.getU(), new HashMap<String, byte[]>());
			}
			if(okKeys.get(fshare.getH()) != null) {
				fs.getSharedKeys().get(fshare.getU()).put(fshare.getH(), okKeys.get(fshare.getH()));
			}
		}
		for(User u : listing.getU()) {
			fs.getUsers().put(u.getU(), u.getM());
		}
		Map<String, ResourceTree> flatResources = new HashMap<String, ResourceTree>();
		fs.setFlatResources(flatResources);
		for(ResourceDescriptor descriptor : listing.getF()) {
			// Only nodes lacking a key or attributes are examined here. Types 2, 3 and 4 give the
			// cloud root, inbox and trash handles, and other types are ignored.
			if(descriptor.getK() != null && descriptor.getK().length() != 0 && descriptor.getA() != null && descriptor.getA().length() != 0) {				
				continue;
			}
			switch(descriptor.getT()) {
				case 2: {
					fs.setResourceTreeHandle(descriptor.getH().trim());
					break;
				}
				case 3: {
					fs.setInboxTreeHandle(descriptor.getH().trim());
					break;
				}
				case 4: {
					fs.setTrashTreeHandle(descriptor.getH().trim());
					break;
				}
			}
		}
		for(ResourceDescriptor descriptor : listing.getF()) {
			// Nodes with both a key and attributes become tree nodes with a placeholder name until
			// decryption. Under FOLDERS_ONLY, type 0 nodes are left out.
			if(descriptor.getK() == null || descriptor.getK().length() == 0 || descriptor.getA() == null || descriptor.getA().length() == 0 ||
					ListType.FOLDERS_ONLY.equals(listType) && descriptor.getT().intValue() == 0) {
				continue;
			}
			ResourceTree node = new ResourceTree();
			node.setDescriptor(descriptor);
			node.setResourceName("Decryption in progress...");
			flatResources.put(descriptor.getH(), node);
		}
		// Runs only after every node is in flatResources, so a parent is found regardless of listing order.
		for(String key : flatResources.keySet()) {
			ResourceTree node = flatResources.get(key);
			// A node with no parent handle goes to the cloud root.
			if(node.getDescriptor().getP() == null || node.getDescriptor().getP().length() == 0) {
				fs.getResourceTree().add(node);
				continue;
			}
			ResourceTree parentNode = flatResources.get(node.getDescriptor().getP()); 
			if(parentNode != null) {
				parentNode.getChildren().add(node);
			} else {
				// A parent outside the map is matched against the special handles. An unmatched
				// parent puts the node at the cloud root and rewrites its p to the root handle.
				if(node.getDescriptor().getP().equals(fs.getResourceTreeHandle())) {
					fs.getResourceTree().add(node);
				} else if(node.getDescriptor().getP().equals(fs.getTrashTreeHandle())) {
					fs.getTrashTree().add(node);
				} else if(node.getDescriptor().getP().equals(fs.getInboxTreeHandle())) {
					fs.getInboxTree().add(node);
				} else {
					fs.getResourceTree().add(node);
					node.getDescriptor().setP(fs.getResourceTreeHandle());
				}
			}
		}
		// FORCE_DECRYPT decrypts both the cloud and trash trees but sorts neither. Any other list
		// type leaves names as the placeholder, and the inbox is never decrypted here.
		if(ListType.CLOUD.equals(listType)) {
			this.cryptographyUtils.decryptList(fs.getResourceTree(), fs.getSharedKeys(), fs.getUsers(), false);
			RemoteFS.sortResourceTreeList(fs.getResourceTree());
		} else if(ListType.TRASH.equals(listType)) {
			this.cryptographyUtils.decryptList(fs.getTrashTree(), fs.getSharedKeys(), fs.getUsers(), false);
			RemoteFS.sortResourceTreeList(fs.getTrashTree());
		} else if(ListType.FOLDERS_ONLY.equals(listType)) {
			this.cryptographyUtils.decryptList(fs.getResourceTree(), fs.getSharedKeys(), fs.getUsers(), true);
			RemoteFS.sortResourceTreeList(fs.getResourceTree());
		} else if(ListType.FORCE_DECRYPT.equals(listType)) {
			this.cryptographyUtils.decryptList(fs.getResourceTree(), fs.getSharedKeys(), fs.getUsers(), true);
			this.cryptographyUtils.decryptList(fs.getTrashTree(), fs.getSharedKeys(), fs.getUsers(), true);
		}
		return fs;
	}
	
	/**
	 * Rejects names whose canonical path leaves base or equals it. For example, with base "/" and
	 * name ".", the child resolves to "/", the prefix is "/", and the equal lengths raise
	 * IOException. Likewise "../x" fails the prefix test.
	 */
	private static File fileInside(String base, String name) throws IOException {
		File child = new File(base+"/"+name);
		String basePath = new File(base+"/").getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		String childPath = child.getCanonicalPath();
		if(!childPath.startsWith(prefix) || childPath.length() == prefix.length()) {
			throw new IOException("Invalid resource name: " + name);
		}
		return child;
	}
	
	/**
	 * A failure to obtain the shared HTTP client is rethrown as a RuntimeException.
	 */
	private void initInternals() {
		try {
			this.client = HTTPClient.getInstance();
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Plaintext attribute format: the literal "MEGA" followed by the JSON object. For example, a
	 * map with n = docs gives MEGA{"n":"docs"}.
	 */
	public static String wrapAttribute(Map<String, String> data) {
		return new String("MEGA"+ (new JSONObject(data)).toString());
	}

	public ClientInitResponse getInfo() {
		return info;
	}
	
	public CryptographyUtils getCryptographyUtils() {
		return cryptographyUtils;
	}
	
	/**
	 * Replaces the helper for all later encryption and decryption calls. The key values in info
	 * are left unchanged.
	 */
	public void setCryptographyUtils(CryptographyUtils cryptographyUtils) {
		this.cryptographyUtils = cryptographyUtils;
	}

}
