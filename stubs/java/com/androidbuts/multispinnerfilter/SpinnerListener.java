// Stand-in for the multispinnerfilter library's listener; it receives the whole item list.
package com.androidbuts.multispinnerfilter;

import java.util.List;

public interface SpinnerListener {
    void onItemsSelected(List<KeyPairBoolData> items);
}
