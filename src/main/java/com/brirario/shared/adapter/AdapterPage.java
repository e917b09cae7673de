/*
 * Pager adapter that serves the given fragments in list order: page i is listFragment.get(i) and
 * the page count is the list size. The list is kept by reference, not copied.
 */
package com.brirario.shared.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class AdapterPage extends FragmentPagerAdapter {

    private final ArrayList<Fragment> listFragment;

    public AdapterPage(FragmentManager fragmentManager, ArrayList<Fragment> listFragment) {
        super(fragmentManager);
        this.listFragment = listFragment;
    }

    @Override
    public Fragment getItem(int position) {
        return listFragment.get(position);
    }

    @Override
    public int getCount() {
        return listFragment.size();
    }
}
