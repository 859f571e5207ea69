package ba.makrosoft.mega.ecryption;

import android.util.Base64;
import android.util.Log;

import ba.makrosoft.mega.common.FileUploadHandler;
import ba.makrosoft.mega.common.HTTPClient;
import ba.makrosoft.mega.common.ProgressHandler;
import ba.makrosoft.mega.common.UploadCanceledException;
import ba.makrosoft.mega.common.Utils;
import ba.makrosoft.mega.common.client.MegaClient;
import ba.makrosoft.mega.model.ChunkRequest;
import ba.makrosoft.mega.model.CreateResourceNodeRequest;
import ba.makrosoft.mega.model.CreateResourceNodeResponse;
import ba.makrosoft.mega.model.RemoteFS;
import ba.makrosoft.mega.model.ResourceAttribute;
import ba.makrosoft.mega.model.ResourceDescriptor;
import ba.makrosoft.mega.model.ResourceTree;
import ba.makrosoft.mega.model.ThumbType;
import ba.makrosoft.mega.model.UploadRequest;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keys, attributes, login and file cryptography of the storage API, all under the user's master key.
 */
public class CryptographyUtils {

	/**
	 * First chunk size and the step each later chunk grows by; MB is the cap.
	 */
	private static final int KB128 = 128 * 1024;
	private static final int MB = 1024 * 1024;
	/**
	 * One shared SecureRandom makes every file key, nonce and folder key.
	 */
	private static SecureRandom random = new SecureRandom();

	/**
	 * Node keys without a matching share key are decrypted under this key.
	 */
	private byte[] masterKey;

	private CryptographyUtils(byte[] masterKey) {
		this.masterKey = masterKey;
	}

	/**
	 * The private key is not kept: completeLogin gets it again and is the only member that needs it.
	 */
	public static CryptographyUtils getInstance(String userKey, String privateKey) {
		return new CryptographyUtils(mega64Decode(userKey));
	}

	/**
	 * The password's 16-byte keys encrypt a fixed start block in turn, 65536 rounds over.
	 */
	public static byte[] createPasswordKey(String password) throws Exception {
		// Zero-padded to a multiple of 16; one ECB key per block. Example: a 20-byte password pads
		// to 32 bytes, two keys.
		byte[] pw = pad(password.getBytes("UTF-8"));
		Cipher[] ciphers = new Cipher[pw.length / 16];
		for(int i = 0; i < ciphers.length; i++) {
			ciphers[i] = cipher(Cipher.ENCRYPT_MODE, "ECB", Arrays.copyOfRange(pw, i * 16, i * 16 + 16), null);
		}
		// Fixed start block; any change alters every derived password key and user handle.
		byte[] state = ByteBuffer.allocate(16).putInt(0x93C467E3).putInt(0x7DB0C7A4).putInt(0xD1BE3F81).putInt(0x0152CB56).array();
		for(int r = 0; r < 65536; r++) {
			for(Cipher c : ciphers) {
				state = c.doFinal(state);
			}
		}
		return state;
	}

	/**
	 * The e-mail folded into 16 bytes by XOR, encrypted 16384 times; words 0 and 2 make the handle.
	 */
	public static String createUserHandle(byte[] passwordKey, String email) throws Exception {
		byte[] mail = email.getBytes("UTF-8");
		byte[] h = new byte[16];
		// Bytes past 16 wrap round: e-mail byte 16 is XORed into h[0].
		for(int i = 0; i < mail.length; i++) {
			h[i % 16] ^= mail[i];
		}
		Cipher c = cipher(Cipher.ENCRYPT_MODE, "ECB", passwordKey, null);
		for(int i = 0; i < 16384; i++) {
			h = c.doFinal(h);
		}
		byte[] handle = new byte[8];
		System.arraycopy(h, 0, handle, 0, 4);
		System.arraycopy(h, 8, handle, 4, 4);
		return mega64Encode(handle);
	}

	/**
	 * Returns the master key, b64 encoded.
	 */
	public static String decryptUserKey(String k, byte[] passwordKey) throws Exception {
		return mega64Encode(aes(Cipher.DECRYPT_MODE, "ECB", passwordKey, null, mega64Decode(k)));
	}

	/**
	 * Decrypts csid with the RSA key in privk; null when no session id can be made.
	 */
	public String completeLogin(String privk, String csid) {
		try {
			ByteBuffer key = ByteBuffer.wrap(decryptAttributeKey(privk));
			BigInteger p = readMPI(key);
			BigInteger q = readMPI(key);
			BigInteger d = readMPI(key);
			// RSA: the csid value raised to d mod p*q. The key holds p, q and d as MPIs in that
			// order.
			BigInteger m = readMPI(ByteBuffer.wrap(mega64Decode(csid))).modPow(d, p.multiply(q));
			byte[] sid = m.toByteArray();
			// toByteArray may lead with a sign byte of zero, which is not part of the value.
			int start = sid[0] == 0 ? 1 : 0;
			// 43 bytes encode to 58 b64 characters without padding.
			return mega64Encode(Arrays.copyOfRange(sid, start, start + 43));
		} catch(Exception e) {
			Log.e("CRYPTO", "Failed to complete login, reason: " + e.getMessage());
			// Any failure, a wrong key included, yields null instead of an exception.
			return null;
		}
	}

	/**
	 * Decrypts a b64 key encrypted with the master key.
	 */
	public byte[] decryptAttributeKey(String key) throws Exception {
		return aes(Cipher.DECRYPT_MODE, "ECB", masterKey, null, mega64Decode(key));
	}

	/**
	 * Encrypts attributes (already prefixed with MEGA) under the node key's AES key, and the node key
	 * under the master key.
	 */
	public ResourceAttribute encryptAttribute(String attributes, byte[] key) throws Exception {
		ResourceAttribute ret = new ResourceAttribute();
		// Zero IV; the text is zero-padded to a multiple of 16, which is why decryptAttribute cuts
		// at the first NUL.
		ret.setAttribute(mega64Encode(aes(Cipher.ENCRYPT_MODE, "CBC", aesKey(key), new byte[16], pad(attributes.getBytes("UTF-8")))));
		// NoPadding needs a 16- or 32-byte key here; a 32-byte file key is encrypted as two ECB
		// blocks.
		ret.setKey(mega64Encode(aes(Cipher.ENCRYPT_MODE, "ECB", masterKey, null, key)));
		return ret;
	}

	/**
	 * Same as above with a new random 16-byte folder key.
	 */
	public ResourceAttribute encryptAttribute(String attributes) throws Exception {
		return encryptAttribute(attributes, randomBytes(16));
	}

	/**
	 * Returns the JSON text after MEGA; a key that does not fit gives no MEGA and throws.
	 */
	public String decryptAttribute(String at, byte[] key) throws Exception {
		// A wrong key gives garbled text, which the MEGA check catches.
		String text = new String(aes(Cipher.DECRYPT_MODE, "CBC", aesKey(key), new byte[16], mega64Decode(at)), "UTF-8");
		if(!text.startsWith("MEGA")) {
			throw new Exception("Attributes could not be decrypted");
		}
		int end = text.indexOf('\0');
		return text.substring(4, end < 0 ? text.length() : end);
	}

	/**
	 * Sets key and name of each node (and of their children when recursive); a node that fails keeps
	 * going under a placeholder name.
	 */
	public void decryptList(List<ResourceTree> list, Map<String, Map<String, byte[]>> sharedKeys, Map<String, String> users, boolean recursive) {
		for(ResourceTree node : list) {
			ResourceDescriptor d = node.getDescriptor();
			try {
				byte[] keyKey = masterKey;
				String encrypted = null;
				// k reads "id:key/id:key"; the first key is the fallback under the master key, and
				// the first pair whose id has a share key wins.
				for(String pair : d.getK().split("/")) {
					String[] parts = pair.split(":");
					byte[] shareKey = RemoteFS.findKey(sharedKeys, parts[0]);
					if(shareKey != null) {
						keyKey = shareKey;
						encrypted = parts[1];
						node.setIsShare(true);
						node.setUser(users.get(d.getU()));
						break;
					}
					if(encrypted == null) {
						encrypted = parts[1];
					}
				}
				byte[] key = aes(Cipher.DECRYPT_MODE, "ECB", keyKey, null, mega64Decode(encrypted));
				String attributes = decryptAttribute(d.getA(), key);
				node.setResourceKey(key);
				node.setAttributes(attributes);
			} catch(Exception e) {
				Log.e("CRYPTO", "Failed to decrypt node " + d.getH() + ", reason: " + e.getMessage());
				// Key and attributes stay unset on the node.
				node.setResourceName("Unable to decrypt");
			}
			// Children are decrypted even when their parent failed.
			if(recursive) {
				decryptList(node.getChildren(), sharedKeys, users, true);
			}
		}
	}

	/**
	 * AES-CTR with the 32-byte file key; the encrypted file is removed once the decrypted one is written.
	 */
	public void decryptFile(File encrypted, File decrypted, byte[] key) throws Exception {
		// Bytes 16-23 of the key are the nonce; the low 8 bytes are zero, so the counter starts at
		// block 0.
		Cipher c = cipher(Cipher.DECRYPT_MODE, "CTR", aesKey(key), Arrays.copyOf(Arrays.copyOfRange(key, 16, 24), 16));
		InputStream in = new FileInputStream(encrypted);
		OutputStream out = new FileOutputStream(decrypted);
		try {
			byte[] buffer = new byte[65536];
			int read;
			while((read = in.read(buffer)) != -1) {
				out.write(c.update(buffer, 0, read));
			}
			out.write(c.doFinal());
		} finally {
			in.close();
			out.close();
		}
		// Skipped when any step threw, so a failed decryption keeps the encrypted file.
		encrypted.delete();
	}

	public static byte[] mega64Decode(String data) {
		// Accepts input with or without padding.
		return Base64.decode(data, Base64.URL_SAFE);
	}

	public static String getDownloadLink(String publicHandle, byte[] key) {
		return "https://mega.co.nz/#!" + publicHandle + "!" + mega64Encode(key);
	}

	/**
	 * Sends the file in encrypted chunks through a FileUploadHandler, then creates its node under
	 * parentHandle and writes the thumbnail of an image or video.
	 */
	public CreateResourceNodeResponse encryptAndUpload(File file, String sid, String parentHandle, HTTPClient client, ProgressHandler progress, String thumbLocation) throws Exception {
		long length = file.length();
		FileUploadHandler handler = new FileUploadHandler(client, progress, client.getUploadUrl(new UploadRequest(length), sid));
		byte[] k = randomBytes(16);
		byte[] n = randomBytes(8);
		// nn is N followed by N again, the IV of each chunk MAC.
		byte[] nn = Arrays.copyOf(n, 16);
		System.arraycopy(n, 0, nn, 8, 8);
		byte[] fileMac = new byte[16];
		if(progress != null) {
			progress.setSize(length);
		}
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		// Counts chunks handed over, so waitForChunks knows how many to wait for.
		int sent = 0;
		try {
			long offset = 0;
			int chunkSize = KB128;
			// do-while, so an empty file still sends one empty chunk and gets a MAC.
			do {
				// Sizes run 128 KB, 256 KB and so on up to 1 MB, then 1 MB each. Example: a 600 KB
				// file goes as 128, 256 and 216 KB.
				byte[] data = new byte[(int) Math.min(chunkSize, length - offset)];
				in.readFully(data);
				// CBC over the zero-padded chunk with IV N,N ends in the chunk MAC; an empty chunk keeps N,N.
				byte[] padded = pad(data);
				byte[] chunkMac = padded.length == 0 ? nn : Arrays.copyOfRange(aes(Cipher.ENCRYPT_MODE, "CBC", k, nn, padded), padded.length - 16, padded.length);
				// The file MAC chains the chunk MACs by CBC, starting from zero.
				fileMac = aes(Cipher.ENCRYPT_MODE, "CBC", k, fileMac, chunkMac);
				ChunkRequest chunk = new ChunkRequest();
				chunk.setOffset(offset);
				// The counter is N then the block index offset/16; offsets stay multiples of 16
				// because every full chunk is a multiple of 128 KB.
				chunk.setPayload(aes(Cipher.ENCRYPT_MODE, "CTR", k, ByteBuffer.allocate(16).put(n).putLong(offset / 16).array(), data));
				offset += data.length;
				// Checked before the hand-over; chunks already handed over keep going.
				if(progress != null && progress.getCancel()) {
					throw new UploadCanceledException("Upload canceled");
				}
				handler.uploadChunk(chunk);
				sent++;
				chunkSize = Math.min(chunkSize + KB128, MB);
			} while(offset < length);
		} finally {
			in.close();
		}
		// The node can only be created once every chunk has been processed.
		waitForChunks(handler, sent);
		byte[] nodeKey = new byte[32];
		// Layout: bytes 16-23 N, 24-31 the MAC folded to two words, 0-15 k XOR bytes 16-31, so
		// aesKey gives k back.
		System.arraycopy(n, 0, nodeKey, 16, 8);
		for(int i = 0; i < 4; i++) {
			nodeKey[24 + i] = (byte) (fileMac[i] ^ fileMac[4 + i]);
			nodeKey[28 + i] = (byte) (fileMac[8 + i] ^ fileMac[12 + i]);
		}
		// Must run after bytes 16-31 are filled.
		for(int i = 0; i < 16; i++) {
			nodeKey[i] = (byte) (k[i] ^ nodeKey[16 + i]);
		}
		ResourceAttribute attribute = encryptAttribute(MegaClient.wrapAttribute(Collections.singletonMap("n", file.getName())), nodeKey);
		CreateResourceNodeResponse response = client.createResourceNode(
				new CreateResourceNodeRequest(handler.getHandle(), parentHandle, attribute.getKey(), attribute.getAttribute(), null, null), sid);
		if(progress != null) {
			// Grows only after the node was created.
			progress.setTotalSize(progress.getTotalSize() + length);
		}
		ThumbType thumbType = Utils.getThumbType(file.getName());
		if(!ThumbType.NONE.equals(thumbType)) {
			// A failed thumbnail is only logged; the upload still counts as done.
			try {
				Utils.generateThumb(file.getAbsolutePath(), thumbLocation + "/" + Utils.getThumbName(response.getF().get(0).getH()), thumbType);
			} catch(Exception e) {
				Log.e("CRYPTO", "Failed to generate thumb, reason: " + e.getMessage());
			}
		}
		return response;
	}

	/**
	 * Polls every 50 ms with no time limit.
	 */
	private static void waitForChunks(FileUploadHandler handler, int count) throws Exception {
		while(handler.getProcessedCount() < count) {
			Thread.sleep(50);
		}
	}

	/**
	 * The 16-byte AES key of a node key: itself for folders, k0^k4 .. k3^k7 for a 32-byte file key.
	 */
	private static byte[] aesKey(byte[] key) {
		if(key.length == 16) {
			return key;
		}
		byte[] ret = new byte[16];
		for(int i = 0; i < 16; i++) {
			ret[i] = (byte) (key[i] ^ key[i + 16]);
		}
		return ret;
	}

	private static BigInteger readMPI(ByteBuffer buffer) {
		// A 2-byte bit length rounded up to bytes: 1024 bits and 1023 bits both give 128. Reading
		// advances the buffer to the next MPI.
		byte[] value = new byte[((buffer.getShort() & 0xFFFF) + 7) / 8];
		buffer.get(value);
		// Signum 1, so a set top bit does not make the value negative.
		return new BigInteger(1, value);
	}

	private static byte[] pad(byte[] data) {
		// Rounds up to a multiple of 16 with zeros: 0 stays 0, 17 becomes 32.
		return Arrays.copyOf(data, (data.length + 15) / 16 * 16);
	}

	private static byte[] randomBytes(int count) {
		byte[] ret = new byte[count];
		random.nextBytes(ret);
		return ret;
	}

	private static String mega64Encode(byte[] data) {
		// URL-safe, no padding and no line breaks, so it fits in URLs and JSON.
		return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
	}

	private static Cipher cipher(int mode, String blockMode, byte[] key, byte[] iv) throws Exception {
		// NoPadding: ECB and CBC need data in multiples of 16, while CTR takes any length.
		Cipher c = Cipher.getInstance("AES/" + blockMode + "/NoPadding");
		if(iv == null) {
			c.init(mode, new SecretKeySpec(key, "AES"));
		} else {
			c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		}
		return c;
	}

	private static byte[] aes(int mode, String blockMode, byte[] key, byte[] iv, byte[] data) throws Exception {
		return cipher(mode, blockMode, key, iv).doFinal(data);
	}
}
