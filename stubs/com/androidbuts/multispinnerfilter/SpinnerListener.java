// Stand-in for the MultiSpinnerFilter library's SpinnerListener, written from this app's calls:
// told which items were picked when the spinner's dialog is confirmed.
package com.androidbuts.multispinnerfilter;

import java.util.List;

public interface SpinnerListener {

    void onItemsSelected(List<KeyPairBoolData> items);
}
