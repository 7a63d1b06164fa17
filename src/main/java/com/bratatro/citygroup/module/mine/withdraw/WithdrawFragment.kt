/*
 * Shows the withdrawable balance, lets the user pick one of two payout accounts and submits a
 * withdrawal through WithdrawViewModel. initView takes a starting balance from the fragment
 * arguments, subscribes to the view model's LiveData and then calls cashInfo(). The BalanceInfo
 * that comes back goes through refreshUI, which replaces the balance and sets the cash button's
 * selected flag and tag. That selected flag decides whether a tap submits through cashMoney or
 * only toasts the tag. The same tag later prefixes the toast shown when cashResult emits.
 */
package com.bratatro.citygroup.module.mine.withdraw

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.ViewModelProvider
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.AppCompatCheckBox
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import com.bratatro.citygroup.R
import com.bratatro.citygroup.base.BaseApplication
import com.bratatro.citygroup.base.BaseFragment
import com.bratatro.citygroup.data.model.BalanceInfo
import com.bratatro.citygroup.repository.MineRepository
import com.bratatro.citygroup.request.NetworkError
import com.bratatro.citygroup.request.Result
import com.bratatro.citygroup.utilitie.utils.MoneyTextUtil
import com.github.carecluse.superutil.ToastUtils
import com.umeng.socialize.UMAuthListener
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.bean.SHARE_MEDIA

/**
 * 立即提现Fragment
 *
 * 参数：balance:Double（可提现余额）
 */
class WithdrawFragment : BaseFragment(), View.OnClickListener {
    companion object {
        @JvmStatic
        fun newInstance(balance: Double): WithdrawFragment {
            val fragment = WithdrawFragment()
            val bundle = Bundle()
            bundle.putDouble("balance", balance)
            fragment.arguments = bundle

            return fragment
        }
    }

    /**
     * The custom factory is needed because WithdrawViewModel takes constructor arguments. Passing
     * the fragment to ViewModelProviders.of scopes the view model to this fragment. It is lazy, so
     * it is first built inside initView.
     */
    private val viewModel by lazy {
        ViewModelProviders.of(this, object : ViewModelProvider.Factory {
            override fun <T : ViewModel?> create(modelClass: Class<T>): T {
                @Suppress("UNCHECKED_CAST")
                return WithdrawViewModel(MineRepository.getInstance(), BaseApplication.getInstance()) as T
            }
        }).get(WithdrawViewModel::class.java)
    }

    /**
     * Starts from the argument and is overwritten by the server value in refreshUI. It feeds the
     * "all" action and is the amount cashMoney submits.
     */
    private var balance = 0.0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fgt_withdraw, container, false)
    }

    override fun initView(view: View) {
        initToolbar("提现")
        setHasOptionsMenu(true)
        // Without arguments the balance stays 0.0, and tv_cash_balance shows zero until refreshUI
        // runs.
        arguments?.let {
            balance = it.getDouble("balance")
        }

        view.findViewById<TextView>(R.id.tv_cash_balance).text = getString(R.string.cash_balance, MoneyTextUtil.getNoZeroText(balance))

        viewModel.resultData.observe(this@WithdrawFragment, Observer<BalanceInfo> {
            if (it != null) {
                refreshUI(it)
            }
        })
        // Any emitted Result closes the page. The toast text comes from the button tag set in
        // refreshUI and the account chosen, not from the Result itself.
        viewModel.cashResult.observe(this@WithdrawFragment, Observer<Result> {
            if (view.findViewById<Button>(R.id.bt_cash).tag != null) {
                ToastUtils.showShortToast(view.findViewById<Button>(R.id.bt_cash).tag.toString() + if (view.findViewById<AppCompatCheckBox>(R.id.cb_alipay).isChecked) "支付宝" else "微信零钱")
            }
            pop()
        })
        // Loading and submitting both report to the same progress and error handler.
        viewModel.networkState.observe(this@WithdrawFragment, Observer {
            NetworkError.statusWithProgress(_mActivity, it)
        })
        viewModel.cashNet.observe(this@WithdrawFragment, Observer {
            NetworkError.statusWithProgress(_mActivity, it)
        })

        view.findViewById<TextView>(R.id.tv_cash_all).setOnClickListener(this)
        view.findViewById<Button>(R.id.bt_cash).setOnClickListener(this)
        view.findViewById<LinearLayout>(R.id.ll_cash_weixin).setOnClickListener(this)
        view.findViewById<LinearLayout>(R.id.ll_cash_alipay).setOnClickListener(this)
        view.findViewById<AppCompatCheckBox>(R.id.cb_alipay).setOnClickListener(this)
        view.findViewById<AppCompatCheckBox>(R.id.cb_weixin).setOnClickListener(this)

        // Runs after every observer is registered, so the first BalanceInfo reaches refreshUI.
        viewModel.cashInfo()
    }

    /**
     * Clicks that arrive after the view is destroyed do nothing.
     */
    override fun onClick(v: View) {
        view?.let { content ->
            when (v.id) {
                R.id.tv_cash_all -> {
                    // Only fills the amount field. cashMoney sends the balance field, not this
                    // text.
                    content.findViewById<TextView>(R.id.tv_cash_money).text = MoneyTextUtil.getNoZeroText(balance)
                }
                R.id.ll_cash_weixin -> {
                    weixinAuthorization()
                }
                R.id.ll_cash_alipay -> {
                    showAlipayDialog()
                }
                R.id.bt_cash -> {
                    // isSelected and tag are set only in refreshUI. Until cashInfo answers, the
                    // flag is false and the tag is null, so a tap does nothing.
                    if (v.isSelected) {
                        cashMoney()
                    } else if (v.tag != null) {
                        ToastUtils.showShortToast(v.tag as String)
                    }
                }
                // The checkbox has already toggled when this listener runs, so isChecked is the
                // new state. Checking one box clears the other. Unchecking leaves both clear,
                // which cashMoney reports as no method chosen.
                R.id.cb_alipay -> {
                    if (content.findViewById<AppCompatCheckBox>(R.id.cb_alipay).isChecked) {
                        content.findViewById<AppCompatCheckBox>(R.id.cb_weixin).isChecked = false
                    }
                }
                R.id.cb_weixin -> {
                    if (content.findViewById<AppCompatCheckBox>(R.id.cb_weixin).isChecked) {
                        content.findViewById<AppCompatCheckBox>(R.id.cb_alipay).isChecked = false
                    }
                }
            }
        }
    }

    /**
     * The menu is cleared first so only the record entry remains, even if other menus added items.
     */
    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        menu?.clear()
        menu?.add( R.string.cash_record)?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
    }

    /**
     * Every item opens the record page, since the menu holds only one entry.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        startFragment(WithdrawRecordFragment())
        return true
    }

    /**
     * 授权微信
     */
    private fun weixinAuthorization() {
        // Asks the share SDK for the user's platform profile. A cancel and an error each show
        // their own toast.
        UMShareAPI.get(_mActivity).getPlatformInfo(_mActivity, SHARE_MEDIA.WEIXIN, object : UMAuthListener {
            override fun onComplete(platform: SHARE_MEDIA?, action: Int, data: MutableMap<String, String>?) {
                data?.let {
                    val openId = it["openid"]
                }
            }

            override fun onCancel(platform: SHARE_MEDIA?, action: Int) {
                ToastUtils.showShortToast("取消授权")
            }

            override fun onError(platform: SHARE_MEDIA?, action: Int, throwable: Throwable?) {
                ToastUtils.showShortToast("授权失败")
            }

            override fun onStart(platform: SHARE_MEDIA?) {
            }

        })
    }

    /**
     * 显示编辑支付宝提示框
     */
    private fun showAlipayDialog() {
        // The confirm button copies the typed account into tv_cash_alipay_account, which cashMoney
        // reads later. A later refreshUI overwrites it with the server value.
        AlertDialog.Builder(_mActivity)
                .setView(R.layout.dlg_edit_alipay)
                .setPositiveButton(R.string.confirm) { di, _ ->
                    if (di is AlertDialog) {
                        view?.let { content ->
                            content.findViewById<TextView>(R.id.tv_cash_alipay_account)?.text = di.findViewById<EditText>(R.id.et_alipay)?.text
                        }
                    }
                    di.dismiss()
                }
                .setNegativeButton(R.string.cancel) { dialog, _ ->
                    dialog.dismiss()
                }
                .show()
    }

    /**
     * 提现
     */
    private fun cashMoney() {
        // The weixin box is checked first. onClick keeps the boxes exclusive, so at most one
        // branch applies. The method code sent is 2 for weixin and 1 for alipay, and an empty
        // account stops the request with a toast.
        view?.let { v ->
            if (v.findViewById<AppCompatCheckBox>(R.id.cb_weixin).isChecked) {
                if (!TextUtils.isEmpty(v.findViewById<TextView>(R.id.tv_cash_weixin_account).text)) {
                    viewModel.cashMoney(v.findViewById<TextView>(R.id.tv_cash_weixin_account).text.toString(), 2, balance)
                } else {
                    ToastUtils.showShortToast("请提供您的提现微信账号")
                }
            } else if (v.findViewById<AppCompatCheckBox>(R.id.cb_alipay).isChecked) {
                if (!TextUtils.isEmpty(v.findViewById<TextView>(R.id.tv_cash_alipay_account).text)) {
                    viewModel.cashMoney(v.findViewById<TextView>(R.id.tv_cash_alipay_account).text.toString(), 1, balance)
                } else {
                    ToastUtils.showShortToast("请提供您的提现支付宝账号")
                }
            } else {
                ToastUtils.showShortToast("请选择一种提现方式")
            }
        }
    }

    /**
     * 刷新界面数据
     */
    private fun refreshUI(cash: BalanceInfo) {
        // Skipped when the view is gone, and then the balance field also keeps its old value.
        view?.let {
            balance = cash.balance
            it.findViewById<TextView>(R.id.tv_cash_balance).text = getString(R.string.cash_balance, MoneyTextUtil.getNoZeroText(cash.balance))
            it.findViewById<TextView>(R.id.tv_cash_money).text = MoneyTextUtil.getNoZeroText(cash.balance)
            it.findViewById<TextView>(R.id.tv_cash_weixin_account).text = cash.wechatAccount ?: ""
            it.findViewById<TextView>(R.id.tv_cash_alipay_account).text = cash.alipayAccount ?: ""
            it.findViewById<Button>(R.id.bt_cash).isSelected = cash.status == 1
            // The thresholds are checked in order. For example, with autoAmout 100: a balance of 0
            // gives an unselected button and the "no reward" tag; 0.5 is also unselected, with the
            // one-yuan minimum tag; 50 is selected with the immediate-success prefix; 100 or more
            // is selected with the 3–5 day prefix. Whichever branch runs replaces the flag set
            // from status just above.
            if (balance <= 0) {
                it.findViewById<Button>(R.id.bt_cash).isSelected = false
                it.findViewById<Button>(R.id.bt_cash).tag = "您还没有赏金，赶快赚取赏金吧"
            } else if (balance < 1) {
                it.findViewById<Button>(R.id.bt_cash).isSelected = false
                it.findViewById<Button>(R.id.bt_cash).tag = "满1元即可提现！"
            } else if (balance < cash.autoAmout) {
                it.findViewById<Button>(R.id.bt_cash).isSelected = true
                it.findViewById<Button>(R.id.bt_cash).tag = "成功提现至"
            } else {
                it.findViewById<Button>(R.id.bt_cash).isSelected = true
                it.findViewById<Button>(R.id.bt_cash).tag = "提现成功，将在3-5天内打款至"
            }
        }
    }
}
