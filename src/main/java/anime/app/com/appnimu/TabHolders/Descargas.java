/*
 * Hosts the downloads screen as three swipeable pages (downloads in progress, finished downloads
 * and an info page) inside a ViewPager, with a TabLayout bound to it. All set-up happens in
 * onCreate: the pager is given its adapter first, then the tab strip is linked to it and takes its
 * tab labels from the adapter's page titles.
 */
package anime.app.com.appnimu.TabHolders;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import anime.app.com.appnimu.Fragments.InfoDescarga;
import anime.app.com.appnimu.R;
import anime.app.com.appnimu.Tabs.TabDescargados;
import anime.app.com.appnimu.Tabs.TabDescargas;
import anime.app.com.appnimu.Utilities.SectionAdapter;

public class Descargas extends AppCompatActivity {


    private SectionAdapter mSectionsPagerAdapter;

    private ViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_descargas);
        mSectionsPagerAdapter = new SectionAdapter(getSupportFragmentManager());


        mViewPager = findViewById(R.id.containerD);

        // With three pages, a limit of 5 keeps every page attached, so switching tabs never
        // destroys a page's fragment.
        mViewPager.setOffscreenPageLimit(5);
        setUpViewPager(mViewPager);

        TabLayout tabLayout = findViewById(R.id.tabsDownload);
        // Must run after setUpViewPager, because setupWithViewPager builds the tabs from the
        // adapter the pager already has.
        tabLayout.setupWithViewPager(mViewPager);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        // Fixed mode with fill gravity gives the three tabs equal widths across the strip.
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
    }


    private void setUpViewPager(ViewPager viewPager) {
        SectionAdapter adapter = new SectionAdapter(getSupportFragmentManager());
        adapter.addFragment(new TabDescargas(), "En Curso");
        adapter.addFragment(new TabDescargados(), "Descargados");
        adapter.addFragment(new InfoDescarga(), "Info");
        viewPager.setAdapter(adapter);
    }


}
