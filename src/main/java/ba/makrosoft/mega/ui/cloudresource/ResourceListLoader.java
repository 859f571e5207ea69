/*
 * Loads the cloud or trash resource list off the main thread and caches it. loadInBackground
 * fetches the listing through MegaClient, hands the tree to a BackgroundDecrypter that reports to
 * the given handler, and returns the list at once. onStartLoading delivers the cached list or
 * starts a load, and onReset drops the cache so the next start fetches again.
 */
package ba.makrosoft.mega.ui.cloudresource;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import ba.makrosoft.mega.common.AppStatus;
import ba.makrosoft.mega.common.BackgroundTaskManager;
import ba.makrosoft.mega.common.client.BackgroundDecrypter;
import ba.makrosoft.mega.common.client.MegaClient;
import ba.makrosoft.mega.model.ListType;
import ba.makrosoft.mega.model.RemoteFS;
import ba.makrosoft.mega.model.ResourceTree;

import java.util.ArrayList;
import java.util.List;

public class ResourceListLoader extends AsyncTaskLoader<List<ResourceTree>> {


    private MegaClient megaClient;
    private RemoteFS remoteFS;
    private List<ResourceTree> resourceTree;
    private Boolean isCloud;
    private Handler handler;
    private SharedPreferences preferences;

    /**
     * Fails with a RuntimeException when MegaClient.getInstance returns null for the stored
     * preferences, so a built loader always has a client.
     */
    public ResourceListLoader(Context context, Boolean isCloud, Handler handler) {
        super(context);
        this.isCloud = isCloud;
        this.handler = handler;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        megaClient = MegaClient.getInstance(preferences);
        if (megaClient == null){
            throw new RuntimeException("No SID/Key/Pkey present!");
        }
    }

    @Override
    public void forceLoad() {
        super.forceLoad();
    }

    @Override
    public List<ResourceTree> loadInBackground() {

        List<ResourceTree> list;
        // Check online status via AppStatus
        AppStatus status = AppStatus.getInstance(getContext());
        // Offline yields an empty list without touching the cached tree, so if nothing was cached
        // the next start loads again.
        if(!status.isOnline(getContext())) {
            list = new ArrayList<ResourceTree>();
        }else {
            try {
                Log.i("LIST_LOADER", "Fetching fresh resource list from the server...");
                if (this.isCloud){
                    remoteFS = megaClient.list(ListType.CLOUD);
                    this.resourceTree = remoteFS.getResourceTree();
                }else {
                    remoteFS = megaClient.list(ListType.TRASH);
                    this.resourceTree = remoteFS.getTrashTree();
                    // A trash listing also submits the cloud tree for decryption, with no handler,
                    // unlike the submission below.
                    BackgroundTaskManager.getInstance().submit(new BackgroundDecrypter(remoteFS.getResourceTree(), megaClient.getCryptographyUtils(), remoteFS.getSharedKeys(), remoteFS.getUsers(), null));
                }
                // The list is returned right after this submission, without waiting for the
                // decrypter.
                BackgroundTaskManager.getInstance().submit(new BackgroundDecrypter(this.resourceTree, megaClient.getCryptographyUtils(), remoteFS.getSharedKeys(), remoteFS.getUsers(), handler));
                list = this.resourceTree;
            }catch (Exception e){
                Log.e("LIST_LOADER", "Failure occurred while fetching resource list, reason: " + (e.getMessage() != null ? e.getMessage() : "Unknown error"));
                list = new ArrayList<ResourceTree>();
            }
        }
        return list;
    }

    /**
     * Passes the result on only while started. onReleaseResources is an empty hook, so the release
     * calls here have no effect.
     */
    @Override
    public void deliverResult(List<ResourceTree> resources) {
        if (isReset()) {
            if (resources != null) {
                onReleaseResources(resources);
            }
        }
        if (isStarted()) {
            super.deliverResult(resources);
        }

        if (resources != null) {
            onReleaseResources(resources);
        }
    }

    /**
     * A cached tree is delivered at once and no fetch is made; only an empty cache forces a load.
     */
    @Override
    protected void onStartLoading() {
        if (resourceTree != null) {
            deliverResult(resourceTree);
        }

        if (resourceTree == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCanceled(List<ResourceTree> resourceTree) {
        super.onCanceled(resourceTree);
        onReleaseResources(resourceTree);
    }

    /**
     * Handles a request to completely reset the Loader.
     */
    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        resourceTree = null;
        remoteFS = null;
    }

    protected void onReleaseResources(List<ResourceTree> resources) {
    }

    public RemoteFS getRemoteFS() {
        return remoteFS;
    }

    public void setRemoteFS(RemoteFS remoteFS) {
        this.remoteFS = remoteFS;
    }

    public List<ResourceTree> getResourceTree() {
        return resourceTree;
    }

    public void setResourceTree(List<ResourceTree> resourceTree) {
        this.resourceTree = resourceTree;
    }

    public MegaClient getMegaClient() {
        return megaClient;
    }

    public void setMegaClient(MegaClient megaClient) {
        this.megaClient = megaClient;
    }

    public Boolean getIsCloud() {
        return isCloud;
    }

    public void setIsCloud(Boolean isCloud) {
        this.isCloud = isCloud;
    }
}
