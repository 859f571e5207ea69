package ba.makrosoft.mega.common;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the device's storage roots: the primary external storage, then the secondary ones the
 * system names in SECONDARY_STORAGE.
 */
public class LocalStorageUtils {

	/**
	 * The primary root always comes first with number 0; each secondary takes its list position,
	 * so the first SD card is 1.
	 */
	public static List<StorageInfo> getStorageList() {
		List<StorageInfo> ret = new ArrayList<StorageInfo>();
		ret.add(new StorageInfo(Environment.getExternalStorageDirectory().getAbsolutePath(), 0));
		String secondary = System.getenv("SECONDARY_STORAGE");
		if (secondary != null) {
			for (String path : secondary.split(File.pathSeparator)) {
				// Empty entries and paths that are not directories are skipped, so the numbers
				// stay contiguous.
				if (path.length() > 0 && new File(path).isDirectory()) {
					ret.add(new StorageInfo(path, ret.size()));
				}
			}
		}
		return ret;
	}

	public static class StorageInfo {

		public final String path;
		/**
		 * 0 marks the primary root; getDisplayName depends on it.
		 */
		private final int number;

		StorageInfo(String path, int number) {
			this.path = path;
			this.number = number;
		}

		/**
		 * "Internal storage" for the primary root, "SD card" and its number for the others.
		 */
		public String getDisplayName() {
			return number == 0 ? "Internal storage" : "SD card " + number;
		}
	}
}
