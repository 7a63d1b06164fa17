package com.bratatro.citygroup.repository;

import android.arch.lifecycle.LiveData;

import com.bratatro.citygroup.AppTestBase;
import com.bratatro.citygroup.data.remote.CreateOrderRequest;
import com.bratatro.citygroup.request.RetrofitException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Waits on the LiveData the app's requests post into, as its view models observe them. */
public abstract class RepositoryTestBase extends AppTestBase {

    static boolean failed(LiveData<NetworkState> state) {
        return state.getValue() != null && state.getValue().getStatus() == Status.FAILED;
    }

    /** The request's answer; fails the test with the app's error when the request failed. */
    static <T> T value(Detailing<T> d) {
        waitFor("answer", () -> d.getData().getValue() != null || failed(d.getNetworkState()));
        if (failed(d.getNetworkState())) throw new AssertionError(d.getNetworkState().getValue().getThrowable());
        return d.getData().getValue();
    }

    /** The failed request's error as the app shows it (RetrofitException). */
    static RetrofitException.ResponseThrowable error(Detailing<?> d) {
        waitFor("error", () -> failed(d.getNetworkState()) || d.getData().getValue() != null);
        if (!failed(d.getNetworkState())) throw new AssertionError("succeeded: " + d.getData().getValue());
        return RetrofitException.retrofitException(d.getNetworkState().getValue().getThrowable());
    }

    /** The page the listing posts after it starts, or after action (load more) when given. */
    static <T> List<T> page(Listing<T> l, Runnable action) {
        List<T> before = l.getPagedList().getValue();
        if (action != null) action.run();
        waitFor("page", () -> l.getPagedList().getValue() != before || failed(l.getNetworkState()));
        if (failed(l.getNetworkState())) throw new AssertionError(l.getNetworkState().getValue().getThrowable());
        return l.getPagedList().getValue();
    }

    static <T> List<T> page(Listing<T> l) {
        return page(l, null);
    }

    /** Places an order as SubmitOrderFgt does (groupId/paperId null for none) and returns its number. */
    static String buy(int merchantId, int goodsId, int count, double total, double pay, boolean group, Integer groupId, Integer paperId) {
        CreateOrderRequest.RequestParams p = new CreateOrderRequest.RequestParams(groupId, merchantId, goodsId, count, total, pay, paperId);
        p.setGroup(group);
        return value(OrderInfoRepository.Companion.getInstance().createOrder(MineRepository.Companion.getUserId(), p)).getOrderNo();
    }

    static Map<String, String> map(String... keysAndValues) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put(keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }
}
