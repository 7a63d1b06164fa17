// Stand-in for Fragmentation's SupportFragment (me.yokeyword.fragmentation): stack calls over the support FragmentManager, visibility and lazy-init callbacks, results and back handling.
package me.yokeyword.fragmentation;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class SupportFragment extends Fragment implements ISupportFragment {

    protected SupportActivity _mActivity;

    private boolean supportVisible;
    private boolean lazyInitDone;
    private Bundle savedState;
    /** Set by startForResult: the fragment that gets onFragmentResult when this one is removed. */
    private SupportFragment resultTarget;
    private int requestCode;
    private int resultCode = Activity.RESULT_CANCELED;
    private Bundle resultData;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        _mActivity = (SupportActivity) getActivity();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        savedState = savedInstanceState;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateVisibility();
    }

    @Override
    public void onPause() {
        super.onPause();
        dispatchVisible(false);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        updateVisibility();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        updateVisibility();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (resultTarget != null && isRemoving()) {
            resultTarget.onFragmentResult(requestCode, resultCode, resultData);
        }
    }

    /** Called once, the first time the fragment becomes visible, before onSupportVisible. */
    public void onLazyInitView(@Nullable Bundle savedInstanceState) {
    }

    public void onSupportVisible() {
    }

    public void onSupportInvisible() {
    }

    /** Return true when the fragment has handled the back press. */
    public boolean onBackPressedSupport() {
        return false;
    }

    public void onFragmentResult(int requestCode, int resultCode, Bundle data) {
    }

    /** The result handed to the fragment that started this one for a result, once this one is removed. */
    public void setFragmentResult(int resultCode, Bundle bundle) {
        this.resultCode = resultCode;
        resultData = bundle;
    }

    public void start(ISupportFragment toFragment) {
        Fragmentation.start(getFragmentManager(), this, toFragment);
    }

    public void startForResult(ISupportFragment toFragment, int requestCode) {
        SupportFragment to = (SupportFragment) toFragment;
        SupportFragment from = Fragmentation.top(getFragmentManager());
        to.resultTarget = from == null ? this : from;
        to.requestCode = requestCode;
        start(toFragment);
    }

    /** Starts the fragment in place of this one. Pops wait for the activity to resume when its state is saved; start does too, to follow them. */
    public void startWithPop(ISupportFragment toFragment) {
        FragmentManager fm = getFragmentManager(); // a popped fragment loses its manager
        _mActivity.whenResumed(() -> {
            Fragmentation.pop(fm);
            Fragmentation.start(fm, this, toFragment);
        });
    }

    public void startWithPopTo(ISupportFragment toFragment, Class<?> targetFragmentClass, boolean includeTargetFragment) {
        FragmentManager fm = getFragmentManager();
        _mActivity.whenResumed(() -> {
            Fragmentation.popTo(fm, targetFragmentClass, includeTargetFragment);
            Fragmentation.start(fm, this, toFragment);
        });
    }

    public void pop() {
        FragmentManager fm = getFragmentManager();
        _mActivity.whenResumed(() -> Fragmentation.pop(fm));
    }

    public void popTo(Class<?> targetFragmentClass, boolean includeTargetFragment) {
        FragmentManager fm = getFragmentManager();
        _mActivity.whenResumed(() -> Fragmentation.popTo(fm, targetFragmentClass, includeTargetFragment));
    }

    public void popToChild(Class<?> targetFragmentClass, boolean includeTargetFragment) {
        FragmentManager fm = getChildFragmentManager();
        _mActivity.whenResumed(() -> Fragmentation.popTo(fm, targetFragmentClass, includeTargetFragment));
    }

    public void loadRootFragment(int containerId, ISupportFragment toFragment) {
        Fragmentation.loadRoot(getChildFragmentManager(), containerId, toFragment);
    }

    /** Adds the fragments as children in one container, showing only the one at showPosition. */
    public void loadMultipleRootFragment(int containerId, int showPosition, ISupportFragment... toFragments) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        for (int i = 0; i < toFragments.length; i++) {
            Fragment fragment = (Fragment) toFragments[i];
            transaction.add(containerId, fragment, fragment.getClass().getName());
            if (i != showPosition) transaction.hide(fragment);
        }
        Fragmentation.commit(getChildFragmentManager(), transaction);
    }

    public void showHideFragment(ISupportFragment showFragment, ISupportFragment hideFragment) {
        Fragmentation.commit(getChildFragmentManager(), getChildFragmentManager().beginTransaction()
                .show((Fragment) showFragment).hide((Fragment) hideFragment));
    }

    /** Looks in the manager this fragment is in. */
    public <T extends ISupportFragment> T findFragment(Class<T> fragmentClass) {
        return Fragmentation.find(getFragmentManager(), fragmentClass);
    }

    public <T extends ISupportFragment> T findChildFragment(Class<T> fragmentClass) {
        return Fragmentation.find(getChildFragmentManager(), fragmentClass);
    }

    protected void showSoftInput(final View view) {
        view.requestFocus();
        view.post(() -> inputMethodManager().showSoftInput(view, InputMethodManager.SHOW_IMPLICIT));
    }

    protected void hideSoftInput() {
        inputMethodManager().hideSoftInputFromWindow(_mActivity.getWindow().getDecorView().getWindowToken(), 0);
    }

    private InputMethodManager inputMethodManager() {
        return (InputMethodManager) _mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    boolean dispatchBackPressed() {
        SupportFragment child = Fragmentation.top(getChildFragmentManager());
        return child != null && child.dispatchBackPressed() || onBackPressedSupport();
    }

    /** Visible while resumed, shown, hinted visible, and inside a visible parent. */
    private void updateVisibility() {
        Fragment parent = getParentFragment();
        dispatchVisible(isResumed() && !isHidden() && getUserVisibleHint()
                && (!(parent instanceof SupportFragment) || ((SupportFragment) parent).supportVisible));
    }

    private void dispatchVisible(boolean visible) {
        if (visible == supportVisible) return;
        supportVisible = visible;
        if (visible) {
            if (!lazyInitDone) {
                lazyInitDone = true;
                onLazyInitView(savedState);
            }
            onSupportVisible();
        } else {
            onSupportInvisible();
        }
        for (Fragment child : getChildFragmentManager().getFragments()) {
            if (child instanceof SupportFragment) ((SupportFragment) child).updateVisibility();
        }
    }
}
