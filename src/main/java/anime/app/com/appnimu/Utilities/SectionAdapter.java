/*
 * Feeds a view pager from two parallel lists, one holding fragments and one holding tab titles.
 * addFragment appends to both, so the same index gives a page and its title. getCount, getItem and
 * getPageTitle read by that index.
 */
package anime.app.com.appnimu.Utilities;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class SectionAdapter extends FragmentPagerAdapter {

    private final List<Fragment> mFragmentL = new ArrayList<>();
    private final List<String> mFragmentTL = new ArrayList<>();

    public SectionAdapter(FragmentManager manager) {super(manager);}
    /**
     * Appending to both lists together keeps them the same length, which getPageTitle relies on
     * for every position below getCount.
     */
    public void addFragment(Fragment fragment, String title){
        mFragmentL.add(fragment);
        mFragmentTL.add(title);
    }
    @Override
    public CharSequence getPageTitle(int position){
        return mFragmentTL.get(position);
    }
    @Override
    public Fragment getItem(int position) {return mFragmentL.get(position);}
    @Override
    public int getCount() {return mFragmentL.size();}
}
