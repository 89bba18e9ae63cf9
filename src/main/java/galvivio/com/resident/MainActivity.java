/*
 * Hosts the resident app's screens in one frame, rl_frame. It starts on a LoginFragment and offers
 * methods that fragments and layout click handlers call to swap the frame's content, set the
 * top-bar title, toggle the back button and show a blurred loading overlay. The isLoading flag is
 * set only by showHideBlurLayout, and while it is true every back-navigation path does nothing.
 * Logout clears the stored UserData and rebuilds the stack with a LoginFragment. Back navigation
 * closes the activity when the fragment tagged UserDashboard is visible and pops the back stack
 * otherwise.
 */
package galvivio.com.resident;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tt.whorlviewlibrary.WhorlView;
import com.wonderkiln.blurkit.BlurLayout;

public class MainActivity extends AppCompatActivity {

    private Toolbar toolbar;
    /**
     * Both fields are reassigned on every navigation. A fresh transaction is begun each time
     * because a committed FragmentTransaction cannot be committed again.
     */
    FragmentManager fragmentManager;
    FragmentTransaction fragmentTransaction;
    ImageButton ib_back, ib_logout;
    WhorlView whorlView;
    RelativeLayout rl_frame;
    TextView tv_title;

    /**
     * Boxed flag that gates back navigation. It is assigned in onCreate before any back handler
     * unboxes it; reading it while still null would throw.
     */
    Boolean isLoading;

    BlurLayout blurLayout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This must run before super.onCreate and setContentView, because Android rejects
        // window-feature requests once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        ib_back = (ImageButton)findViewById(R.id.ib_back);
        ib_logout = (ImageButton)findViewById(R.id.ib_logout);
        tv_title = (TextView)findViewById(R.id.tv_title);

        blurLayout = (BlurLayout)findViewById(R.id.blurLayout);
        whorlView = (WhorlView)findViewById(R.id.whorl2);
        rl_frame = (RelativeLayout)findViewById(R.id.rl_frame);
        isLoading = false;

        fragmentManager = getFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        // The first LoginFragment is added without addToBackStack, so popping the back stack never
        // removes it.
        fragmentTransaction.add(R.id.rl_frame,new LoginFragment(),"LoginFragment");
        fragmentTransaction.commit();
    }

    /**
     * isFromResident picks which ProfileFragment constructor is used. Either way the frame's
     * content is replaced, and the transaction is not put on the back stack. Every swap that
     * succeeds is followed by a dialog asking for a profile picture. An exception in either step
     * ends in a toast instead.
     */
    public void showEditProfile(Boolean isFromResident){
        try{
            if (isFromResident){
                fragmentManager = getFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.rl_frame,new ProfileFragment(1),"ProfileFragment");
                fragmentTransaction.commit();
            }else{
                fragmentManager = getFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.rl_frame,new ProfileFragment(true),"ProfileFragment");
                fragmentTransaction.commit();
            }
            AlertDialog.Builder builder;
            // The Material alert theme exists only from Lollipop on, so older devices get the
            // default dialog style.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder = new AlertDialog.Builder(MainActivity.this, android.R.style.Theme_Material_Dialog_Alert);
            } else {
                builder = new AlertDialog.Builder(MainActivity.this);
            }
            builder.setTitle("Attention!")
                    .setMessage("Please Upload Your Profile Picture")
                    .setPositiveButton("Ok",new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert).show();

        }catch (Exception e){
            Toast.makeText(MainActivity.this,"Something went wrong!",Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The method returns true for every item ID, including unknown ones, so each menu
        // selection is reported as handled here.
        switch (item.getItemId()) {
            case R.id.ib_back:
                if (!isLoading){
                    // popBackStackImmediate performs the pop synchronously, unlike popBackStack,
                    // which only schedules it.
                    getFragmentManager().popBackStackImmediate();
                }
                break;
            case R.id.ib_logout:
                if(ResidentSingleton.getInstance().removeSharedPreferences(this,"UserData")){
                    // Popping with a null name and POP_BACK_STACK_INCLUSIVE clears every
                    // back-stack entry before the new LoginFragment is added.
                    getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    fragmentManager = getFragmentManager();
                    fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.add(R.id.rl_frame, new LoginFragment(), "LoginFragment");
                    fragmentTransaction.commit();
                }
                break;
        }
        return true;
    }

    /**
     * Takes a View so it can serve as a click handler. On the dashboard it closes the activity;
     * anywhere else, or before a dashboard was added, it pops one back-stack entry.
     */
    public void onBackClicked(View view){
        if (!isLoading){
            if (fragmentManager.findFragmentByTag("UserDashboard") != null && fragmentManager.findFragmentByTag("UserDashboard").isVisible()) {
                finish();
            }else{
                fragmentManager.popBackStack();
            }
        }
    }

    public void onLogoutClicked(View view){
        if(ResidentSingleton.getInstance().removeSharedPreferences(this,"UserData")){
            getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            // Unlike the menu path, this replaces the frame's content, so the new LoginFragment is
            // the only fragment left in rl_frame.
            getFragmentManager().beginTransaction().replace(R.id.rl_frame, new LoginFragment(), "LoginFragment").commit();
        }

        // The logout button is hidden even when clearing the preferences fails.
        ib_logout.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        try {
            if (!isLoading){
                // When no fragment carries the UserDashboard tag, the lookup yields null and this
                // call throws. The catch then falls back to the default back behaviour.
                if (fragmentManager.findFragmentByTag("UserDashboard").isVisible()) {
                    finish();
                }else{
                    fragmentManager.popBackStack();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            super.onBackPressed();
        }
    }

    public void showBackButton(){
        ib_back.setVisibility(View.VISIBLE);
    }

    public void hideBackButton(){
        ib_back.setVisibility(View.GONE);
    }

    public void setTopBarTitle(String title){
        tv_title.setText(title);
    }

    /**
     * Showing the overlay hides the fragment frame, sets isLoading so back presses are ignored,
     * and starts the spinner; hiding reverses those steps. Only a call with false clears
     * isLoading, so each show must be paired with a hide.
     */
    public void showHideBlurLayout(Boolean shouldShow){
        if (shouldShow){
            blurLayout.setVisibility(View.VISIBLE);
            rl_frame.setVisibility(View.GONE);
            isLoading = true;
            whorlView.start();
        }else{
            whorlView.stop();
            rl_frame.setVisibility(View.VISIBLE);
            isLoading = false;
            blurLayout.setVisibility(View.GONE);
        }
    }
}
