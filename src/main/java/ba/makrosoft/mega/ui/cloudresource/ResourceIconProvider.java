/*
 * Maps cloud resources and file extensions to drawable icons. A single lazily created instance
 * fills a static extension table once. getIcon picks an icon for a ResourceTree from its sync
 * flags, then its descriptor, then its name's extension; the other getIcon looks a bare extension
 * up in the table. Anything not in the table falls back to the unknown icon.
 */
package ba.makrosoft.mega.ui.cloudresource;

import android.content.Context;
import android.graphics.drawable.Drawable;

import ba.makrosoft.mega.R;
import ba.makrosoft.mega.common.Utils;
import ba.makrosoft.mega.model.ResourceTree;

import java.util.HashMap;
import java.util.Map;

public class ResourceIconProvider {

    /**
     * Extension to drawable id, written only by loadData. Keys are lowercase and HashMap lookups
     * are exact, so an extension matches only in that exact case.
     */
    private static Map<String, Integer> mappings;
    private static ResourceIconProvider instance;

    /**
     * Creates the instance on first call, which is also when the table is filled; later calls
     * return the same object.
     */
    public  static ResourceIconProvider getInstance(){
        if (instance == null){
            instance = new ResourceIconProvider();
        }
        return instance;
    }

    private ResourceIconProvider(){
        loadData();
    }

    private static void loadData(){
        mappings = new HashMap<String, Integer>();
        mappings.put("png", R.drawable.m_photo);
        mappings.put("jpg", R.drawable.m_photo);
        mappings.put("bmp", R.drawable.m_photo);
        mappings.put("psd", R.drawable.m_photo);
        mappings.put("mp3", R.drawable.m_sound);
        mappings.put("wav", R.drawable.m_sound);
        mappings.put("amr", R.drawable.m_sound);
        mappings.put("aac", R.drawable.m_sound);
        mappings.put("3gp", R.drawable.m_sound);
        mappings.put("ogg", R.drawable.m_sound);
        mappings.put("waw", R.drawable.m_sound);
        mappings.put("wma", R.drawable.m_sound);
        mappings.put("rar", R.drawable.m_archive);
        mappings.put("zip", R.drawable.m_archive);
        mappings.put("7zip", R.drawable.m_archive);
        mappings.put("gz", R.drawable.m_archive);
        mappings.put("pdf", R.drawable.m_pdf);
        mappings.put("avi", R.drawable.m_video);
        mappings.put("mp4", R.drawable.m_video);
        mappings.put("mkv", R.drawable.m_video);
        mappings.put("mov", R.drawable.m_video);
        mappings.put("cam", R.drawable.m_video);
        mappings.put("flv", R.drawable.m_video);
        mappings.put("m4v", R.drawable.m_video);
        mappings.put("mpeg", R.drawable.m_video);
        mappings.put("mpg", R.drawable.m_video);
        mappings.put("mpe", R.drawable.m_video);
        mappings.put("rm", R.drawable.m_video);
        mappings.put("svi", R.drawable.m_video);
        mappings.put("wmv", R.drawable.m_video);
        mappings.put("txt", R.drawable.m_txt);
        mappings.put("doc", R.drawable.m_txt);
        mappings.put("docx", R.drawable.m_txt);
        mappings.put("log", R.drawable.m_txt);
        mappings.put("properties", R.drawable.m_txt);
        mappings.put("cfg", R.drawable.m_txt);
        mappings.put("conf", R.drawable.m_txt);
        mappings.put("sql", R.drawable.m_src);
        mappings.put("java", R.drawable.m_src);
        mappings.put("c", R.drawable.m_src);
        mappings.put("cpp", R.drawable.m_src);
        mappings.put("xml", R.drawable.m_src);
        mappings.put("json", R.drawable.m_src);
        mappings.put("php", R.drawable.m_src);
        mappings.put("jsp", R.drawable.m_src);
        mappings.put("ps", R.drawable.m_src);
        mappings.put("js", R.drawable.m_src);
        mappings.put("py", R.drawable.m_src);
        mappings.put("rb", R.drawable.m_src);
        mappings.put("exe", R.drawable.m_exe);
        mappings.put("bat", R.drawable.m_exe);
        mappings.put("sh", R.drawable.m_exe);
        mappings.put("bin", R.drawable.m_exe);
        mappings.put("msi", R.drawable.m_exe);
        // The empty-extension entry gives the same icon as the null fallback in both getIcon
        // methods.
        mappings.put("", R.drawable.m_unknown);
    }

    /**
     * Checks run in a fixed order and the first match wins: downstream-synced, upstream-synced, no
     * descriptor, T equal to 1 (shared or plain folder), then extension lookup. A shared folder
     * that is also synced therefore shows the sync icon.
     */
    public Drawable getIcon(ResourceTree resourceTree, Context context){
        Drawable drawable = null;
        if (resourceTree.getSyncedDownstream()){
            drawable = context.getResources().getDrawable(R.drawable.m_ctm_folder);
        }else if (resourceTree.getSyncedUpstream()){
            drawable = context.getResources().getDrawable(R.drawable.m_mtc_folder);
        }else if (resourceTree.getDescriptor() == null) {
            drawable = context.getResources().getDrawable(R.drawable.m_back);
        }else if (resourceTree.getDescriptor().getT() == 1){
            if (resourceTree.getIsShare()){
                drawable = context.getResources().getDrawable(R.drawable.m_shared_folder);
            }else {
                drawable = context.getResources().getDrawable(R.drawable.m_default_folder);
            }
        }else {
            // For a name such as photo.png, if Utils.getExtension yields png, the table gives the
            // photo icon; an extension with no entry gives the unknown icon.
            Integer iconResource = mappings.get(Utils.getExtension(resourceTree.getResourceName()));
            if (iconResource != null){
                drawable = context.getResources().getDrawable(iconResource);
            }else {
                drawable = context.getResources().getDrawable(R.drawable.m_unknown);
            }
        }
        return drawable;
    }

    /**
     * Same table lookup and fallback as the last branch above, without the sync or folder checks,
     * for callers that only have an extension.
     */
    public Drawable getIcon (String extension, Context ctx){
        Drawable drawable = null;
        Integer iconResource = mappings.get(extension);
        if (iconResource != null){
            drawable = ctx.getResources().getDrawable(iconResource);
        }else {
            drawable = ctx.getResources().getDrawable(R.drawable.m_unknown);
        }
        return drawable;
    }
}
