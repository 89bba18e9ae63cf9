/*
 * Builds a list with one entry per contact, showing name and number, from
 * ResidentSingleton.GetContactsIntoArrayList. The returned maps are kept so that a tap at position
 * i reads the number of contact i. The picked number goes into the EditText passed to the
 * constructor, and popBackStack then removes this list, which the opening form placed on the back
 * stack.
 */
package galvivio.com.resident;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The phone book, laid over the form that opened it. A tap writes the contact's number, spaces
 * removed, into that form's field and closes the list.
 */
public class ContactFragment extends Fragment {
    EditText et_target;
    ListView lv_contacts;
    ArrayList<HashMap<String, String>> contactsArray;

    public ContactFragment() {
    }

    public ContactFragment(EditText et_target) {
        this.et_target = et_target;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contact, container, false);
        lv_contacts = (ListView) view.findViewById(R.id.lv_contacts);

        contactsArray = ResidentSingleton.getInstance().GetContactsIntoArrayList(getActivity());
        ArrayList<String> contactList = new ArrayList<String>();
        // Row i of contactList comes from entry i of contactsArray; the click handler relies on
        // that match.
        for (int i = 0; i < contactsArray.size(); i++) {
            contactList.add(contactsArray.get(i).get("Name") + "\n" + contactsArray.get(i).get("PhoneNumber"));
        }
        lv_contacts.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, contactList));
        lv_contacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only spaces are removed, e.g. 98 76 54 becomes 987654; dashes and a leading plus
                // sign stay.
                et_target.setText(contactsArray.get(position).get("PhoneNumber").replace(" ", ""));
                getFragmentManager().popBackStack();
            }
        });
        return view;
    }
}
