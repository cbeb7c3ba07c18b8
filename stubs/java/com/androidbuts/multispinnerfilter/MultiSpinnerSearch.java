// Stand-in for the multispinnerfilter library's MultiSpinnerSearch: a multi choice dialog
// (without its search box) applied with OK.
package com.androidbuts.multispinnerfilter;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;

public class MultiSpinnerSearch extends SpinnerView {

    public MultiSpinnerSearch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    void openDialog() {
        final boolean[] checked = new boolean[items.size()];
        for (int i = 0; i < checked.length; i++) checked[i] = items.get(i).isSelected();
        new AlertDialog.Builder(getContext())
                .setMultiChoiceItems(names(), checked, (dialog, which, isChecked) -> checked[which] = isChecked)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    for (int i = 0; i < checked.length; i++) items.get(i).setSelected(checked[i]);
                    chosen();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
