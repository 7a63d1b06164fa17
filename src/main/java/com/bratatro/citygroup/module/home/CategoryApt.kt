/*
 * Shows categories as text items with a single selection. The selection is tracked by each
 * Category's isSelected flag and by the remembered labelId of the chosen one, which survives
 * clicks and list reloads.
 */
package com.bratatro.citygroup.module.home

import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.bratatro.citygroup.R
import com.bratatro.citygroup.data.model.Category

class CategoryApt : BaseQuickAdapter<Category, BaseViewHolder>(R.layout.item_category) {

    /**
     * -1 means nothing is chosen; a null labelId is also stored as -1.
     */
    private var lastCategoryId = -1

    override fun convert(helper: BaseViewHolder?, item: Category?) {
        val tv = helper?.getView<TextView>(R.id.tvText)
        tv?.text = item?.name
        tv?.isSelected = item?.isSelected ?: false
    }

    fun onItemClick(position: Int) {
        data.find {
            it.labelId == lastCategoryId
        }?.isSelected = false
        data[position].isSelected = true
        lastCategoryId = data[position].labelId ?: -1
        notifyDataSetChanged()
    }

    override fun setNewData(data: MutableList<Category>?) {
        super.setNewData(data)
        // Keep the previously chosen category selected, otherwise fall back to the first one
        val defaultSelectPosition = data?.indexOfFirst {
                it.labelId == lastCategoryId
        }

        if (defaultSelectPosition == -1) {
            // E.g. last id 7 and new ids [3,4]: there is no match, so 3 becomes selected and
            // remembered; an empty list selects nothing.
            data?.firstOrNull()?.apply { isSelected = true; lastCategoryId = labelId ?: -1 }
        } else {
            // Null data gives a null position, not -1, so nothing is selected.
            defaultSelectPosition?.let {
                data?.get(defaultSelectPosition)?.isSelected = true
            }
        }
        super.setNewData(data)
    }
}
