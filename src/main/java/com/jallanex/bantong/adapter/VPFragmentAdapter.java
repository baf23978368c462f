/*
 * Gives a ViewPager the fragments from a caller-supplied list, which is kept by reference, not
 * copied. getCount reports 0 for a null list, and FragmentPagerAdapter handles creating and
 * removing the fragments.
 */
package com.jallanex.bantong.adapter;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import java.util.List;

/**
 * ViewPager的Fragment适配器
 */
public class VPFragmentAdapter extends FragmentPagerAdapter {
    private List<Fragment> fragmentList;

    public VPFragmentAdapter(FragmentManager fm, List<Fragment> fragmentList) {
        super(fm);
        this.fragmentList = fragmentList;
    }

    @Override
    public Fragment getItem(int position) {
        // Position must lie within the list; getCount bounds the positions the pager asks for.
        return fragmentList.get(position);
    }

    @Override
    public int getCount() {
        return fragmentList == null ? 0 : fragmentList.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        return super.instantiateItem(container, position);
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        super.destroyItem(container, position, object);
    }
}
