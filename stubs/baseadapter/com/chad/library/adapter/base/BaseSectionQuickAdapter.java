// Stands in for BaseRecyclerViewAdapterHelper 2.x BaseSectionQuickAdapter: section headers and items with their own layouts.
package com.chad.library.adapter.base;

import com.chad.library.adapter.base.entity.SectionEntity;

import java.util.List;

public abstract class BaseSectionQuickAdapter<T extends SectionEntity<?>, K extends BaseViewHolder> extends BaseQuickAdapter<T, K> {

    private static final int SECTION_HEADER_VIEW = 0x444;

    private final int mSectionHeadResId;

    public BaseSectionQuickAdapter(int layoutResId, int sectionHeadResId, List<T> data) {
        super(layoutResId, data);
        mSectionHeadResId = sectionHeadResId;
    }

    protected abstract void convertHead(K helper, T item);

    @Override
    int getDefItemViewType(int index) {
        return mData.get(index).isHeader ? SECTION_HEADER_VIEW : super.getDefItemViewType(index);
    }

    @Override
    int getLayoutId(int viewType) {
        return viewType == SECTION_HEADER_VIEW ? mSectionHeadResId : super.getLayoutId(viewType);
    }

    @Override
    public void onBindViewHolder(K holder, int position) {
        // Unlike the library, which also makes a section header span the full width of a staggered
        // grid before binding it, this stub only calls convertHead.
        if (holder.getItemViewType() == SECTION_HEADER_VIEW) convertHead(holder, getItem(position - getHeaderLayoutCount()));
        else super.onBindViewHolder(holder, position);
    }
}
