/*
 * Shows the "message" field of the JSON string passed in the "Payload" intent extra and closes
 * when onBtnClicked runs.
 */
package galvivio.com.resident;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationShowActivity extends AppCompatActivity {

    TextView tv_message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_show);

        tv_message = (TextView) findViewById(R.id.tv_message);

        try
        {
            // Without extras, with a non-JSON payload or without "message", the exception is
            // caught and the text view keeps its layout text.
            JSONObject jsonObject = new JSONObject(getIntent().getExtras().getString("Payload"));
            tv_message.setText(jsonObject.getString("message"));
        }
        catch (JSONException ex)
        {
            ex.printStackTrace();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        Log.d("FROM NOTIFICATION CLASS", String.valueOf(getIntent().getStringExtra("Payload")));
    }

    /**
     * Public and taking a View, the signature an android:onClick handler in a layout needs.
     */
    public void onBtnClicked(View view)
    {
        finish();
    }
}
