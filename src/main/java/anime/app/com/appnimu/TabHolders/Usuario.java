/*
 * Shows the user screen as two tabs, "General" and "PRO", in a ViewPager with a TabLayout bound to
 * it. onCreate inflates the layout, then setUpViewPager gives the pager its adapter with both
 * fragments, and only then is the tab strip linked to the pager so it can read the page titles.
 */
package anime.app.com.appnimu.TabHolders;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import anime.app.com.appnimu.R;
import anime.app.com.appnimu.Tabs.TabGeneralUser;
import anime.app.com.appnimu.Tabs.TabProUser;
import anime.app.com.appnimu.Utilities.SectionAdapter;

public class Usuario extends AppCompatActivity {

    private SectionAdapter mSectionsPagerAdapter;

    private ViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usuario);
        mSectionsPagerAdapter = new SectionAdapter(getSupportFragmentManager());


        mViewPager = findViewById(R.id.containerU);
        setUpViewPager(mViewPager);

        TabLayout tabLayout = findViewById(R.id.tabsUsuario);
        // Needs the adapter set by setUpViewPager just above, or there are no pages to build tabs
        // from.
        tabLayout.setupWithViewPager(mViewPager);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        // Fixed mode with fill gravity splits the strip's width equally between the two tabs.
        tabLayout.setTabMode(TabLayout.MODE_FIXED);

    }

    private void setUpViewPager(ViewPager viewPager) {
        SectionAdapter adapter = new SectionAdapter(getSupportFragmentManager());
        adapter.addFragment(new TabGeneralUser(), "General");
        adapter.addFragment(new TabProUser(), "PRO");
        viewPager.setAdapter(adapter);
    }


}
