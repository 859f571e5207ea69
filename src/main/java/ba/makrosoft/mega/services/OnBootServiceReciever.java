package ba.makrosoft.mega.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import ba.makrosoft.mega.common.Utils;

public class OnBootServiceReciever extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("ON_BOOT_RECIEVER", "OnBoot reciever triggered, setting up the alarm manager");
		// Alarms are cleared on reboot, so both sync checks have to be scheduled again here.
		Utils.setupFolderSyncChecks(context);
		Utils.setupFromCloudSyncService(context);
	}

}
