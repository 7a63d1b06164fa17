/*
 * Supplies a view pager with fragments built from a list of page items, and keeps weak references
 * to the fragments currently attached so callers can fetch a live page by position.
 * instantiateItem records each fragment the base adapter returns under its position, destroyItem
 * drops it, and getPage reads it back. Page count and titles come straight from the same item
 * list.
 */
package com.bratatro.citygroup.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.util.SparseArrayCompat;
import android.view.ViewGroup;

import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;

import java.lang.ref.WeakReference;

public class BaseViewPagerAdapter extends FragmentPagerAdapter {

    private final FragmentPagerItems pages;
    /**
     * Position to attached fragment; weak references let fragments be collected without this
     * adapter keeping them alive.
     */
    private final SparseArrayCompat<WeakReference<Fragment>> holder;
    private int id = 0;

    public BaseViewPagerAdapter(FragmentManager fm, FragmentPagerItems items) {
        super(fm);
        pages = items;
        holder = new SparseArrayCompat<>(items.size());
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public Fragment getItem(int position) {
        // The base adapter calls this only when it has no fragment for the position yet; the item
        // builds a new one from the list's context and the position.
        return getPagerItem(position).instantiate(pages.getContext(), position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        id = container.getId();
        // The base adapter may hand back an already existing fragment instead of calling getItem,
        // so recording here covers both new and reused instances.
        Object instance = super.instantiateItem(container, position);
        if (instance instanceof Fragment) {
            holder.put(position, new WeakReference<>((Fragment) instance));
        }
        return instance;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Cleared before the base call detaches the fragment, so getPage stops returning it for
        // this position.
        holder.remove(position);
        super.destroyItem(container, position, object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return getPagerItem(position).getTitle();
    }

    @Override
    public float getPageWidth(int position) {
        return super.getPageWidth(position);
    }

    // 根据position获取片段
    public Fragment getPage(int position) {
        // Returns null when the page was never attached, was destroyed, or its fragment has been
        // garbage collected.
        WeakReference<Fragment> fragmentWeakReference = holder.get(position);
        return (fragmentWeakReference != null) ? fragmentWeakReference.get() : null;
    }

    protected FragmentPagerItem getPagerItem(int position) {
        return pages.get(position);
    }
}
