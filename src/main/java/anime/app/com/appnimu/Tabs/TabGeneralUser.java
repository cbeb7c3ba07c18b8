/*
 * Shows the tab_general_user layout and does nothing else; the inflated view is stored in view and
 * returned.
 */
package anime.app.com.appnimu.Tabs;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import anime.app.com.appnimu.R;

public class TabGeneralUser extends Fragment {

    View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.tab_general_user, container, false);

        return view;
    }

}
