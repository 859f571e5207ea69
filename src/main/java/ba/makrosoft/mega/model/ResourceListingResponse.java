/*
 * Carries the four arrays of a listing answer, which HTTPClient.listResources fills from JSON
 * fields of the same one-letter names. Each field starts as an empty list, so an answer that omits
 * one of them leaves that list empty.
 */
package ba.makrosoft.mega.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Answer of "f": nodes, share keys, shared folders and users; the lists are never null.
 */
public class ResourceListingResponse {

	private List<ResourceDescriptor> f = new ArrayList<ResourceDescriptor>();
	private List<Share> ok = new ArrayList<Share>();
	private List<FolderShare> s = new ArrayList<FolderShare>();
	private List<User> u = new ArrayList<User>();

	public List<ResourceDescriptor> getF() {
		return f;
	}

	public void setF(List<ResourceDescriptor> f) {
		this.f = f;
	}

	public List<Share> getOk() {
		return ok;
	}

	public void setOk(List<Share> ok) {
		this.ok = ok;
	}

	public List<FolderShare> getS() {
		return s;
	}

	public void setS(List<FolderShare> s) {
		this.s = s;
	}

	public List<User> getU() {
		return u;
	}

	public void setU(List<User> u) {
		this.u = u;
	}
}
