package ba.makrosoft.mega.model;

/**
 * One encrypted chunk of an upload and its offset in the file.
 */
public class ChunkRequest {

	/**
	 * Position of the chunk's first byte in the plain file, a multiple of 16.
	 */
	private Long offset;
	/**
	 * CTR output, as long as the plain chunk.
	 */
	private byte[] payload;

	public Long getOffset() {
		return offset;
	}

	public void setOffset(Long offset) {
		this.offset = offset;
	}

	public byte[] getPayload() {
		return payload;
	}

	public void setPayload(byte[] payload) {
		this.payload = payload;
	}
}
