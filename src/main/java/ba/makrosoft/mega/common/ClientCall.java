/*
 * Runs one client operation per task off the UI thread, chosen by the call type in
 * ClientCallParams. It also mirrors each change into the cached RemoteFS tree, so the list can
 * update without refetching. doInBackground records either a result or the exception on that same
 * params object and returns it. onPostExecute then calls back into the ResourceListFragment held
 * as the target object. Most cases read their request as an Object array by index; share links
 * pass the ResourceTree itself.
 */
package ba.makrosoft.mega.common;

import android.os.AsyncTask;
import android.util.Log;

import ba.makrosoft.mega.model.ClientCallParams;
import ba.makrosoft.mega.model.RemoteFS;
import ba.makrosoft.mega.model.ResourceTree;
import ba.makrosoft.mega.ui.cloudresource.ResourceListFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ClientCall extends AsyncTask<ClientCallParams, Void, ClientCallParams>{

	@Override
	protected ClientCallParams doInBackground(ClientCallParams... params) {
		// Only the first element of params is used.
		ClientCallParams ccp = params[0];
		switch (ccp.getClientCallType()){
		case RENAME_RESOURCE:
			try{
				ResourceTree rt = (ResourceTree) ((Object[]) ccp.getRequest())[0];
				String newName = (String) ((Object[]) ccp.getRequest())[1];
				ccp.getMegaClient().renameResource(rt, newName);
				// The local name changes only after the remote rename returns without throwing.
				rt.setResourceName(newName);
			}
			catch(Exception ex){
				Log.e("RENAME_RESOURCE_FAILURE", ex.getMessage() != null ? ex.getMessage() : "Unknown error occured while renaming resource");
				ccp.setErrorMessage(ex);
			}
			break;
		case DELETE_RESOURCE:
			try{
				// Request layout: [0] the resources, [1] the target folder handle or null, [2] the
				// cached file system. A non-null target means a move and null means a delete.
				List<ResourceTree> treeList = (List<ResourceTree>) ((Object[]) ccp.getRequest())[0];
				String targetHandle = (String) ((Object[]) ccp.getRequest())[1];
				RemoteFS rfs = (RemoteFS) ((Object[]) ccp.getRequest())[2];
				List<ResourceTree> result = new ArrayList<ResourceTree>();
				ResourceTree parent;
				for (ResourceTree resourceTree : treeList) {
					if (targetHandle != null)
						ccp.getMegaClient().moveResource(resourceTree.getDescriptor().getH(), targetHandle);
					else
						ccp.getMegaClient().deleteResource(resourceTree.getDescriptor().getH());
					// The resource is detached from its old parent, looked up by handle in the
					// flat map. A handle missing from the map is treated as a root: the
					// resource-tree root if it matches that handle, otherwise the trash root.
					parent = rfs.getFlatResources().get(resourceTree.getDescriptor().getP());
					if (parent != null)
						parent.getChildren().remove(resourceTree);
					else{
						if (rfs.getResourceTreeHandle().equals(resourceTree.getDescriptor().getP()))
							rfs.getResourceTree().remove(resourceTree);
						else
							rfs.getTrashTree().remove(resourceTree);
					}
						
					if (targetHandle != null){ // if move operation
						// The target parent is resolved the same way. Children are re-sorted after
						// each add so that the lists stay ordered.
						parent	= rfs.getFlatResources().get(targetHandle);
						if (parent != null){
							parent.getChildren().add(resourceTree);
							Collections.sort(parent.getChildren());
						}
						else{
							if (rfs.getResourceTreeHandle().equals(targetHandle)){
								rfs.getResourceTree().add(resourceTree);
								Collections.sort(rfs.getResourceTree());
							}
							else{
								rfs.getTrashTree().add(resourceTree);
								Collections.sort(rfs.getTrashTree());
							}
						}	
					}
					// For a delete, the parent handle becomes null.
					resourceTree.getDescriptor().setP(targetHandle);
					result.add(resourceTree);
				}
				// If a call throws partway through, the items handled earlier are already changed
				// locally, but only the error is recorded and no result is set.
				ccp.setResult(result);
			}
			catch(Exception ex){
				Log.e("DELETE_RESOURCE_FAILURE", ex.getMessage() != null ? ex.getMessage() : "Unknown error occured while renaming resource");
				ccp.setErrorMessage(ex);
			}
			break;
		case CREATE_FOLDER:
			try{
				// Request layout: [0] the parent handle, [1] the folder name, [2] the file system.
				// A parent handle not found in the flat map adds the folder under the resource
				// root.
				String parentHandle = (String) ((Object[]) ccp.getRequest())[0];
				String folderName = (String) ((Object[]) ccp.getRequest())[1];
				RemoteFS rfs = (RemoteFS) ((Object[]) ccp.getRequest())[2]; 
				ResourceTree newResource = ccp.getMegaClient().createFolder(folderName, parentHandle);
				ResourceTree parent = rfs.getFlatResources().get(parentHandle);
				if (parent != null){
					parent.getChildren().add(newResource);
					Collections.sort(parent.getChildren());
				}
				else{
					rfs.getResourceTree().add(newResource);
					Collections.sort(rfs.getResourceTree());
				}
				// The new folder is registered in the flat map so that later moves, deletes and
				// folder creations can find it as a parent.
				rfs.getFlatResources().put(newResource.getDescriptor().getH(), newResource);
				ccp.setResult(newResource);
			}
			catch (Exception ex){
				Log.e("CREATE_FOLDER_FAILURE", ex.getMessage() != null ? ex.getMessage() : "Unknown error occured while creating folder");
				ccp.setErrorMessage(ex);
			}
			break;
		case GET_FILE_INFO:
			String fileHandle = (String) ((Object[]) ccp.getRequest())[0];
			String fileKey = (String) ((Object[]) ccp.getRequest())[1];
			try{
				ccp.setResult(ccp.getMegaClient().getFileInfo(fileHandle, fileKey));
			}
			catch(Exception ex){
				Log.e("GET_FILE_INFO_FAILURE", ex.getMessage() != null ? ex.getMessage() : "Unknown error occured while fetching file info");
				// A "User blocked" failure becomes a null result, which onPostExecute reports
				// through fileNotFound instead of as an error.
				if (ex.getMessage() != null && ex.getMessage().equals("User blocked"))
					ccp.setResult(null);
				else
					ccp.setErrorMessage(ex);
			}
			break;
		case GENERATE_SHARE_LINK:
			ResourceTree resource = (ResourceTree) ccp.getRequest(); 
			try {
				ccp.setResult(ccp.getMegaClient().getShareHandle(resource));
			} catch (Exception ex) {
				Log.e("GENERATE_SHARE_LINK_FAILURE", ex.getMessage() != null ? ex.getMessage() : "Unknown error occured while trying to generate share info");
				ccp.setErrorMessage(ex);
			}
			break;

		}
		return ccp;
	}

	@Override
	protected void onPostExecute(ClientCallParams params){
		// On failure, the dialog is dismissed first. A message containing "Access violation" shows
		// a permission toast and reloads the list; any other message goes to showUnexpectedError.
		if (params == null || params.exceptionOccurred()){
			params.dismiss();
			if ((params.getErrorMessage().contains("Access violation"))){
				((ResourceListFragment) params.getTargetObject()).showToastMsg("No permission to modify resource.");
				((ResourceListFragment) params.getTargetObject()).notifyLoader();
			}
			else
				((ResourceListFragment) params.getTargetObject()).showUnexpectedError(params.getErrorMessage());
		}
		else{
			switch (params.getClientCallType()){
			case RENAME_RESOURCE:
				ResourceListFragment fraggr = (ResourceListFragment) params.getTargetObject();
				// The rename has already updated the node in doInBackground, so only a reload is
				// requested here.
				fraggr.notifyLoader();
				break;
			case DELETE_RESOURCE:
				ResourceListFragment frag = (ResourceListFragment) params.getTargetObject();
				// The list holds exactly the resources that doInBackground moved or deleted.
				frag.removeFromCurrentView((List) params.getResult());
				break;
			case CREATE_FOLDER:
				ResourceListFragment rlf = (ResourceListFragment) params.getTargetObject();
				rlf.addToCurrentView((ResourceTree) params.getResult());
				rlf.notifyLoader();
				break;
			case GET_FILE_INFO:
				ResourceListFragment rlf1 = (ResourceListFragment) params.getTargetObject();
				if (params.getResult() == null)
					rlf1.fileNotFound();
				else
					rlf1.showDownloadDialog((ResourceTree) params.getResult());
				break;
			case GENERATE_SHARE_LINK:
				ResourceListFragment rlf3 = (ResourceListFragment) params.getTargetObject();
				ResourceTree tree = (ResourceTree) params.getRequest();
				String sharedHandle = (String) params.getResult();
				// The share dialog combines the resource's name and key with the handle that
				// getShareHandle returned.
				rlf3.showShareDialog(tree.getResourceName(), sharedHandle, tree.getResourceKey());
				break;
			}
		}	
	}
}
