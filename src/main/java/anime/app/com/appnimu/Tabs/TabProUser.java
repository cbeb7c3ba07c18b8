/*
 * Inflates the tab_pro_user layout each time a view is requested and keeps the latest one in view;
 * it holds no other state or logic.
 */
package anime.app.com.appnimu.Tabs;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import anime.app.com.appnimu.R;

public class TabProUser extends Fragment {
    View view;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.tab_pro_user, container, false);
        return view;
    }
}
