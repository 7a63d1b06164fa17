// Stands in for BaseRecyclerViewAdapterHelper 2.x MultiTypeDelegate: maps each item to a view type and each type to a layout.
package com.chad.library.adapter.base.util;

import android.util.SparseIntArray;

public abstract class MultiTypeDelegate<T> {

    private final SparseIntArray layouts = new SparseIntArray();

    public abstract int getItemType(T t);

    public MultiTypeDelegate<T> registerItemType(int type, int layoutResId) {
        layouts.put(type, layoutResId);
        return this;
    }

    /** The layout registered for the type, 0 (no layout) when none was. */
    public int getLayoutId(int viewType) {
        return layouts.get(viewType);
    }
}
