/*
 * Wraps a byte array as a repeatable, non-streaming HTTP request body whose content comes from a
 * fresh CustomInputStream each time. writeTo copies it out in 8 KB blocks, flushing each and
 * adding its size to a counter that HTTPEntityStreamMonitor polls to see whether the upload is
 * advancing.
 */
package ba.makrosoft.mega.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.AbstractHttpEntity;

public class CustomEntity extends AbstractHttpEntity {
	
	private byte[] data;
	private volatile Long consumed = 0l;
	
	public CustomEntity(byte[] data) {
		this.data = data;
	}

	@Override
	public InputStream getContent() throws IOException, IllegalStateException {
		return new CustomInputStream(data);
	}

	@Override
	public long getContentLength() {
		return data.length;
	}

	@Override
	public boolean isRepeatable() {
		return true;
	}

	@Override
	public boolean isStreaming() {
		return false;
	}
	
	public Long consumedContent() {
		return this.consumed;
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		byte[] buffer = new byte[8192];
		InputStream is = getContent();
		int bytes;
		while((bytes = is.read(buffer)) != -1) {
			outstream.write(buffer, 0, bytes);
			outstream.flush();
			// Counted only after the write and flush return, so a stalled write leaves the count
			// unchanged.
			consumed += bytes;
		}
	}
}
