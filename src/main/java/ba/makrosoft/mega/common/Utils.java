/*
 * Helpers for a cloud file client: check and split shared download links, total item counts and
 * byte sizes of remote resource trees or local folders into DownloadDescription objects, format
 * sizes, dates and percentages, and map file names to thumbnail kinds, MIME types and a text flag.
 * Sync state lives in SharedPreferences: readSyncList decodes the JSON list stored under
 * "synced_folders", and removeSync rewrites that list and deletes per-file keys made of the user
 * key followed by an absolute path. Paired setup and disable methods manage repeating alarms that
 * start ToCloudSyncService and FromCloudSyncService; each setup cancels its alarm first, so
 * calling it again replaces the schedule instead of adding a second one.
 */
package ba.makrosoft.mega.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;

import ba.makrosoft.mega.model.DownloadDescription;
import ba.makrosoft.mega.model.DownloadInfo;
import ba.makrosoft.mega.model.ResourceTree;
import ba.makrosoft.mega.model.SyncDirectory;
import ba.makrosoft.mega.model.SyncDirectoryList;
import ba.makrosoft.mega.model.ThumbType;
import ba.makrosoft.mega.services.FromCloudSyncService;
import ba.makrosoft.mega.services.ToCloudSyncService;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.http.util.CharArrayBuffer;

public class Utils {

    /**
     * Lower-case extensions that isText treats as plain text, filled once by the static block
     * below. getExtension lower-cases before lookup, so any entry added here must be lower case or
     * it can never match.
     */
    private static Set<String> textExtensions = new HashSet<String>();

    static {
        textExtensions.add("asp");
        textExtensions.add("awk");
        textExtensions.add("bat");
        textExtensions.add("btm");
        textExtensions.add("c");
        textExtensions.add("cmd");
        textExtensions.add("cpp");
        textExtensions.add("csv");
        textExtensions.add("cxx");
        textExtensions.add("dpc");
        textExtensions.add("dpj");
        textExtensions.add("dtd");
        textExtensions.add("h");
        textExtensions.add("hdl");
        textExtensions.add("hpp");
        textExtensions.add("hrc");
        textExtensions.add("html");
        textExtensions.add("hxx");
        textExtensions.add("inc");
        textExtensions.add("inf");
        textExtensions.add("ini");
        textExtensions.add("inl");
        textExtensions.add("ins");
        textExtensions.add("java");
        textExtensions.add("js");
        textExtensions.add("jsp");
        textExtensions.add("kdelnk");
        textExtensions.add("l");
        textExtensions.add("lng");
        textExtensions.add("lnx");
        textExtensions.add("log");
        textExtensions.add("mac");
        textExtensions.add("map");
        textExtensions.add("mk");
        textExtensions.add("mod");
        textExtensions.add("nt2");
        textExtensions.add("pl");
        textExtensions.add("plc");
        textExtensions.add("plf");
        textExtensions.add("pm");
        textExtensions.add("pmk");
        textExtensions.add("rc");
        textExtensions.add("res");
        textExtensions.add("s");
        textExtensions.add("sbl");
        textExtensions.add("scp");
        textExtensions.add("sh");
        textExtensions.add("src");
        textExtensions.add("txt");
        textExtensions.add("unx");
        textExtensions.add("url");
        textExtensions.add("xml");
        textExtensions.add("xrb");
        textExtensions.add("y");
        textExtensions.add("yxx");
        textExtensions.add("rb");
        textExtensions.add("properties");
        textExtensions.add("cfg");
    }

    /**
     * Returns resource name from provided absolute path
     */
    public static String getFileName(String path) {

        String ret = null;
        // A null path yields null rather than an empty string.
        if (path == null) return ret;
        // Example: "/a/b/c.txt" gives "c.txt", a path with no slash is returned whole, and a
        // trailing slash gives "".
        int i = path.lastIndexOf('/');

        ret = path;

        if (i != -1) {
            ret = path.substring(i + 1, path.length());
        }

        return ret;

    }

    /**
     * Get file extension from provided file path
     */
    public static String getExtension(String full) {

        // Null or dot-less input gives "". The last dot anywhere in the string is used, so
        // "Photo.JPG" gives "jpg" and "v1.2/readme" gives "2/readme".
        if (full == null)
            return "";

        return full.lastIndexOf('.') != -1 ? full
                .substring(full.lastIndexOf('.') + 1, full.length())
                .toLowerCase(Locale.getDefault()) : "";

    }

    /**
     * A link passes only when splitting on "!" gives at least three parts: a fixed prefix compared
     * case-insensitively, a handle of at least 8 characters and a key of at least 36 characters.
     * Parts after the third are ignored.
     */
    public static boolean validateDownloadLink(String link) {

        if (link == null || link.length() == 0) {
            return false;
        }

        // String.split drops trailing empty strings, so a link ending in "!" with nothing after it
        // yields only two parts and fails the count check.
        String[] splitParts = link.split("!");

        if (splitParts.length < 3) {
            return false;
        }

        if (!splitParts[0].equalsIgnoreCase("https://mega.co.nz/#")) {
            return false;
        }

        if (splitParts[1].length() < 8) {
            return false;
        }

        if (splitParts[2].length() < 36) {
            return false;
        }

        return true;
    }

    /**
     * Parse provided decrypted file link information
     */
    public static DownloadInfo parseDownloadLink(String downloadLink) {

        // No checks here: the link is expected to have passed validateDownloadLink, and fewer than
        // three parts throws ArrayIndexOutOfBoundsException.
        String[] splitParts = downloadLink.split("!");

        DownloadInfo ret = new DownloadInfo();

        ret.setHandle(splitParts[1]);
        ret.setKey(splitParts[2]);

        return ret;

    }

    /**
     * Walks through hierarchy tree structure and counts all files and folders
     * inside all files and folders
     */
    public static Integer getCount(ResourceTree resource) {

        // Counts every descendant, folders and files alike, but not the root. Example: a folder
        // holding one subfolder with two files gives 1 + 2 = 3.
        Integer count = 0;

        for (ResourceTree rt : resource.getChildren()) {

            count++;

            count += getCount(rt);

        }

        return count;

    }

    /**
     * Unlike the tree version, this counts only files, never directories, and skips any name
     * starting with "." at every level, including the root. Example: a folder with a.txt, .hidden
     * and sub/b.txt gives 2; a plain file passed directly gives 1.
     */
    public static Integer getCount(File resource) {

        Integer count = 0;

        if (resource.getName().startsWith(".")) {
            return count;
        }

        if (resource.isFile()) {
            return 1;
        }

        if (resource.isDirectory()) {

            File[] files = resource.listFiles();

            if (files != null) {
                for (File f : files) {
                    count += getCount(f);
                }
            }

        }

        return count;

    }

    /**
     * Walks through hierarchy tree structure and gets size of all files inside
     * files and folders
     */
    public static Long getSize(ResourceTree resource) {

        // Adds the size of each child marked as a file whose size is present, then recurses into
        // every child to add its descendants. The root's own size is never included.
        Long size = 0L;

        for (ResourceTree rt : resource.getChildren()) {

            if (rt.isFile() && rt.getDescriptor() != null && rt.getDescriptor().getS() != null) {
                size += rt.getDescriptor().getS();
            }

            size += getSize(rt);

        }

        return size;

    }

    /**
     * Walks through local file structure and gets size of all readable files
     * inside files and folders, skipping hidden ones
     */
    public static Long getSize(File f) {

        // A hidden root returns 0. A file passed directly counts only if readable; unreadable
        // files inside folders add nothing instead of failing.
        Long size = 0L;

        // skip hidden files
        if (f.getName().startsWith(".")) {
            return size;
        }

        if (f.isDirectory()) {
            File[] files = f.listFiles();
            if (files != null) {
                for (File file : files) {

                    // skip hidden files
                    if (file.getName().startsWith(".")) {
                        continue;
                    }

                    if (file.isFile() && file.canRead()) {
                        size += file.length();
                    }

                    if (file.isDirectory()) {
                        size += getSize(file);
                    }
                }
            }
        } else {
            if (f.canRead()) {
                size += f.length();
            }
        }

        return size;

    }

    /**
     * Generates download description which holds info on total size and total
     * object count for selected download task
     */
    public static DownloadDescription getDownloadDescription(ResourceTree rt) {

        DownloadDescription ret = new DownloadDescription();

        // Type 1 is treated as a folder: its descendants are counted and summed, and the folder
        // itself is not counted. Any other type counts as one item with its own size. The
        // descriptor must be non-null.
        if (rt.getDescriptor().getT() == 1) {

            ret.setItemCount(getCount(rt));
            ret.setItemsSize(getSize(rt));

        } else {
            ret.setItemCount(1);
            ret.setItemsSize(rt.getDescriptor().getS());
        }

        return ret;

    }

    /**
     * Sums each entry in the same way as the single-tree version. Example: a file of 10 bytes plus
     * a folder with two 5-byte files gives 3 items and 20 bytes.
     */
    public static DownloadDescription getDownloadDescription(List<ResourceTree> treeList) {

        DownloadDescription ret = new DownloadDescription();

        int totalCount = 0;
        long totalSize = 0;

        for (ResourceTree resourceTree : treeList) {

            if (resourceTree.getDescriptor().getT() == 1) {

                totalCount += getCount(resourceTree);
                totalSize += getSize(resourceTree);
            } else {
                totalCount++;
                totalSize += resourceTree.getDescriptor().getS();
            }
        }

        ret.setItemCount(totalCount);
        ret.setItemsSize(totalSize);

        return ret;

    }

    /**
     * Generates upload description which holds info on total size and total
     * object count for selected upload task
     */
    public static DownloadDescription getUploadDescription(String filePath) {

        DownloadDescription desc = new DownloadDescription();

        // A path that does not exist is neither a directory nor readable, so it falls to the else
        // branch and reports 1 item of 0 bytes.
        File f = new File(filePath);

        if (f.isDirectory()) {
            desc.setItemCount(getCount(f));
            desc.setItemsSize(getSize(f));
        } else {
            desc.setItemCount(1);
            desc.setItemsSize(f.length());
        }

        return desc;

    }

    /**
     * Checks network and charging preferences to decide whether sync process
     * should be carried out
     */
    public static boolean proceedWithSync(SharedPreferences sp, Context context) {

        // Both conditions must hold: the required network type (Wi-Fi only or any) is online, and,
        // if charging is required, the stored "p_charging" flag is true. The charging state comes
        // from that preference rather than from the system, so it is only as current as the last
        // write to it.
        Boolean proceed = false;

        Boolean onlyWifi = sp.getBoolean("wifi_conn", false);
        Boolean onlyWhenCharging = sp.getBoolean("s_o_w_c", false);
        Boolean isPhoneCharging = sp.getBoolean("p_charging", false);

        Boolean isNetworkAvailable = false;

        if (onlyWifi) {
            isNetworkAvailable = AppStatus.getInstance(context).isWiFiOnline(context);
        } else {
            isNetworkAvailable = AppStatus.getInstance(context).isOnline(context);
        }

        if (isNetworkAvailable) {
            if (onlyWhenCharging) {
                if (!isPhoneCharging) {
                    Log.i("UTILS", "Sync will not be performed " + "since phone is not charging currently!");
                }
                proceed = isPhoneCharging;
            } else {
                proceed = true;
            }
        }

        return proceed;

    }

    /**
     * Steps, in order: read the list; if it is empty, clear "sync_enabled" and stop; find the
     * entry matching both path and user key, and if there is none, write nothing; otherwise remove
     * it, store the re-serialized list, turn sync off when no entries remain, and clear the
     * per-file keys. All of these go through one editor, so nothing is saved unless commit is
     * reached.
     */
    public static void removeSync(String folderPath, SharedPreferences sp, ObjectMapper mapper, String userKey) {

        SharedPreferences.Editor edit = sp.edit();

        SyncDirectoryList folderList = readSyncList(sp);

        if (folderList.getSyncedDirectories().isEmpty()) {
            edit.putBoolean("sync_enabled", false);
            edit.commit();
            return;
        }

        SyncDirectory toRemove = null;

        for (SyncDirectory directory : folderList.getSyncedDirectories()) {

            if (directory.getAbsolutePath().equals(folderPath) && directory.getUserKey().equals(userKey)) {
                toRemove = directory;
                break;
            }
        }

        // No match means the editor is dropped uncommitted, so the stored list and flags stay as
        // they were.
        if (toRemove == null) return;

        try {

            folderList.getSyncedDirectories().remove(toRemove);
            edit.putString("synced_folders", mapper.writeValueAsString(folderList));

            //disable sync checks
            if (folderList.getSyncedDirectories().size() == 0) {

                edit.putBoolean("sync_enabled", false);

            }

            removeSyncRecursive(new File(folderPath), toRemove.getUserKey(), edit);

            edit.commit();

        } catch (Exception e) {
            // A serialization failure lands here before commit, so none of the pending edits are
            // saved.
            e.printStackTrace();
        }

    }

    /**
     * Per-file keys are the user key joined directly to the absolute path with no separator. Only
     * paths still on disk are visited, so keys for files already deleted are not removed.
     */
    private static void removeSyncRecursive(File folder, String userKey, SharedPreferences.Editor edit) {

        //delete sync for self
        edit.remove(userKey + folder.getAbsolutePath());

        if (folder.isDirectory()) {

            File[] files = folder.listFiles();

            if (files != null) {

                for (File f : files) {
                    if (f.isDirectory()) {
                        removeSyncRecursive(f, userKey, edit);
                    } else {
                        edit.remove(userKey + f.getAbsolutePath());
                    }
                }

            }
        }
    }

    /**
     * Reads and returns list of synced directories, if any
     */
    public static SyncDirectoryList readSyncList(SharedPreferences preferences) {

        // A missing key defaults to "", which gives an empty list.
        String syncedDirectoryList = preferences.getString("synced_folders", "");

        SyncDirectoryList ret = new SyncDirectoryList();

        if (syncedDirectoryList.length() > 0) {

            ObjectMapper mapper = getJSONMapper();

            try {
                // Parse failures are swallowed, so unreadable JSON looks the same as having no
                // synced folders.
                ret = mapper.readValue(syncedDirectoryList, SyncDirectoryList.class);
            } catch (Exception e) {
            }

        }

        return ret;

    }

    /**
     * Returns human readable size representation for view
     */
    public static String parseSize(Long size) {

        // Each unit divides by 1024, and cleanDecimal cuts the result to one decimal. Example:
        // 1536 gives 1.5 and "1.5 KB"; 1023 gives "1023 B".
        if (size == null)
            return "0 B";

        String ret;

        if (size < 1024) {
            ret = cleanDecimal(String.valueOf(size)) + " B";
        } else {

            Double sizeInKB = size / 1024.0;

            if (sizeInKB > 0 & sizeInKB < 1024) {

                ret = cleanDecimal(String.valueOf(sizeInKB)) + " KB";

            } else {

                Double sizeInMB = sizeInKB / 1024;

                // The step to GB happens at 1000 MB, not 1024, so 1000 MB shows as 1000/1024 =
                // 0.976 and then "0.9 GB".
                if (sizeInMB < 1000) {

                    ret = cleanDecimal(String.valueOf(sizeInMB)) + " MB";

                } else {

                    Double sizeInGB = sizeInMB / 1024;

                    ret = cleanDecimal(String.valueOf(sizeInGB)) + " GB";
                }

            }

        }

        return ret;

    }

    /**
     * The multiplier scales the timestamp to milliseconds, for example 1000 for a value in
     * seconds. A null timestamp throws on unboxing. The output uses the default locale's date-time
     * style.
     */
    public static String parseDate(Long timestamp, long multiplier) {

        DateFormat dateFormat = SimpleDateFormat.getDateTimeInstance();

        return dateFormat.format(new Date(timestamp * multiplier));

    }

    /**
     * Keeps at most one digit after the point and cuts rather than rounds: "2.99" gives "2.9".
     * Strings without a point come back unchanged.
     */
    public static String cleanDecimal(String decimal) {

        String ret;

        if (decimal.indexOf('.') != -1) {

            ret = decimal.substring(0, decimal.indexOf('.') + 2);

        } else {
            ret = decimal;
        }

        return ret;

    }

    /**
     * Only png, jpg and bmp map to IMAGE and only 3gp, mp4 and mkv map to VIDEO. The extension is
     * lower-cased first, so "A.JPG" is IMAGE, while "jpeg" or a missing extension gives NONE.
     */
    public static ThumbType getThumbType(String resourceName) {

        ThumbType ret = ThumbType.NONE;

        String extension = getExtension(resourceName);

        if (extension.length() == 0) {
            return ret;
        } else {

            if (extension.equals("png") || extension.equals("jpg") || extension.equals("bmp")) {

                ret = ThumbType.IMAGE;

            } else if (extension.equals("3gp") || extension.equals("mp4") || extension.equals("mkv")) {

                ret = ThumbType.VIDEO;

            }

        }

        return ret;
    }

    public static String addNode(String path, String newNode) {

        // Adds a slash only when one is needed: "/a" or "/a/" with "b" both give "/a/b".
        return path.endsWith("/") ? path + newNode : path + "/" + newNode;

    }

    /**
     * Removes last node from provided slash separated path
     */
    public static String removeNode(String path) {
        // Examples: "/a/b" gives "/a", "/a" gives "/", a slash-free "abc" gives "/", and "" stays
        // "".
        String ret = path;
        if (ret.length() == 0)
            return ret;
        if (ret.lastIndexOf('/') == -1) {
            ret = "/";
        } else {
            ret = ret.substring(0, ret.lastIndexOf('/'));
            if (ret.length() <= 0) {
                ret = "/";
            }
        }
        return ret;
    }

    /**
     * Schedules repeating local to cloud synchronization checks
     */
    public static void setupFolderSyncChecks(Context context) {

        // Cancels any existing alarm first so that repeated setup leaves exactly one schedule.
        Utils.disableFolderSyncChecks(context);

        String syncIntervalPref = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("sync_interval", "10");

        // The preference holds minutes as a string. A non-numeric value throws
        // NumberFormatException.
        Integer syncInterval = Integer.valueOf(syncIntervalPref);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent i = new Intent(context, ToCloudSyncService.class);

        // The data URI, target service and request code must match those in
        // disableFolderSyncChecks exactly. PendingIntent matching compares them, and any
        // difference would make cancel miss this alarm.
        Uri data = Uri.withAppendedPath(Uri.parse("megamanager://megamanagersyncup" + "/Id/#"), String.valueOf(12345));
        i.setData(data);

        PendingIntent pending = PendingIntent.getService(context, 12345, i, 0);

        // 10 minutes gives 600000 ms. The product is computed in int before widening to long, so
        // intervals above 35791 minutes overflow.
        long interval = (60 * 1000) * syncInterval;

        // RTC fires the first run right away and does not wake a sleeping device; runs that come
        // due during sleep are delivered on wake.
        am.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), interval, pending);

    }

    public static void disableFolderSyncChecks(Context context) {

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent i = new Intent(context, ToCloudSyncService.class);

        Uri data = Uri.withAppendedPath(Uri.parse("megamanager://megamanagersyncup" + "/Id/#"), String.valueOf(12345));
        i.setData(data);

        // Cancel needs only an intent that matches. FLAG_UPDATE_CURRENT only replaces extras, and
        // this intent has none.
        PendingIntent pi = PendingIntent.getService(context, 12345, i, PendingIntent.FLAG_UPDATE_CURRENT);

        am.cancel(pi);

    }

    public static void setupFromCloudSyncService(Context context) {

        // Same scheme as setupFolderSyncChecks, with its own URI and request code so the two
        // alarms never cancel each other.
        Utils.disableFromCloudSyncService(context);

        String syncIntervalPref = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("sync_interval", "10");

        Integer syncInterval = Integer.valueOf(syncIntervalPref);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent i = new Intent(context, FromCloudSyncService.class);

        Uri data = Uri.withAppendedPath(Uri.parse("megamanager://megamanagersynccloud" + "/Id/#"), String.valueOf(54321));
        i.setData(data);

        PendingIntent pending = PendingIntent.getService(context, 54321, i, 0);

        long interval = (60 * 1000) * syncInterval;

        am.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), interval, pending);

    }

    public static void disableFromCloudSyncService(Context context) {

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent i = new Intent(context, FromCloudSyncService.class);

        Uri data = Uri.withAppendedPath(Uri.parse("megamanager://megamanagersynccloud" + "/Id/#"), String.valueOf(54321));
        i.setData(data);

        // The URI, service and request code mirror setupFromCloudSyncService so that this cancel
        // matches the scheduled alarm.
        PendingIntent pi = PendingIntent.getService(context, 54321, i, PendingIntent.FLAG_UPDATE_CURRENT);

        am.cancel(pi);

    }

    public static ObjectMapper getJSONMapper() {

        // Each call builds a new mapper. Unknown JSON fields are ignored, so stored data with
        // extra properties still reads, and null fields are left out when writing.
        ObjectMapper ret = new ObjectMapper();

        ret.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        ret.setSerializationInclusion(JsonInclude.Include.NON_NULL);

        return ret;

    }

    /**
     * Reads the whole stream into one string. A null stream returns null.
     */
    public static String toString(final InputStream instream) throws Exception {
        if (instream == null) {
            return null;
        }
        int initialCapacity = 4096;
        // ISO-8859-1 maps each byte to exactly one char, so no byte sequence is rejected or merged
        // during decoding.
        String charset = "ISO-8859-1";
        Reader reader = new InputStreamReader(instream, charset);
        // The buffer starts at 4096 chars and grows as chunks of up to 1024 are added.
        CharArrayBuffer buffer = new CharArrayBuffer(initialCapacity);
        try {
            char[] tmp = new char[1024];
            int l;
            while ((l = reader.read(tmp)) != -1) {
                buffer.append(tmp, 0, l);
            }
        } finally {
            // Closing the reader also closes the underlying stream, even when a read fails.
            reader.close();
        }
        return buffer.toString();
    }

    /**
     * Define MIME type for HTTP serve
     */
    public static String getMime(String fileName) {

        String extension = getExtension(fileName);

        // Only these eight video and playlist extensions are recognized. Anything else, mkv
        // included, gives "".
        return extension.equals("flv") ? "video/x-flv" : extension.equals("mp4") ? "video/mp4" : extension
                .equals("m3u8") ? "application/x-mpegURL" : extension.equals("ts") ? "video/MP2T" : extension
                .equals("3gp") ? "video/3gpp" : extension.equals("mov") ? "video/quicktime" : extension
                .equals("avi") ? "video/x-msvideo" : extension.equals("wmv") ? "video/x-ms-wmv" : "";

    }

    /**
     * Generates PNG thumbnail for image or video source, returns destination
     * path or null if no thumbnail was created
     */
    public static String generateThumb(String source, String destination, ThumbType type)
            throws Exception {

        String ret = null;
        Bitmap bitmap = null;

        switch (type) {
            case IMAGE:
                // Images are decoded through BitmapResizer, then center-cropped and scaled by
                // extractThumbnail to exactly 100 by 100.
                Bitmap decodeFile = BitmapResizer.decodeFile(source, 100);
                bitmap = ThumbnailUtils.extractThumbnail(decodeFile, 100, 100);
                break;

            case VIDEO:
                // Video frames come from the platform at micro thumbnail size, which can be null
                // when no frame can be extracted.
                bitmap = ThumbnailUtils.createVideoThumbnail(source, MediaStore.Images.Thumbnails.MICRO_KIND);
                break;

            default:
                break;
        }

        // For NONE, or when decoding gave nothing, no file is written and null is returned.
        // Otherwise any existing file at the destination is overwritten.
        if (bitmap != null) {

            ret = destination;

            FileOutputStream fos = new FileOutputStream(ret);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
        }

        return ret;

    }

    public static String getResourceHandle(ResourceTree tree) {
        // Returns null for a null tree or a tree with no descriptor, so callers must handle null.
        if (tree != null && tree.getDescriptor() != null) {
            return tree.getDescriptor().getH();
        }
        return null;
    }

    public static String getThumbName(String resourceHandle) {
        return "thumb_" + resourceHandle;
    }

    public static boolean isText(String resourceName) {

        // Names without a dot give "", which is not in the set, so they are never treated as text.
        return textExtensions.contains(getExtension(resourceName));

    }

    public static String getPercentageString(Long total, Long partial) {
        // A zero total is reported as complete rather than dividing by zero. A null argument
        // throws on unboxing.
        if (total == 0) {
            return "100%";
        }

        // Example: partial 1 of total 3 gives 33.333 and then "33.3%", since cleanDecimal cuts to
        // one decimal.
        Double d = partial.doubleValue() / total.doubleValue() * 100;

        return cleanDecimal(d.toString()) + "%";
    }

}
