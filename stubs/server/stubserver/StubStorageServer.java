/*
 * A stand-in for the cloud storage service's API (PROTOCOL.md), used by runs and tests: it serves the
 * API URL, upload URLs and download URLs on 127.0.0.1 and keeps its account, nodes, stored bytes,
 * public handles and sessions in memory, worked out from the requests. Its own code: it uses none of
 * the app's classes, so a fault in the app's crypto or HTTP code can't hide behind a shared one.
 */
package stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * One account made at start from an e-mail and password; start(0, ...) picks a free port.
 */
public class StubStorageServer {

	private static final ObjectMapper M = new ObjectMapper();
	private static final SecureRandom RND = new SecureRandom();

	/** A stored node: a and k as the client sent them (k prefixed with the owner), none for roots. Read only. */
	public static class Node {
		public String h, p, u, a, k;
		public int t;
		public long s, ts;
		byte[] data;
	}

	/** An upload in progress: the file's bytes as its chunks arrive. */
	private static class Upload {
		byte[] data;
		long got;
	}

	private final HttpServer http;
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private final String base, email, userHandle, k, privk;
	private final byte[] masterKey;
	private final RSAPrivateCrtKey rsa;
	private final Map<String, Node> nodes = new LinkedHashMap<>();
	private final Map<String, String> sessions = new HashMap<>();
	private final Map<String, Upload> uploads = new HashMap<>();
	private final Map<String, byte[]> completed = new HashMap<>();
	private final Map<String, String> links = new HashMap<>();

	private StubStorageServer(int port, String email, String password) throws Exception {
		this.email = email;
		byte[] passwordKey = passwordKey(password);
		userHandle = userHandle(passwordKey, email);
		masterKey = random(16);
		k = b64(crypt("ECB", Cipher.ENCRYPT_MODE, passwordKey, null, masterKey));
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(new RSAKeyGenParameterSpec(2048, RSAKeyGenParameterSpec.F4));
		rsa = (RSAPrivateCrtKey) g.generateKeyPair().getPrivate();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (BigInteger i : new BigInteger[] {rsa.getPrimeP(), rsa.getPrimeQ(), rsa.getPrivateExponent(), rsa.getCrtCoefficient()}) {
			b.write(mpi(i));
		}
		privk = b64(crypt("ECB", Cipher.ENCRYPT_MODE, masterKey, null, Arrays.copyOf(b.toByteArray(), (b.size() + 15) / 16 * 16)));
		for (int t = 2; t <= 4; t++) {
			add(null, userHandle, t, null, null);
		}
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		base = "http://127.0.0.1:" + http.getAddress().getPort();
		http.createContext("/cs", this::api);
		http.createContext("/ul/", this::upload);
		http.createContext("/dl/", this::download);
		http.setExecutor(pool);
		http.start();
	}

	public static StubStorageServer start(int port, String email, String password) throws Exception {
		return new StubStorageServer(port, email, password);
	}

	/** Arguments: port, e-mail, password. */
	public static void main(String[] args) throws Exception {
		StubStorageServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, args.length > 1 ? args[1] : "test@example.com",
				args.length > 2 ? args[2] : "password123");
		System.out.println(s.getUrl());
	}

	/** The API URL, e.g. http://127.0.0.1:8080/cs */
	public String getUrl() {
		return base + "/cs";
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	/** The nodes stored now, roots included. */
	public synchronized List<Node> nodes() {
		return new ArrayList<>(nodes.values());
	}

	/** A file's stored (encrypted) bytes, or null. */
	public synchronized byte[] bytesOf(String handle) {
		Node n = nodes.get(handle);
		return n == null ? null : n.data;
	}

	public byte[] getMasterKey() {
		return masterKey.clone();
	}

	/** The name in a node's attributes, decrypted with its key; null for roots or unreadable ones. */
	public synchronized String nameOf(String handle) {
		Node n = nodes.get(handle);
		if (n == null || n.a == null) {
			return null;
		}
		String s = new String(crypt("CBC", Cipher.DECRYPT_MODE, aesKey(nodeKey(n)), new byte[16], unb64(n.a)), StandardCharsets.UTF_8);
		try {
			return s.startsWith("MEGA") ? M.readTree(s.substring(4).replaceAll("\0+$", "")).path("n").asText(null) : null;
		} catch (IOException e) {
			return null;
		}
	}

	/** The handle of the first node with that name, or null. */
	public synchronized String handleOf(String name) {
		for (Node n : nodes.values()) {
			if (name.equals(nameOf(n.h))) {
				return n.h;
			}
		}
		return null;
	}

	/** A file's stored bytes, decrypted with its key and nonce; null if none. */
	public synchronized byte[] plainBytesOf(String handle) {
		Node n = nodes.get(handle);
		if (n == null || n.data == null) {
			return null;
		}
		byte[] key = nodeKey(n);
		return crypt("CTR", Cipher.DECRYPT_MODE, aesKey(key), Arrays.copyOf(Arrays.copyOfRange(key, 16, 24), 16), n.data);
	}

	private void api(HttpExchange x) throws IOException {
		String sid = param(x.getRequestURI().getRawQuery(), "sid");
		JsonNode commands = M.readTree(x.getRequestBody());
		Object answer;
		synchronized (this) {
			String user = sid == null ? null : sessions.get(sid);
			if (sid != null && user == null) {
				answer = -15;
			} else {
				ArrayNode results = M.createArrayNode();
				for (JsonNode c : commands) {
					results.add(M.valueToTree(command(c, user)));
				}
				answer = results;
			}
		}
		x.getResponseHeaders().set("Content-Type", "application/json");
		send(x, M.writeValueAsBytes(answer));
	}

	private Object command(JsonNode c, String user) {
		String a = c.path("a").asText();
		if (a.equals("us")) {
			return login(c);
		}
		if (a.equals("g") && c.has("p")) {
			Node n = nodes.get(links.get(c.path("p").asText()));
			return n == null ? -9 : get(n);
		}
		if (user == null) {
			return -15;
		}
		switch (a) {
			case "ug":
				return M.createObjectNode().put("u", user).put("email", email).put("name", email.replaceAll("@.*", ""));
			case "f": {
				ObjectNode o = M.createObjectNode();
				ArrayNode f = o.putArray("f");
				for (Node n : nodes.values()) {
					if (n.u.equals(user)) {
						f.add(json(n));
					}
				}
				// The share lists stay empty because this stub keeps no shares; the real service
				// fills "ok" and "s" with share keys and outgoing shares once the account has
				// shared folders.
				o.putArray("ok");
				o.putArray("s");
				o.putArray("u");
				return o;
			}
			case "u": {
				long s = c.path("s").asLong(-1);
				if (s < 0) {
					return -2;
				}
				Upload u = new Upload();
				u.data = new byte[(int) s];
				String token = b64(random(12));
				uploads.put(token, u);
				return M.createObjectNode().put("p", base + "/ul/" + token);
			}
			case "p":
				return create(c, user);
		}
		Node n = nodes.get(c.path("n").asText());
		if (n == null) {
			return -9;
		}
		if (!n.u.equals(user)) {
			return -11;
		}
		switch (a) {
			case "m": {
				Node t = nodes.get(c.path("t").asText());
				if (t == null) {
					return -9;
				}
				if (!t.u.equals(user)) {
					return -11;
				}
				for (Node up = t; up != null; up = up.p == null ? null : nodes.get(up.p)) {
					if (up == n) {
						return -2;
					}
				}
				n.p = t.h;
				return 0;
			}
			case "d":
				delete(n);
				return 0;
			case "a":
				if (!c.hasNonNull("attr")) {
					return -2;
				}
				n.a = c.get("attr").asText();
				if (c.hasNonNull("key")) {
					n.k = key(user, c.get("key").asText());
				}
				return 0;
			case "g":
				return get(n);
			case "l":
				for (Map.Entry<String, String> e : links.entrySet()) {
					if (e.getValue().equals(n.h)) {
						return e.getKey();
					}
				}
				String ph = b64(random(6));
				links.put(ph, n.h);
				return ph;
		}
		return -2;
	}

	/** Session id: 43 random bytes, padded at random to one byte less than the modulus, RSA-encrypted. */
	private Object login(JsonNode c) {
		if (!email.equals(c.path("user").asText()) || !userHandle.equals(c.path("uh").asText())) {
			return -9;
		}
		byte[] m = random((rsa.getModulus().bitLength() + 7) / 8 - 1);
		m[0] |= 1;
		sessions.put(b64(Arrays.copyOf(m, 43)), userHandle);
		BigInteger csid = new BigInteger(1, m).modPow(rsa.getPublicExponent(), rsa.getModulus());
		return M.createObjectNode().put("k", k).put("privk", privk).put("csid", b64(mpi(csid)));
	}

	/** New folders ("xxxxxxxx" or no h) and files (h a completion handle) under parent t. */
	private Object create(JsonNode c, String user) {
		Node parent = nodes.get(c.path("t").asText());
		if (parent == null) {
			return -9;
		}
		if (!parent.u.equals(user)) {
			return -11;
		}
		ObjectNode o = M.createObjectNode();
		ArrayNode f = o.putArray("f");
		for (JsonNode d : c.path("n")) {
			byte[] data = completed.remove(d.path("h").asText());
			int t = d.path("t").isNumber() ? d.get("t").asInt() : data != null ? 0 : 1;
			if (t == 0 && data == null || !d.hasNonNull("a") || !d.hasNonNull("k")) {
				return -2;
			}
			Node n = add(parent.h, user, t, d.get("a").asText(), key(user, d.get("k").asText()));
			n.data = t == 0 ? data : null;
			n.s = t == 0 ? data.length : 0;
			f.add(json(n));
		}
		return f.size() == 0 ? -2 : o;
	}

	private Object get(Node n) {
		if (n.t != 0) {
			return -2;
		}
		return M.createObjectNode().put("g", base + "/dl/" + n.h).put("s", n.s).put("at", n.a);
	}

	private void delete(Node n) {
		for (Node c : new ArrayList<>(nodes.values())) {
			if (n.h.equals(c.p)) {
				delete(c);
			}
		}
		nodes.remove(n.h);
		links.values().remove(n.h);
	}

	private Node add(String parent, String user, int t, String a, String k) {
		Node n = new Node();
		do {
			n.h = b64(random(6));
		} while (nodes.containsKey(n.h));
		n.p = parent;
		n.u = user;
		n.t = t;
		n.a = a;
		n.k = k;
		n.ts = System.currentTimeMillis() / 1000;
		nodes.put(n.h, n);
		return n;
	}

	private static ObjectNode json(Node n) {
		ObjectNode o = M.createObjectNode().put("h", n.h);
		if (n.p != null) {
			o.put("p", n.p);
		}
		o.put("u", n.u).put("t", n.t);
		if (n.a != null) {
			o.put("a", n.a).put("k", n.k);
		}
		if (n.t == 0) {
			o.put("s", n.s);
		}
		return o.put("ts", n.ts);
	}

	/** POST of a chunk to /ul/TOKEN/OFFSET; the answer completing the file is its completion handle (never led by "-", read as an error). */
	private void upload(HttpExchange x) throws IOException {
		String[] path = x.getRequestURI().getPath().split("/");
		byte[] body = x.getRequestBody().readAllBytes();
		String answer = "";
		synchronized (this) {
			Upload u = path.length == 4 ? uploads.get(path[2]) : null;
			long offset = u == null ? 0 : Long.parseLong(path[3]);
			if (u == null) {
				answer = "-9";
			} else if (offset < 0 || offset + body.length > u.data.length) {
				answer = "-2";
			} else {
				System.arraycopy(body, 0, u.data, (int) offset, body.length);
				u.got += body.length;
				if (u.got >= u.data.length) {
					uploads.remove(path[2]);
					do {
						answer = b64(random(27));
					} while (answer.startsWith("-"));
					completed.put(answer, u.data);
				}
			}
		}
		send(x, answer.getBytes(StandardCharsets.UTF_8));
	}

	/** GET /dl/HANDLE: the file's stored bytes. */
	private void download(HttpExchange x) throws IOException {
		// The whole path after "/dl/" is taken as the handle, so a byte range appended as
		// "/START-END" (which the real service's download URLs accept) becomes part of the handle
		// here and the request gets 404.
		byte[] data = bytesOf(x.getRequestURI().getPath().substring(4));
		if (data == null) {
			x.sendResponseHeaders(404, -1);
			x.close();
		} else {
			send(x, data);
		}
	}

	private static void send(HttpExchange x, byte[] body) throws IOException {
		x.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		try (OutputStream o = x.getResponseBody()) {
			o.write(body);
		}
	}

	private static String param(String query, String name) {
		if (query != null) {
			for (String p : query.split("&")) {
				if (p.startsWith(name + "=")) {
					return p.substring(name.length() + 1);
				}
			}
		}
		return null;
	}

	private static String key(String user, String k) {
		return k.contains(":") ? k : user + ":" + k;
	}

	/** The first key pair's key, decrypted with the master key. */
	private byte[] nodeKey(Node n) {
		String pair = n.k.split("/")[0];
		return crypt("ECB", Cipher.DECRYPT_MODE, masterKey, null, unb64(pair.substring(pair.indexOf(':') + 1)));
	}

	/** A folder key as is; a file key's halves XORed. */
	private static byte[] aesKey(byte[] key) {
		byte[] r = Arrays.copyOf(key, 16);
		for (int i = 16; i < key.length; i++) {
			r[i - 16] ^= key[i];
		}
		return r;
	}

	private static byte[] passwordKey(String password) throws GeneralSecurityException {
		byte[] pw = words(password);
		Cipher[] keys = new Cipher[(pw.length + 15) / 16];
		for (int i = 0; i < keys.length; i++) {
			keys[i] = ecb(Arrays.copyOfRange(pw, i * 16, i * 16 + 16));
		}
		byte[] s = ByteBuffer.allocate(16).putInt(0x93C467E3).putInt(0x7DB0C7A4).putInt(0xD1BE3F81).putInt(0x0152CB56).array();
		for (int r = 0; r < 65536; r++) {
			for (Cipher c : keys) {
				s = c.doFinal(s);
			}
		}
		return s;
	}

	private static String userHandle(byte[] passwordKey, String email) throws GeneralSecurityException {
		byte[] e = words(email), h = new byte[16];
		for (int i = 0; i < e.length; i++) {
			h[i % 16] ^= e[i];
		}
		Cipher c = ecb(passwordKey);
		for (int r = 0; r < 16384; r++) {
			h = c.doFinal(h);
		}
		return b64(ByteBuffer.allocate(8).put(h, 0, 4).put(h, 8, 4).array());
	}

	private static byte[] words(String text) {
		byte[] b = text.getBytes(StandardCharsets.UTF_8);
		return Arrays.copyOf(b, (b.length + 3) / 4 * 4);
	}

	private static Cipher ecb(byte[] key) throws GeneralSecurityException {
		Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
		return c;
	}

	private static byte[] crypt(String mode, int direction, byte[] key, byte[] iv, byte[] data) {
		try {
			Cipher c = Cipher.getInstance("AES/" + mode + "/NoPadding");
			if (iv == null) {
				c.init(direction, new SecretKeySpec(key, "AES"));
			} else {
				c.init(direction, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
			}
			return c.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Bit count (2 bytes), then the unsigned big-endian bytes. */
	private static byte[] mpi(BigInteger i) {
		byte[] b = i.toByteArray();
		int n = (i.bitLength() + 7) / 8;
		return ByteBuffer.allocate(n + 2).putShort((short) i.bitLength()).put(b, b.length - n, n).array();
	}

	private static byte[] random(int n) {
		byte[] b = new byte[n];
		RND.nextBytes(b);
		return b;
	}

	private static String b64(byte[] b) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
	}

	private static byte[] unb64(String s) {
		return Base64.getUrlDecoder().decode(s);
	}
}
