package galvivio.com.resident;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class GetingBroadCastData extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("BroadCastData", "BroadCastData");

        // The intent must carry extras holding "Payload". NEW_TASK is needed because a receiver's
        // context is not an activity.
        Intent newAct = new Intent(context, NotificationShowActivity.class);
        newAct.putExtra("Payload", intent.getExtras().getString("Payload"));
        newAct.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(newAct);

    }
}
