/*
 * Checks that the app's encryption agrees with the stub storage server's own. Folder and file
 * names, including non-ASCII text, must decrypt on the server side. Uploaded bytes must match, and
 * the meta-MAC in each file key must equal one computed here from the plaintext. Downloads must
 * give the original bytes back. The local helpers read the node key from the server's node list
 * with its master key, then repeat the chunked CBC-MAC over plain AES-ECB. The second test signs
 * in against a separate server whose account uses a long e-mail address and a non-ASCII password.
 */
package ba.makrosoft.mega.ecryption;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import ba.makrosoft.mega.AppTestBase;
import ba.makrosoft.mega.common.client.MegaClient;
import ba.makrosoft.mega.model.ListType;
import ba.makrosoft.mega.model.ResourceTree;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import stubserver.StubStorageServer;
import stubserver.StubStorageServer.Node;

/**
 * The app's crypto against the stand-in's own: names, file bytes and MACs at chunk boundaries, and
 * sign-in with credentials longer than one AES block.
 */
public class CryptographyUtilsTest extends AppTestBase {

	@Test
	public void namesBytesAndMacsAgreeWithServerAtChunkBoundaries() throws Exception {
		// signIn, rootOf, server, app and downloads come from AppTestBase; server is the stub the
		// client talks to.
		MegaClient client = signIn();
		String name = "Fotos \u00fcber 2014 \u2013 ein l\u00e4ngerer Name";
		String folder = client.createFolder(name, rootOf(client)).getDescriptor().getH();
		assertEquals(name, server.nameOf(folder));
		// The three sizes are an empty file, exactly one 128 KiB first chunk, and exactly the
		// first two chunks (128 + 256 KiB), so every upload ends right on a chunk boundary.
		for (int size : new int[] {0, 128 * 1024, 384 * 1024}) {
			byte[] data = new byte[size];
			// Seeding with the size makes each run produce the same bytes for the same size.
			new Random(size).nextBytes(data);
			File f = writeFile(new File(app.getCacheDir(), "up"), "f" + size + ".bin", data);
			String h = client.uploadFile(f.getPath(), folder, null, null).getF().get(0).getH();
			assertEquals(f.getName(), server.nameOf(h));
			assertArrayEquals(data, server.plainBytesOf(h));
			byte[] key = nodeKey(h);
			// Bytes 24 to 31 of the decrypted 32-byte node key hold the meta-MAC, which is
			// compared with the one rebuilt from the plaintext.
			assertArrayEquals(metaMac(data, key), Arrays.copyOfRange(key, 24, 32));
			// FORCE_DECRYPT makes the listing decrypt the new node's attributes so it can be found
			// by handle and downloaded.
			ResourceTree rt = client.list(ListType.FORCE_DECRYPT).getFlatResources().get(h);
			assertArrayEquals(data, Files.readAllBytes(client.downloadFile(rt, null, downloads.getPath()).toPath()));
		}
	}

	@Test
	public void signInWithLongUnicodeCredentials() throws Exception {
		String email = "someone.with.a.long.address@example.org";
		String password = "p\u00e4ssw\u00f6rd longer than one block \u20ac";
		// This server has its own account with these credentials, so the shared server's account
		// is not used.
		StubStorageServer other = StubStorageServer.start(0, email, password);
		try {
			// Points the client at the second server before the MegaClient is built.
			System.setProperty("api.url", other.getUrl());
			Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
			MegaClient client = new MegaClient(email, password, activity);
			assertNotNull(client.list(ListType.CLOUD).getResourceTreeHandle());
		} finally {
			// Stops the second server even when sign-in or listing throws.
			other.stop();
		}
	}

	/** The node's 32-byte key, decrypted with the server's master key. */
	private byte[] nodeKey(String handle) throws Exception {
		for (Node n : server.nodes()) {
			if (n.h.equals(handle)) {
				// The node's k field is split at ":" and the part after it is base64url-decoded.
				// The 32 bytes are then decrypted block by block with the master key.
				return ecb(server.getMasterKey(), Cipher.DECRYPT_MODE).doFinal(Base64.getUrlDecoder().decode(n.k.split(":")[1]));
			}
		}
		// Gives null when no node has that handle.
		return null;
	}

	/** Meta-MAC of PROTOCOL.md Upload 6, over chunks of 128 KiB, 256 KiB ... 1 MiB. */
	private static byte[] metaMac(byte[] data, byte[] key) throws Exception {
		// The AES key for the MAC is the first 16 key bytes XOR the last 16.
		byte[] k = new byte[16];
		for (int i = 0; i < 16; i++) {
			k[i] = (byte) (key[i] ^ key[i + 16]);
		}
		Cipher aes = ecb(k, Cipher.ENCRYPT_MODE);
		byte[] fileMac = new byte[16];
		int offset = 0;
		int size = 128 * 1024;
		do {
			int end = Math.min(offset + size, data.length);
			// Each chunk's MAC starts from bytes 16 to 23 of the key, written twice to fill 16
			// bytes.
			byte[] mac = ByteBuffer.allocate(16).put(key, 16, 8).put(key, 16, 8).array();
			for (int b = offset; b < end; b += 16) {
				// Stops at the chunk end, so a last partial block is XORed only with the bytes it
				// has, and the rest stays as it was.
				for (int i = 0; i < 16 && b + i < end; i++) {
					mac[i] ^= data[b + i];
				}
				// CBC-MAC step: encrypting after each block chains every block into the next.
				mac = aes.doFinal(mac);
			}
			for (int i = 0; i < 16; i++) {
				fileMac[i] ^= mac[i];
			}
			// The file MAC is the running XOR-then-encrypt of every chunk MAC, in order.
			fileMac = aes.doFinal(fileMac);
			offset = end;
			// Chunk sizes grow by 128 KiB up to 1 MiB: 128, 256, 384 … 1024, 1024 KiB. For 384 KiB
			// of data the loop runs twice, at 0 to 128 KiB and 128 to 384 KiB.
			size = Math.min(size + 128 * 1024, 1024 * 1024);
		} while (offset < data.length);
		byte[] meta = new byte[8];
		// The 16-byte file MAC is folded to 8: bytes 0–3 XOR 4–7, then bytes 8–11 XOR 12–15.
		for (int i = 0; i < 4; i++) {
			meta[i] = (byte) (fileMac[i] ^ fileMac[i + 4]);
			meta[i + 4] = (byte) (fileMac[i + 8] ^ fileMac[i + 12]);
		}
		return meta;
	}

	private static Cipher ecb(byte[] key, int mode) throws Exception {
		// NoPadding needs inputs in whole 16-byte blocks; every input here is 16 or 32 bytes.
		Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
		c.init(mode, new SecretKeySpec(key, "AES"));
		return c;
	}
}
