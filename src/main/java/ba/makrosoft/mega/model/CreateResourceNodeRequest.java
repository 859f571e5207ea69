/*
 * Request body built around one new resource node. a defaults to "p", t holds the parent node and
 * n holds a single ResourceDescriptor. cr is filled only when both a shared root handle and a
 * shared key are given; otherwise it stays null.
 */
package ba.makrosoft.mega.model;

import java.util.ArrayList;
import java.util.List;

public class CreateResourceNodeRequest {
	
	private String a = "p";
	private String t;
	private List<ResourceDescriptor> n;
	private Object[] cr;
	
	public CreateResourceNodeRequest() {}
	
	public CreateResourceNodeRequest(String resourceHandle, String parentNode, String attributeKey, String attribute, String sharedRootHandle, String sharedKey) {
		t = parentNode;
		n = new ArrayList<ResourceDescriptor>();
		ResourceDescriptor rd = new ResourceDescriptor();
		rd.setH(resourceHandle);
		rd.setA(attribute);
		rd.setK(attributeKey);
		// Fixes the descriptor type at 0, the value that ResourceTree.isFile reads as a file.
		rd.setT(0);
		n.add(rd);
		//cr iff sharekey
		if (sharedRootHandle != null && sharedKey != null) {
			// cr holds three arrays in this order: the shared root handle, the new resource
			// handle, then the triple 0, 0 and the shared key.
			cr = new Object[3];
			cr[0] = new Object[]{sharedRootHandle};
			cr[1] = new Object[]{resourceHandle};
			//s,ok,ha
			cr[2] = new Object[]{0,0,sharedKey};
		}
	}
	
	public String getA() {
		return a;
	}
	public void setA(String a) {
		this.a = a;
	}
	public String getT() {
		return t;
	}
	public void setT(String t) {
		this.t = t;
	}
	public List<ResourceDescriptor> getN() {
		return n;
	}
	public void setN(List<ResourceDescriptor> n) {
		this.n = n;
	}

	public Object[] getCr() {
		return cr;
	}

	public void setCr(Object[] cr) {
		this.cr = cr;
	}
}
