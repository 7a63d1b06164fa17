/*
 * Shows a three-column grid of service cities, with the located province shown above it. The grid
 * uses the cities carried in the Address argument, or loads them through an activity-scoped view
 * model when that argument has none. Tapping a city posts a CityChangeEvent over EventBus and
 * closes the screen. Network state from the same request drives a progress and error display.
 */
package com.bratatro.citygroup.module.home.choosecity

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.bratatro.citygroup.R
import com.bratatro.citygroup.base.BaseFragment
import com.bratatro.citygroup.data.model.Address
import com.bratatro.citygroup.eventbus.CityChangeEvent
import com.bratatro.citygroup.request.NetworkError

import org.greenrobot.eventbus.EventBus

class ChooseCityFgt : BaseFragment() {

    private var address: Address? = null

    /**
     * Scoped to the host activity, so other fragments of that activity share this instance and its
     * loaded cities.
     */
    private val viewModel by lazy {
        ViewModelProviders.of(_mActivity).get(ChooseCityViewModel::class.java)
    }

    private val adapter by lazy { ChooseCityApt() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.run {
            // May stay null when newInstance was given null; initView then falls back to a network
            // request.
            address = getParcelable(EXTRAS_ADDRESS)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                                            savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fgt_choose_city, container, false)
    }

    override fun initView(view: View) {
        initToolbar("选择城市")
        view.findViewById<RecyclerView>(R.id.rv_serve_city)?.run {
            layoutManager = GridLayoutManager(this@ChooseCityFgt.context, 3)
        }
        view.findViewById<TextView>(R.id.tv_location)?.run {
            text = address?.province ?: "定位失败"
        }
        adapter.bindToRecyclerView(view.findViewById(R.id.rv_serve_city))
        // The handler reads the city from adapter data by position, so it reflects whichever list
        // was set last.
        adapter.setOnItemClickListener { _, _, position ->
            EventBus.getDefault().post(CityChangeEvent(adapter.data[position]))
            _mActivity.onBackPressed()
        }

        // With a null address, isNullOrEmpty sees null and is true, so this block is skipped and
        // the next one fires a request.
        if (!address?.serviceCities.isNullOrEmpty()) {
            adapter.setNewData(address?.serviceCities)
        }
        if (address == null || address?.serviceCities.isNullOrEmpty()) {
            viewModel.requestCities()
        }
        // Observing after the request still works, because LiveData hands a new observer its
        // latest value.
        requestListeners()
    }

    private fun requestListeners() {
        // NetworkError maps each network state to a progress or error display on the activity.
        viewModel.cityStatus.observe(this, Observer { networkState ->
            NetworkError.statusWithProgress(_mActivity, networkState)
        })
        viewModel.city.observe(this, Observer { cities ->
            if (!cities.isNullOrEmpty())
                adapter.setNewData(cities)
        })
    }

    companion object {
        const val EXTRAS_ADDRESS = "address"

        /**
         * Packs the address into arguments, which onCreate reads back under EXTRAS_ADDRESS.
         */
        @JvmStatic
        fun newInstance(address: Address?): ChooseCityFgt {
            val chooseCityFgt = ChooseCityFgt()
            val args = Bundle()
            args.putParcelable(EXTRAS_ADDRESS, address)
            chooseCityFgt.arguments = args
            return chooseCityFgt
        }
    }
}
