/*
 * Shows cloud resources as list rows, each with an icon or cached thumbnail, a name and a detail
 * line. refreshSyncData loads sets of synced folder handles for the stored account email. getView
 * copies those marks onto each folder item before asking ResourceIconProvider for its icon. Row
 * highlighting comes from a position set owned by the caller, and missing image thumbnails make
 * the adapter start RemoteThumbService at most once per ten minutes.
 */
package ba.makrosoft.mega.ui.cloudresource;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ba.makrosoft.mega.R;
import ba.makrosoft.mega.common.Utils;
import ba.makrosoft.mega.model.ResourceTree;
import ba.makrosoft.mega.model.ThumbType;
import ba.makrosoft.mega.model.sync.DirectorySync;
import ba.makrosoft.mega.model.sync.FileSync;
import ba.makrosoft.mega.model.sync.SyncType;
import ba.makrosoft.mega.services.RemoteThumbService;
import ba.makrosoft.mega.services.WakefulIntentService;
import ba.makrosoft.mega.sql.DirectorySyncDAO;
import ba.makrosoft.mega.sql.FileSyncDAO;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ResourceListAdapter extends ArrayAdapter<ResourceTree> {
	
	private final LayoutInflater mInflater;
    private ResourceIconProvider iconProvider;
    /**
     * List positions to highlight; the caller keeps the set, so changes there show on the next
     * getView.
     */
    private Set<Integer> checkedIds;
    private String thumbPath;
    private String email;
    /**
     * Time RemoteThumbService was last started by this adapter, in milliseconds; 0 means never.
     */
    private Long thumbServiceStartTS = 0L;
    private Set<String> syncedUpstreamHandles = new HashSet<String>();
    private Set<String> syncedDownstreamHandles = new HashSet<String>();
    private DirectorySyncDAO syncDAO;
    private FileSyncDAO fileSyncDAO;

	/**
	 * Sync handles are loaded here, so folder marks are right from the first getView.
	 */
	public ResourceListAdapter(Context context, Set<Integer> checkedIds) {
		super(context, android.R.layout.simple_list_item_2);
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        iconProvider = ResourceIconProvider.getInstance();
        this.checkedIds = checkedIds;
        thumbPath = context.getCacheDir().getAbsolutePath();
        syncDAO = new DirectorySyncDAO(context);
        fileSyncDAO = new FileSyncDAO(context);
        email = PreferenceManager.getDefaultSharedPreferences(context).getString("email", "");
        refreshSyncData();
	}

	public void setData(List<ResourceTree> data) {
		clear();
		if (data != null) {
			// Locks the incoming list while copying it, so another holder synchronizing on the
			// same list cannot change it mid-copy.
			synchronized(data) {
				for (ResourceTree resource : data) {
					add(resource);
				}
			}
		}
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {       
       ResourceTree res = getItem(position);
       View itemView = convertView;
       if (itemView == null) {
           itemView = mInflater.inflate(R.layout.list, parent, false);
       }
       // Flags are cleared first because the same item may have been marked on an earlier call
       // with older sync sets. Upstream wins if a handle is in both sets.
       res.setSyncedUpstream(false);
       res.setSyncedDownstream(false);
       if (res.isFolder()){
           if (syncedUpstreamHandles.contains(res.getDescriptor().getH())){
               res.setSyncedUpstream(true);
           }else if (syncedDownstreamHandles.contains(res.getDescriptor().getH())){
               res.setSyncedDownstream(true);
           }
       }
       // Highlighting is set before the tag check so that reused views also update it.
       if (this.checkedIds.contains(position)) {
           itemView.setBackgroundColor(Color.parseColor("#6633b5e5"));
       } else {
           itemView.setBackgroundColor(Color.TRANSPARENT);
       }
       // The tag is handle plus name; a matching tag means this view already shows this resource,
       // so only a folder's icon is redrawn, as its sync flags may have changed, and the thumbnail
       // work is skipped.
       if (itemView.getTag() != null && itemView.getTag().toString().equals(Utils.getResourceHandle(res) + String.valueOf(res.getResourceName()))) {
           if (res.isFolder()){
               ((ImageView) itemView.findViewById(R.id.item_imgItemImage)).setImageDrawable(iconProvider.getIcon(res, getContext()));
           }
       } else {
	       itemView.setTag(Utils.getResourceHandle(res) + String.valueOf(res.getResourceName()));       
	       ((TextView) itemView.findViewById(R.id.item_lblDetails)).setText("");
           Drawable thumbDrawable = null;
           ThumbType thumbType = Utils.getThumbType(res.getResourceName());
           if (res.getDescriptor() != null && res.getDescriptor().getT() != null && res.getResourceName() != null && !ThumbType.NONE.equals(thumbType)) {

               File thumbFile = new File(this.thumbPath + "/" + Utils.getThumbName(res.getDescriptor().getH()));
               if (thumbFile.exists()) {
                   thumbDrawable = Drawable.createFromPath(this.thumbPath + "/" + Utils.getThumbName(res.getDescriptor().getH()));
               }else if ((this.thumbServiceStartTS == 0 || System.currentTimeMillis() - this.thumbServiceStartTS > 600000) && ThumbType.IMAGE.equals(thumbType)){
                   Intent intent  = new Intent(this.getContext(), RemoteThumbService.class);
                   WakefulIntentService.sendWakefulWork(this.getContext(), intent);
                   this.thumbServiceStartTS = System.currentTimeMillis();
               }
           }
           // Also covers createFromPath returning null for a file it cannot decode.
           if (thumbDrawable == null) {
               thumbDrawable = iconProvider.getIcon(res, getContext());
           }
           ((ImageView) itemView.findViewById(R.id.item_imgItemImage)).setImageDrawable(thumbDrawable);
           ((TextView) itemView.findViewById(R.id.item_lblName)).setText(res.getResourceName());


           if (res.getDescriptor() != null){
               if (res.getDescriptor().getT() == 1){
                   if (res.getUser() == null){
                       ((TextView) itemView.findViewById(R.id.item_lblDetails)).setText(Utils.parseDate(res.getDescriptor().getTs(), 1000L));
                   }else {
                       ((TextView) itemView.findViewById(R.id.item_lblDetails)).setText(res.getUser());
                   }
               }else if (res.getDescriptor().getT() == 0){
                   ((TextView) itemView.findViewById(R.id.item_lblDetails)).setText(Utils.parseSize(res.getDescriptor().getS()));
               }
           }
       }
	    return itemView;
	}

    /**
     * Replaces both sets with empty ones before filling them, so handles no longer in the database
     * drop out. FROM_CLOUD directories add their own handle. TO_CLOUD directories add the handle
     * of the file sync record found by the directory's path and id, and are skipped if none
     * exists. Rows change only on the next getView, so callers still need notifyDataSetChanged.
     */
    public void refreshSyncData(){
        this.syncedDownstreamHandles = new HashSet<String>();
        this.syncedUpstreamHandles = new HashSet<String>();
        List<DirectorySync> directorySyncs = syncDAO.all(this.email);
        for (DirectorySync directorySync : directorySyncs){
            if (SyncType.FROM_CLOUD.equals(directorySync.getSyncType())){
                this.syncedDownstreamHandles.add(directorySync.getHandle());
            }else if (SyncType.TO_CLOUD.equals(directorySync.getSyncType())){
                FileSync fileSync = fileSyncDAO.findByPathAndDirId(directorySync.getPath(), directorySync.getId());
                if (fileSync != null){
                    this.syncedUpstreamHandles.add(fileSync.getHandle());
                }
            }
        }
    }


}
