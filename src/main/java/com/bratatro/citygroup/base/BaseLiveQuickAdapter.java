/*
 * Adds a one-shot refresh flag to the quick list adapter, so that the next batch of data replaces
 * the list instead of being appended.
 */
package com.bratatro.citygroup.base;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

public abstract class BaseLiveQuickAdapter<T, K extends BaseViewHolder> extends BaseQuickAdapter<T, K> {

    // 控制刷新的变量
    private boolean waitRefresh = false;

    public BaseLiveQuickAdapter(int layoutResId) {
        super(layoutResId);
    }

    public BaseLiveQuickAdapter(int layoutResId, @Nullable List<T> data) {
        super(layoutResId, data);
    }

    public BaseLiveQuickAdapter(@Nullable List<T> data) {
        super(data);
    }

    /**
     * 追加数据；等待刷新时改为替换全部数据
     */
    public void addNewData(@NonNull List<T> data) {
        // Example: after setWaitRefresh(true), a call with 10 rows replaces the list and clears
        // the flag, and a second call with 10 rows appends, giving 20.
        if (waitRefresh) {
            waitRefresh = false;
            setNewData(data);
            // Turns off load-more when the replaced data does not fill a full page.
            disableLoadMoreIfNotFullPage();
        } else {
            super.addData(data);
        }
    }

    /**
     * 设置表示控制刷新的标志
     */
    public void setWaitRefresh(boolean wait) {
        waitRefresh = wait;
    }
}
