package ba.makrosoft.mega.common;

import ba.makrosoft.mega.common.client.ErrorProvider;
import ba.makrosoft.mega.model.CreateResourceNodeRequest;
import ba.makrosoft.mega.model.CreateResourceNodeResponse;
import ba.makrosoft.mega.model.DownloadFileRequest;
import ba.makrosoft.mega.model.DownloadFileResponse;
import ba.makrosoft.mega.model.LoginConfirmResponse;
import ba.makrosoft.mega.model.LoginRequest;
import ba.makrosoft.mega.model.LoginResponse;
import ba.makrosoft.mega.model.RenameResourceRequest;
import ba.makrosoft.mega.model.ResourceListingResponse;
import ba.makrosoft.mega.model.SharedFileInfoRequest;
import ba.makrosoft.mega.model.UploadRequest;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;

/**
 * Shared client of the storage API: one JSON command per POST to the API URL, chunk uploads and
 * downloads. The API URL is the system property api.url, read at every request.
 */
public class HTTPClient {

	/**
	 * Used only when the api.url system property is not set.
	 */
	private static final String API_URL = "https://g.api.mega.co.nz/cs";

	private static HTTPClient instance;

	private HttpClient client;
	private ObjectMapper mapper = Utils.getJSONMapper();
	/**
	 * Request ids count up from 0 across all calls and threads; getAndIncrement keeps each one
	 * unique.
	 */
	private AtomicLong sequence = new AtomicLong();

	/**
	 * HTTPS hosts are checked by CustomHostVerifier; up to eight connections per host serve the
	 * parallel chunk uploads.
	 */
	private HTTPClient() {
		client = HttpClientBuilder.create()
				.setSSLSocketFactory(new SSLConnectionSocketFactory(SSLContexts.createDefault(), new CustomHostVerifier()))
				.setMaxConnPerRoute(8)
				.setMaxConnTotal(16)
				.build();
	}

	/**
	 * Synchronized so concurrent first calls build only one client and one connection pool.
	 */
	public static synchronized HTTPClient getInstance() {
		if(instance == null) {
			instance = new HTTPClient();
		}
		return instance;
	}

	public LoginResponse login(LoginRequest request) throws Exception {
		return mapper.treeToValue(request(request, null), LoginResponse.class);
	}

	public LoginConfirmResponse confirmLogin(String sid) throws Exception {
		return mapper.treeToValue(request(command("a", "ug"), sid), LoginConfirmResponse.class);
	}

	public ResourceListingResponse listResources(String sid) throws Exception {
		// The map keeps insertion order, so "a" is always written first.
		return mapper.treeToValue(request(command("a", "f", "c", 1), sid), ResourceListingResponse.class);
	}

	public CreateResourceNodeResponse createResourceNode(CreateResourceNodeRequest request, String sid) throws Exception {
		return mapper.treeToValue(request(request, sid), CreateResourceNodeResponse.class);
	}

	public void moveResource(String handle, String target, String sid) throws Exception {
		request(command("a", "m", "n", handle, "t", target), sid);
	}

	public void delete(String handle, String sid) throws Exception {
		request(command("a", "d", "n", handle), sid);
	}

	public void renameResource(RenameResourceRequest request, String sid) throws Exception {
		request(request, sid);
	}

	public DownloadFileResponse getFileForDownload(String handle, String sid) throws Exception {
		return mapper.treeToValue(request(new DownloadFileRequest(handle), sid), DownloadFileResponse.class);
	}

	public DownloadFileResponse getSharedFileInfo(String publicHandle) throws Exception {
		return mapper.treeToValue(request(new SharedFileInfoRequest(publicHandle), null), DownloadFileResponse.class);
	}

	/**
	 * Returns the public handle as JSON text, quotes included.
	 */
	public String getShareHandle(String handle, String sid) throws Exception {
		return request(command("a", "l", "n", handle), sid).toString();
	}

	public String getUploadUrl(UploadRequest request, String sid) throws Exception {
		return request(request, sid).get("p").asText();
	}

	/**
	 * POSTs one chunk, watched by an HTTPEntityStreamMonitor while it lasts; returns the answer body,
	 * empty until the upload is complete.
	 */
	public String uploadFileChunk(String url, byte[] payload) throws Exception {
		HttpPost post = new HttpPost(url);
		CustomEntity entity = new CustomEntity(payload);
		post.setEntity(entity);
		HTTPEntityStreamMonitor monitor = new HTTPEntityStreamMonitor(entity, post);
		// The monitor runs on its own thread while execute blocks; deactivate in finally stops it
		// on success and failure alike.
		new Thread(monitor).start();
		try {
			HttpEntity answer = client.execute(post).getEntity();
			// Trimmed first, because matches needs the whole body to be the number; a trailing
			// newline would let an error code pass as a handle.
			String body = answer != null ? EntityUtils.toString(answer, "UTF-8").trim() : "";
			// A b64 handle may start with "-" too; only a negative number is an error code.
			if(body.matches("-\\d+")) {
				throw new Exception(ErrorProvider.getErrorMessage(Integer.valueOf(body)));
			}
			return body;
		} finally {
			monitor.deactivate();
		}
	}

	/**
	 * Streams url into target; a progress handler gets percent and "done/total", the byte count in
	 * its total size, and stops the download when canceled.
	 */
	public void download(String url, File target, ProgressHandler progress) throws Exception {
		HttpGet get = new HttpGet(url);
		InputStream in = client.execute(get).getEntity().getContent();
		OutputStream out = new FileOutputStream(target);
		try {
			byte[] buffer = new byte[65536];
			long done = 0;
			// Starts at -1 so the first buffer always reports, even at 0%.
			int percent = -1;
			int read;
			while((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
				done += read;
				if(progress != null) {
					// Checked after each buffer is written; abort drops the connection instead of
					// reading the rest, and the partial file stays in target.
					if(progress.getCancel()) {
						get.abort();
						throw new DownloadCanceledException("Download canceled");
					}
					// Example: 3 MB done of 12 MB gives 25; the handler is called only when the
					// whole percent changes.
					int current = Double.valueOf(((double) done / progress.getSize().doubleValue()) * 100).intValue();
					if(current != percent) {
						percent = current;
						progress.updateProgress(percent, Utils.parseSize(done) + "/" + Utils.parseSize(progress.getSize()));
					}
				}
			}
			if(progress != null) {
				// Added only after the loop ends, so a canceled or failed download adds nothing.
				progress.setTotalSize(progress.getTotalSize() + done);
			}
		} finally {
			out.close();
			in.close();
		}
	}

	/**
	 * Sends [command] to URL?id=N(&sid=SID); returns the command's result, or throws the error text of
	 * a negative number.
	 */
	private JsonNode request(Object command, String sid) throws Exception {
		// Example: the default URL with ?id=0&sid=abc for the first call with a session.
		String url = System.getProperty("api.url", API_URL) + "?id=" + sequence.getAndIncrement() + (sid != null ? "&sid=" + sid : "");
		HttpPost post = new HttpPost(url);
		// The API takes a batch of commands; one command goes as a one-element array and the first
		// answer is taken.
		post.setEntity(new StringEntity(mapper.writeValueAsString(new Object[] { command }), ContentType.APPLICATION_JSON));
		JsonNode answer = mapper.readTree(EntityUtils.toString(client.execute(post).getEntity(), "UTF-8"));
		if(answer.isArray()) {
			answer = answer.get(0);
		}
		// Only an int below zero is an error; 0, positive numbers, text and objects are returned.
		if(answer.isInt() && answer.asInt() < 0) {
			throw new Exception(ErrorProvider.getErrorMessage(answer.asInt()));
		}
		return answer;
	}

	/**
	 * Pairs alternate key then value; an odd count throws ArrayIndexOutOfBoundsException and a
	 * non-String key throws ClassCastException.
	 */
	private static Map<String, Object> command(Object... pairs) {
		Map<String, Object> ret = new LinkedHashMap<String, Object>();
		for(int i = 0; i < pairs.length; i += 2) {
			ret.put((String) pairs[i], pairs[i + 1]);
		}
		return ret;
	}
}
