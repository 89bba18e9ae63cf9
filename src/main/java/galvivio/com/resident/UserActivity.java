package galvivio.com.resident;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * Home shell of a resident: a toolbar whose title the screens set through setToolTitle, and the
 * frame that holds the home (UserDashboardFragment) and the screens its tiles open.
 */
public class UserActivity extends AppCompatActivity {

    TextView tv_tool_title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);
        tv_tool_title = (TextView) findViewById(R.id.tv_tool_title);

        // Added without back stack, so Back on the home closes this shell.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.frame, new UserDashboardFragment(), "UserDashboard").commit();
        }
    }

    public void setToolTitle(String title) {
        tv_tool_title.setText(title);
    }
}
