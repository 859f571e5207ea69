/*
 * Keeps a cached copy of the remote file system as three root lists (resource, trash and inbox),
 * each with its root handle, plus a contacts handle. Alongside them it keeps a map from handle to
 * node, shared keys grouped by user, and a name-to-email map. The flat map lets getTraversalStack,
 * getPath and search work without walking the trees. initFlatResources fills that map from the
 * resource tree only, so it must run after that tree is loaded and before those lookups.
 * getSlimCopy produces a copy of the resource tree that keeps only folders.
 */
package ba.makrosoft.mega.model;

import ba.makrosoft.mega.common.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

public class RemoteFS implements Serializable {
	private static final long serialVersionUID = -8695867816181542058L;
	private List<ResourceTree> resourceTree;
	private List<ResourceTree> trashTree;
	private List<ResourceTree> inboxTree;
	private String resourceTreeHandle;
	private String trashTreeHandle;
	private String inboxTreeHandle;
	private String contactsHandle;
	/**
	 * Keys are descriptor handles. Each node's parent handle is looked up here to climb toward a
	 * root.
	 */
	private Map<String, ResourceTree> flatResources = new HashMap<String, ResourceTree>();
	//shareuser -> handle -> key
	private Map<String, Map<String, byte[]>> sharedKeys = new HashMap<String, Map<String, byte[]>>();
	//name -> email
	private Map<String, String> users = new HashMap<String, String>();

	/**
	 * Sorts in place at every level, using ResourceTree.compareTo. Each list is sorted under its
	 * own lock, which readers that copy it hold too.
	 */
	public static void sortResourceTreeList(List<ResourceTree> unsorted) {
		synchronized(unsorted) {
			Collections.sort(unsorted);
			for (ResourceTree rt : unsorted) {
				if (rt.getChildren() != null)
					sortResourceTreeList(rt.getChildren());
			}
		}
	}
	
	/**
	 * Returns a node's ancestor handles with the root at the bottom and the nearest parent on top;
	 * the node itself is not included. The loop climbs through flatResources, pushing each parent
	 * it finds. When a parent is missing, it pushes the matching trash, resource or inbox root
	 * handle, or the contacts handle for any other parent, and then stops. For example, X inside B
	 * inside A under the resource root R gives temp [B, A, R] and ret [R, A, B]. An unknown node
	 * gives an empty stack.
	 */
	public Stack<String> getTraversalStack(String node) {
		ResourceTree resource;
		ResourceTree parent;
		Stack<String> temp = new Stack<String>();
		String curNode = node;
		while(true) {
			resource = flatResources.get(curNode);
			if (resource != null) {
				parent = flatResources.get(resource.getDescriptor().getP());
				if (parent != null) {
					temp.push(parent.getDescriptor().getH());
					curNode = parent.getDescriptor().getH();				
				} else {
					if (resource.getDescriptor().getP().equals(trashTreeHandle))
						temp.push(trashTreeHandle);
					else if (resource.getDescriptor().getP().equals(resourceTreeHandle)) {
						temp.push(resourceTreeHandle);
					} else if (resource.getDescriptor().getP().equals(inboxTreeHandle)) {
						temp.push(inboxTreeHandle);
					} else {
						temp.push(contactsHandle);
					}
					break;
				}
			}	else {
				break;
			}
		}
		Stack<String> ret = new Stack<String>();
		try {
			// Reverses temp into ret. The loop ends when pop on the empty stack throws, and the
			// empty catch absorbs that exception.
			while(true) {
				ret.push(temp.pop());
			}
		} catch(Exception ex) {}
		return ret;
	}

	/**
	 * Builds a slash path from the names of the node's ancestors, climbing until a parent handle
	 * is not in flatResources. The node's own name is not included. With X inside B inside A, temp
	 * holds B then A, and A is popped first, so the result is "/" joined with A and then B through
	 * Utils.addNode.
	 */
	public String getPath(String node) {
		ResourceTree resource;
		ResourceTree parent;
		Stack<String> temp = new Stack<String>();
		String curNode = node;
		while(true) {
			resource = flatResources.get(curNode);
			if (resource != null) {
				parent = flatResources.get(resource.getDescriptor().getP());
				if (parent != null) {
					temp.push(parent.getDescriptor().getH());
					curNode = parent.getDescriptor().getH();				
				} else {
					break;
				}
			}	else {
				break;
			}
		}
		String result = "/";
		try {
			while(true) {
				// Ends when popping the empty stack throws; the empty catch then returns the path
				// built so far.
				result = Utils.addNode(result, flatResources.get(temp.pop()).getResourceName());
			}
		} catch(Exception ex) {}
		return result;
	}

	/**
	 * When given a handle, return the tree that corresponds
	 */
	public List<ResourceTree> get(String node) {
		// Trims the handle and compares it with the resource and trash root handles. Any other
		// handle, including an unknown one, falls through to the inbox tree. The fields are read
		// directly rather than through the lazy getters, so the returned list can be null.
		return node.trim().equals(resourceTreeHandle)?resourceTree:node.trim().equals(trashTreeHandle)?trashTree:inboxTree;
	}
	
	public List<ResourceTree> getResourceTree() {
		if (resourceTree == null)
			resourceTree = new ArrayList<>();
		return resourceTree;
	}

	public void setResourceTree(List<ResourceTree> resourceTree) {
		this.resourceTree = resourceTree;
	}

	/**
	 * Matches name prefixes case-insensitively, lowercasing with Locale.ENGLISH, over every node
	 * in flatResources; for example, "rep" matches "Report.pdf". An empty name matches every node.
	 * Result order follows HashMap iteration, so it is unspecified.
	 */
	public List<ResourceTree> search(String name) {
		List<ResourceTree> result = new ArrayList<ResourceTree>();
		for (String key : flatResources.keySet()) {
			ResourceTree node = flatResources.get(key);
			if (node.getResourceName().toLowerCase(Locale.ENGLISH).startsWith(name.toLowerCase(Locale.ENGLISH)))
				result.add(node);
		}
		return result;
	}
	
	public List<ResourceTree> getTrashTree() {
		if (trashTree == null)
			trashTree = new ArrayList<>();
		return trashTree;
	}

	public void setTrashTree(List<ResourceTree> trashTree) {
		this.trashTree = trashTree;
	}

	public List<ResourceTree> getInboxTree() {
		if (inboxTree == null)
			inboxTree = new ArrayList<>();
		return inboxTree;
	}

	public void setInboxTree(List<ResourceTree> inboxTree) {
		this.inboxTree = inboxTree;
	}

	public String getResourceTreeHandle() {
		return resourceTreeHandle;
	}

	public void setResourceTreeHandle(String resourceTreeHandle) {
		this.resourceTreeHandle = resourceTreeHandle;
	}

	public String getTrashTreeHandle() {
		return trashTreeHandle;
	}

	public void setTrashTreeHandle(String trashTreeHandle) {
		this.trashTreeHandle = trashTreeHandle;
	}

	public String getInboxTreeHandle() {
		return inboxTreeHandle;
	}

	public void setInboxTreeHandle(String inboxTreeHandle) {
		this.inboxTreeHandle = inboxTreeHandle;
	}

	public Map<String, ResourceTree> getFlatResources() {
		return flatResources;
	}

	public void setFlatResources(Map<String, ResourceTree> flatResources) {
		this.flatResources = flatResources;
	}

	public String getContactsHandle() {
		return contactsHandle;
	}

	public void setContactsHandle(String contactsHandle) {
		this.contactsHandle = contactsHandle;
	}

	/**
	 * The copy holds only the resource root handle and its tree. Trash, inbox, keys and users stay
	 * at their defaults, and the flat map is left empty. The resourceTree field is iterated
	 * directly, so it must be set.
	 */
	public RemoteFS getSlimCopy() {
		RemoteFS ret = new RemoteFS();
		ret.resourceTreeHandle = resourceTreeHandle;
		ret.resourceTree = new ArrayList<>();
		for (ResourceTree rt : resourceTree) {
			recursiveCopy(ret.resourceTree, rt);
		}
		return ret;
	}

	/**
	 * Copies only nodes whose descriptor type is 1, which isFolder treats as a folder; files and
	 * anything under them are skipped. Each folder's children are copied into the new node's own
	 * child list.
	 */
	private void recursiveCopy(List<ResourceTree> parent, ResourceTree source) {
		if (source.getDescriptor() != null && source.getDescriptor().getT().intValue() == 1) {
			ResourceTree newParent = source.getSlimCopy();
			parent.add(newParent);
			for (ResourceTree resourceTree : source.getChildren()) {
				recursiveCopy(newParent.getChildren(), resourceTree);
			}
		}
	}

	/**
	 * Indexes every node under the resource tree by handle; trash and inbox nodes are not added.
	 * The map is not cleared first, so old entries stay and equal handles are overwritten. The
	 * resourceTree field is read directly, so it must be set.
	 */
	public void initFlatResources() {
		if (flatResources == null)
			flatResources = new HashMap<>();
		for (ResourceTree rt : resourceTree) {
			recursiveInitFlat(rt);
		}
	}

	private void recursiveInitFlat(ResourceTree source) {
		flatResources.put(source.getDescriptor().getH(), source);
		for (ResourceTree child : source.getChildren())
			recursiveInitFlat(child);
	}

	public Map<String, Map<String, byte[]>> getSharedKeys() {
		return sharedKeys;
	}

	public void setSharedKeys(Map<String, Map<String, byte[]>> sharedKeys) {
		this.sharedKeys = sharedKeys;
	}

	public Map<String, String> getUsers() {
		return users;
	}

	public void setUsers(Map<String, String> users) {
		this.users = users;
	}

	/**
	 * Scans every user's key map for the handle and returns the first match, or null if there is
	 * none. When several users hold the same handle, map iteration order decides which key is
	 * returned.
	 */
	public static byte[] findKey(Map<String, Map<String, byte[]>> allkeys, String handle) {
		for (Map<String, byte[]> keys : allkeys.values()) {
			for (String keyHandle : keys.keySet()) {
				if (keyHandle.equals(handle)) {
					return keys.get(keyHandle);
				}
			}
		}
		return null;
	}
}
