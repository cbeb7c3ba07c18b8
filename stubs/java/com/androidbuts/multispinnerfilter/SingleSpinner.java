// Stand-in for the multispinnerfilter library's SingleSpinner: a single choice dialog.
package com.androidbuts.multispinnerfilter;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;

public class SingleSpinner extends SpinnerView {

    public SingleSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    void openDialog() {
        int checked = -1;
        for (int i = 0; i < items.size(); i++) if (items.get(i).isSelected()) checked = i;
        new AlertDialog.Builder(getContext())
                .setSingleChoiceItems(names(), checked, (dialog, which) -> {
                    for (int i = 0; i < items.size(); i++) items.get(i).setSelected(i == which);
                    dialog.dismiss();
                    chosen();
                })
                .show();
    }
}
