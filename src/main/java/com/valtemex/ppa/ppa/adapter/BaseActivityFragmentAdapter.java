/*
 * Serves the tab pages that BaseActivity passes in, one fragment per position. The page count is
 * the list's size, and the list is held as given rather than copied.
 */
package com.valtemex.ppa.ppa.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * BaseActivity's five tab pages, in the order of the list it builds.
 */
public class BaseActivityFragmentAdapter extends FragmentPagerAdapter {

    private final List<Fragment> fragments;

    public BaseActivityFragmentAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        // The pager asks only for positions 0 to getCount() minus 1, and each maps directly to a
        // list entry.
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
