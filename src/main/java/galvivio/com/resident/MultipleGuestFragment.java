/*
 * Declares an empty fragment with no layout or behaviour.
 */
package galvivio.com.resident;

import android.app.Fragment;

public class MultipleGuestFragment extends Fragment {

}
