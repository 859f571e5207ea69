package ba.makrosoft.mega.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import java.io.Serializable;

/**
 * A node as listed by "f": handle, parent, owner, type (0 file, 1 folder, 2-4 roots), attributes,
 * key, size and time. A new descriptor is a folder with the placeholder handle the API wants.
 */
public class ResourceDescriptor implements Serializable {

	/**
	 * Keep this value when fields change, or descriptors serialized earlier can no longer be read.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Placeholder for a node not yet created; a listed node overwrites it.
	 */
	private String h = "xxxxxxxx";
	private String p;
	private String u;
	/**
	 * New descriptors default to folder.
	 */
	private Integer t = 1;
	private String a;
	/**
	 * Format "id:key/id:key", as decryptList splits it.
	 */
	private String k;
	private Long s;
	private Long ts;

	public String getH() {
		return h;
	}

	public void setH(String h) {
		this.h = h;
	}

	public String getP() {
		return p;
	}

	public void setP(String p) {
		this.p = p;
	}

	public String getU() {
		return u;
	}

	public void setU(String u) {
		this.u = u;
	}

	public Integer getT() {
		return t;
	}

	public void setT(Integer t) {
		this.t = t;
	}

	public String getA() {
		return a;
	}

	public void setA(String a) {
		this.a = a;
	}

	public String getK() {
		return k;
	}

	public void setK(String k) {
		this.k = k;
	}

	public Long getS() {
		return s;
	}

	public void setS(Long s) {
		this.s = s;
	}

	public Long getTs() {
		return ts;
	}

	public void setTs(Long ts) {
		this.ts = ts;
	}

	/**
	 * Keeps only handle, parent, type and time.
	 */
	@JsonIgnore
	public ResourceDescriptor getSlimCopy() {
		// Starts from the defaults, then the four fields are copied; u, a, k and s stay null.
		ResourceDescriptor ret = new ResourceDescriptor();
		ret.h = h;
		ret.p = p;
		ret.t = t;
		ret.ts = ts;
		return ret;
	}
}
