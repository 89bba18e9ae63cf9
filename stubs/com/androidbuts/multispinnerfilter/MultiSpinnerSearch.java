// Stand-in for the MultiSpinnerFilter library's MultiSpinnerSearch, written from this app's calls.
// A tap opens a dialog that lists the items' names with checkboxes; OK marks the checked items
// selected, shows their names and hands the picked items to the SpinnerListener. A limit above 0
// caps how many may be checked; -1 means no limit.
package com.androidbuts.multispinnerfilter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MultiSpinnerSearch extends TextView {

    private List<KeyPairBoolData> items = new ArrayList<KeyPairBoolData>();
    private int limit = -1;
    private SpinnerListener listener;

    public MultiSpinnerSearch(Context context) {
        this(context, null);
    }

    public MultiSpinnerSearch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        // A word to tap while nothing is picked, unless the layout gives its own hint.
        if (getHint() == null) setHint("Select");
    }

    public void setItems(List<KeyPairBoolData> items, int limit, SpinnerListener listener) {
        this.items = items;
        this.limit = limit;
        this.listener = listener;
        setText(pickedNames());
    }

    @Override
    public boolean performClick() {
        super.performClick();
        showDialog();
        return true;
    }

    private void showDialog() {
        String[] names = new String[items.size()];
        final boolean[] checked = new boolean[items.size()];
        for (int i = 0; i < items.size(); i++) {
            names[i] = items.get(i).getName();
            checked[i] = items.get(i).isSelected();
        }
        new AlertDialog.Builder(getContext())
                .setTitle(getHint())
                .setMultiChoiceItems(names, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        checked[which] = isChecked;
                        int count = 0;
                        for (boolean c : checked) if (c) count++;
                        if (limit > 0 && count > limit) {
                            checked[which] = false;
                            ((AlertDialog) dialog).getListView().setItemChecked(which, false);
                        }
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        List<KeyPairBoolData> picked = new ArrayList<KeyPairBoolData>();
                        for (int i = 0; i < items.size(); i++) {
                            items.get(i).setSelected(checked[i]);
                            if (checked[i]) picked.add(items.get(i));
                        }
                        setText(pickedNames());
                        if (listener != null) listener.onItemsSelected(picked);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private String pickedNames() {
        StringBuilder names = new StringBuilder();
        for (KeyPairBoolData item : items) {
            if (!item.isSelected()) continue;
            if (names.length() > 0) names.append(", ");
            names.append(item.getName());
        }
        return names.toString();
    }
}
