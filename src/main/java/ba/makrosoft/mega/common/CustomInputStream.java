/*
 * Reads an in-memory byte array from a position that reads and skip advance, with mark saving that
 * position for one later reset. Bulk reads copy as much as is left up to the requested length, and
 * return -1 only when the position is already at the end.
 */
package ba.makrosoft.mega.common;

import java.io.IOException;
import java.io.InputStream;

public class CustomInputStream extends InputStream {
	
	private byte[] data;
	private int currentPos = 0;
	private int markPosition = -1;
	
	public CustomInputStream(byte[] data) {
		this.data = data;
	}

	@Override
	public int read() throws IOException {
		// Masking with 0xFF maps bytes 0x80 to 0xFF to 128 to 255, so -1 stays reserved for end of
		// stream.
		return (currentPos >= data.length)?-1:(data[currentPos++] & 0xFF);
	}
	
	@Override
	public int read(byte[] buffer) throws IOException {
		int actual = (currentPos >= data.length)?-1:getActualLength(buffer.length);
		if(actual > -1) {
			System.arraycopy(data,currentPos,buffer,0,actual);
			currentPos += actual;
		}
		return actual;
	}
	
	/**
	 * Returns the lesser of the requested length and the bytes left; with 10 bytes, position 6 and
	 * a request of 8, maxLength is 4, so 4 is copied.
	 */
	private int getActualLength(int bufferLength) {
		int actual = bufferLength;
		if(currentPos >= data.length) {
			actual = -1;
		}
		else {
			/* see if we can fill the buffer */
			int maxLength = data.length - currentPos;
			if(bufferLength >= maxLength) {
				actual = maxLength;
			}
		}
		
		return actual;
	}
	
	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		int actual = (currentPos >= data.length)?-1:getActualLength(length);
		if(actual > -1) {
			System.arraycopy(data,currentPos,buffer,offset,actual);
			currentPos += actual;
		}
		return actual;
	}
	
	@Override
	public long skip(long byteCount) throws IOException {
		int toSkip = 0;
		// Counts up to the smaller of the bytes left and byteCount, so skipping past the end stops
		// at the end.
		for(toSkip = 0; toSkip < (data.length-currentPos) && toSkip < byteCount; toSkip++);
		currentPos += toSkip;
		return toSkip;
	}
	
	@Override
	public int available() throws IOException {
		return data.length - currentPos;
	}
	
	@Override
	protected Object clone() throws CloneNotSupportedException {
		// The copy has its own array, but the new stream starts again at position 0 with no mark.
		byte[] copy = new byte[data.length];
		System.arraycopy(data, 0, copy, 0, data.length);
		return new CustomInputStream(copy);
	}
	
	@Override
	public boolean markSupported() {
		return true;
	}
	
	@Override
	public synchronized void mark(int readlimit) {
		markPosition = currentPos;
	}
	
	@Override
	public synchronized void reset() throws IOException {
		// The mark is cleared once used, so a second reset with no new mark leaves the position
		// unchanged.
		if(markPosition != -1) {
			currentPos = markPosition;
			markPosition = -1;
		}
	}
	@Override
	public String toString() {
		// Decodes the whole array with the platform default charset, whatever the current
		// position.
		return new String(data);
	}
}
