package ba.makrosoft.mega.common;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.ImageView;

import ba.makrosoft.mega.model.ThumbType;

import java.io.FileOutputStream;
import java.lang.ref.WeakReference;

/**
 * Makes a thumbnail off the UI thread, writes it as PNG to params[1] and shows it in the bound
 * ImageView. Across all instances at most two tasks generate at once.
 */
public class ThumbGeneratorTask extends AsyncTask<String, Void, Bitmap> {
	
    private String url;
    private final WeakReference<ImageView> imageViewReference;
    private static Integer runningTasks = 0;

    public ThumbGeneratorTask(ImageView imageView, String url) {
    	
        // Use a WeakReference to ensure the ImageView can be garbage collected
        imageViewReference = new WeakReference<ImageView>(imageView);
        // The tag marks which url this view is waiting for; the result is dropped if the view has
        // been reused for another url in the meantime.
        imageView.setTag(url);
        this.url = url;
    }

    /**
     * Must follow every successful canSubmit, or a slot is lost for good.
     */
    public synchronized static void decrementRunning() {
    	
    	ThumbGeneratorTask.runningTasks--;
    }
    
    /**
     * Checks and takes a slot in one synchronized step, so two threads cannot both see a count
     * below 2 and go over the limit.
     */
    public synchronized static boolean canSubmit() {
    	
    	boolean ret = false;
    	if (ThumbGeneratorTask.runningTasks < 2) {
    		
    		ThumbGeneratorTask.runningTasks++;
    		ret = true;
    	}
    	
    	return ret;
    }
    
    // Generate thumbnail in background and store it to the target path.
    @Override
    protected Bitmap doInBackground(String... params) {

    	// If there is no available slot wait for it to become free
    	while (!ThumbGeneratorTask.canSubmit()) {
    		
    		try {
				Thread.sleep(500);
				Log.d("ASYNC_THUMB_MAKER", "Waiting for thumb worker slot...");
			} 
    		catch (Exception e) {
				e.printStackTrace();
			}
    	}
    	
    	long start = System.currentTimeMillis();
    	Bitmap result = null;
    	
    	String path = params[0];
		ThumbType type = Utils.getThumbType(path);
		try {
		switch (type) {
			case IMAGE:
				// Decodes at size 100 and then crops the center to 80x80.
				result = ThumbnailUtils.extractThumbnail(BitmapResizer.decodeFile(params[0], 100), 80, 80); 
				break;    			
			case VIDEO:
				// There is no break here, so execution falls into default, which only breaks.
				result = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MICRO_KIND);
			default:
				break;
		}
		}
		catch (Throwable e) {
			// Out of memory is an Error, so Throwable is caught to free the slot below.
			Log.e("ASYNC_THUMB_MAKER", "Failure: " + (e.getMessage()!=null ? e.getMessage() : "Unknown error"));
		}
	
    	if (result != null) {
			FileOutputStream fos = null;
	    	try {
				fos = new FileOutputStream(params[1]);
	            result.compress(Bitmap.CompressFormat.PNG, 100, fos);
	            fos.flush();
	            fos.close();
			}
			catch (Exception e) {
				Log.e("ASYNC_THUMB_MAKER", "Failure: " + (e.getMessage()!=null ? e.getMessage() : "Unknown error"));
				try { if (fos != null) fos.close(); } catch (Exception ignored) { }
			}
    	}
    	
		// Runs even when decoding or writing fails, since exceptions from both are caught above.
		ThumbGeneratorTask.decrementRunning();
		Log.d("ASYNC_THUMB_MAKER", "Thumb generator lasted for (ms): " + (System.currentTimeMillis() - start));
		
		return result;
    }

    // Once the bitmap has been generated set it on the bound imageview.
    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // A cancelled task never sets its bitmap.
        if (isCancelled()) {
            bitmap = null;
        }
        if (imageViewReference != null) {
            ImageView imageView = imageViewReference.get();
            
            // Add bitmap only if ImageView still holds the same tag as path creating task
            if (imageView != null && this.url.equals(imageView.getTag()) && bitmap != null) {
                imageView.setImageBitmap(bitmap);
            }
        }
    }
}
