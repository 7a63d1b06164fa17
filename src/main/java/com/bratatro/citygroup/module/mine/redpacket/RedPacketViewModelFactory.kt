package com.bratatro.citygroup.module.mine.redpacket

import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.ViewModelProvider

import com.bratatro.citygroup.base.BaseApplication
import com.bratatro.citygroup.repository.MineRepository

class RedPacketViewModelFactory : ViewModelProvider.Factory {
    /**
     * Ignores modelClass. Every request gets a RedPaperViewModel built from the application.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return RedPaperViewModel(BaseApplication.getInstance()) as T
    }
}
