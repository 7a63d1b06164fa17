package com.bratatro.citygroup.wallet;

import android.arch.lifecycle.LiveData;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bratatro.citygroup.AppTestBase;
import com.bratatro.citygroup.R;
import com.bratatro.citygroup.data.remote.CreateOrderRequest;
import com.bratatro.citygroup.module.main.MainActivity;
import com.bratatro.citygroup.module.mine.MineFragment;
import com.bratatro.citygroup.repository.MineRepository;
import com.bratatro.citygroup.repository.OrderInfoRepository;


import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import citygroup.server.StubServer;

/** Reaching the wallet pages as a user does (the main screen, a tab, a tap), and what they show. */
public abstract class WalletTestBase extends AppTestBase {
    MainActivity main;

    void openMain() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    void tab(int position) {
        ((RadioGroup) main.findViewById(R.id.rg_home_tab)).getChildAt(position).performClick();
    }

    /** Opens the Mine tab and taps one of its header entries. */
    void fromMine(int entry) {
        openMain();
        tab(2);
        page(MineFragment.class).getView().findViewById(entry).performClick();
    }

    /** Waits until a page of the class is the shown top of the activity's stack, and returns it. */
    <T extends Fragment> T page(Class<T> type) {
        Fragment[] found = new Fragment[1];
        waitFor(type.getSimpleName(), () -> (found[0] = top(main.getSupportFragmentManager().getFragments(), type)) != null);
        return type.cast(found[0]);
    }

    private static Fragment top(List<Fragment> fragments, Class<?> type) {
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment f = fragments.get(i);
            if (!f.isAdded() || f.isHidden() || f.getView() == null) continue;
            return type.isInstance(f) ? f : top(f.getChildFragmentManager().getFragments(), type);
        }
        return null;
    }

    /** Texts shown in a page, top to bottom. */
    static List<String> texts(Fragment page) {
        return texts(page.getView());
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
    }

    /** The view in the page that shows the text, e.g. a header to tap. */
    static View shown(Fragment page, String text) {
        return find(page.getView(), text);
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The shown list row that holds the text. */
    static View rowWith(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) if (texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        return null;
    }

    static <T> T await(String what, LiveData<T> data) {
        waitFor(what, () -> data.getValue() != null);
        return data.getValue();
    }

    static MineRepository mine() {
        return MineRepository.Companion.getInstance();
    }

    /** The cached user orders the goods at the price and the payment provider reports it paid. */
    static String paidOrder(int goodsId, int merchantId, int count, double price, boolean group) {
        CreateOrderRequest.RequestParams params = new CreateOrderRequest.RequestParams(null, merchantId, goodsId, count, price * count, price * count, null);
        params.setGroup(group);
        String orderNo = await("order", OrderInfoRepository.Companion.getInstance().createOrder(MineRepository.Companion.getUserId(), params).getData()).getOrderNo();
        StubServer.markPaid(orderNo);
        return orderNo;
    }

    /**
     * The inviter invites for merchant 1; the buyer then orders three of its goods 1 (reward 5 each),
     * which the merchant scans as used: the server pays the inviter 15. Ends logged in as the inviter.
     */
    static void earnInviteReward(String inviter, String buyer) {
        await("invite", mine().inviteRecord(login(inviter).getUserId(), 1, null, inviter).getData());
        login(buyer);
        StubServer.markUsed(paidOrder(1, 1, 3, 98, false));
        login(inviter);
    }

}
