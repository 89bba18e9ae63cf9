package galvivio.com.resident;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class GetingBroadCastData extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("BroadCastData", "BroadCastData");

        // A push without "Payload" opens the screen with its own text. NEW_TASK is needed because a
        // receiver's context is not an activity.
        Intent newAct = new Intent(context, NotificationShowActivity.class);
        newAct.putExtra("Payload", intent.getStringExtra("Payload"));
        newAct.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(newAct);

    }
}
