/*
 * Re-sorts and refreshes a list adapter whenever a message reaches this handler, whatever the
 * message holds. A fresh ResourceTree serves as the comparator for the sort.
 */
package ba.makrosoft.mega.ui.cloudresource;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ArrayAdapter;

import ba.makrosoft.mega.model.ResourceTree;

public class CustomHandler extends Handler {

    private ArrayAdapter<ResourceTree> adapter;

    public CustomHandler(ArrayAdapter<ResourceTree> adapter){

        this.adapter = adapter;
    }

    @Override
    public void handleMessage(Message msg){
        Log.d("ASYNC_DECRYPTION", "Notifying dataset update...");
        adapter.sort(new ResourceTree());
        adapter.notifyDataSetChanged();
    }

}
