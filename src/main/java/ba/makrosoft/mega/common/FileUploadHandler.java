package ba.makrosoft.mega.common;

import android.util.Log;

import ba.makrosoft.mega.model.ChunkRequest;

/**
 * Sends chunks in parallel with at most four uploads in flight; a failure in any worker is kept
 * and rethrown to the caller.
 */
public class FileUploadHandler {
	
	private static final Integer MAX_PROCESSING = 4;
	
	private static final Integer SLEEP_TIME = 1000;
	
	private volatile Integer processingCount = 0;
	
	private Long total = 0l;
	private volatile Integer processedChunks = 0;
	private volatile Exception lastException;
	private HTTPClient client;
	private ProgressHandler progressHandle;
	private String handle;
	private BackgroundTaskManager taskManager;
	private String baseUrl;
	
	public FileUploadHandler(HTTPClient client,ProgressHandler progressHandle,String baseUrl) {
		this.client = client;
		this.progressHandle = progressHandle;
		this.taskManager = BackgroundTaskManager.getInstance();
		this.baseUrl = baseUrl;
	}
	
	/**
	 * Blocks the caller, polling once a second, until a worker slot frees; the wait gives up the
	 * lock, so finishing workers can free their slots meanwhile.
	 */
	public synchronized void uploadChunk(ChunkRequest request) throws Exception {
		while(true) {
			/* wait for a free worker */
			if(processingCount < MAX_PROCESSING) {
				processingCount++;
				taskManager.submit(new AsyncChunkUpload(request));
				break;
			}
			
			/* no free worker... just sleep for a while */
			Log.d("UPLOAD_HANDLER","Waiting for upload worker...");
			wait(SLEEP_TIME);
			
			/* see if failure occurred? */
			if(lastException != null) {
				throw lastException;
			}
		}
	}
	
	public String getHandle() {
		return handle;
	}
	
	class AsyncChunkUpload implements Runnable {
		
		private ChunkRequest chunk;
		
		public AsyncChunkUpload(ChunkRequest chunk) {
			this.chunk = chunk;
		}

		@Override
		public void run() {
			try {
				// The URL is the base URL followed by "/" and the chunk offset, e.g. base +
				// "/1048576".
				String answer = client.uploadFileChunk(baseUrl.concat("/").concat(String.valueOf(chunk.getOffset())), chunk.getPayload());
				/* only the chunk that completes the file is answered with the handle */
				if(answer != null && answer.length() > 0) {
					handle = answer;
				}
				
				/* one process more completed successfully */
				synchronized(FileUploadHandler.this) {
					processingCount--;
					processedChunks++;
				}
				
				/* if there is a progress handle, update */
				if(progressHandle != null) {
					synchronized(FileUploadHandler.this) {
						total += chunk.getPayload().length;
					}
					// Percent of the whole file sent, e.g. 2 MB of 8 MB gives 25.
					int curProgress = Double.valueOf((total.doubleValue() / progressHandle.getSize().doubleValue())*100).intValue();
					progressHandle.updateProgress(curProgress, Utils.parseSize(total) + "/" + Utils.parseSize(progressHandle.getSize()));
				}
			}
			catch (Exception e) {
				Log.e("UPLOAD_HANDLER","Failure occurred, reason: " + ((e.getMessage() != null)?e.getMessage():"NULL Reason!"));
				/* rethrown by uploadChunk while waiting for a worker, or by getProcessedCount */
				lastException = e;
			}
		}
	}
	
	/**
	 * Callers poll this until it reaches the number of chunks submitted; it throws once any chunk
	 * has failed.
	 */
	public Integer getProcessedCount() throws Exception {
		if(lastException != null) {
			throw lastException;
		}
		
		return processedChunks;
	}
}
