// Stand-in base for the multispinnerfilter library's spinners: a clickable text showing the
// selected names that opens a choice dialog when tapped.
package com.androidbuts.multispinnerfilter;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * setItems marks the item at position (a negative position marks none), then shows the selected
 * names without notifying, because showSelected clears the listener around chosen(); later
 * chosen() calls notify first.
 */
abstract class SpinnerView extends TextView {
    List<KeyPairBoolData> items = new ArrayList<>();
    SpinnerListener listener;

    SpinnerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public void setItems(List<KeyPairBoolData> items, int position, SpinnerListener listener) {
        this.items = items;
        this.listener = listener;
        if (position >= 0) items.get(position).setSelected(true);
        showSelected();
    }

    @Override
    public boolean performClick() {
        super.performClick();
        openDialog();
        return true;
    }

    abstract void openDialog();

    String[] names() {
        String[] names = new String[items.size()];
        for (int i = 0; i < names.length; i++) names[i] = items.get(i).getName();
        return names;
    }

    /** Tells the listener, then shows the names still selected. */
    void chosen() {
        if (listener != null) listener.onItemsSelected(items);
        StringBuilder text = new StringBuilder();
        for (KeyPairBoolData item : items) {
            if (item.isSelected()) text.append(text.length() > 0 ? ", " : "").append(item.getName());
        }
        setText(text);
    }

    private void showSelected() {
        SpinnerListener l = listener;
        listener = null;
        chosen();
        listener = l;
    }
}
