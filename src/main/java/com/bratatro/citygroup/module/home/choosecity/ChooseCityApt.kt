/*
 * Binds each service city's name into a grid cell and marks the cell selected when that name
 * equals the city cached in memory.
 */
package com.bratatro.citygroup.module.home.choosecity

import android.widget.TextView

import com.chad.library.adapter.base.BaseViewHolder
import com.bratatro.citygroup.R
import com.bratatro.citygroup.base.BaseLiveQuickAdapter
import com.bratatro.citygroup.data.model.Address
import com.github.carecluse.superutil.CacheMemoryUtils

class ChooseCityApt : BaseLiveQuickAdapter<Address.City, BaseViewHolder>(R.layout.item_choose_city) {

    override fun convert(holder: BaseViewHolder?, item: Address.City?) {
        holder?.setText(R.id.tv_city, item?.city)
        // Read on every bind; when no city is cached, every cell stays unselected.
        val currentCity = CacheMemoryUtils.getInstance().get("current_city") as String?
        holder?.getView<TextView>(R.id.tv_city)?.isSelected = item?.city?.equals(currentCity) ?: false
    }
}
