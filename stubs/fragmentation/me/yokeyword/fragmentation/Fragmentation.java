// Stand-in for Fragmentation's settings entry (me.yokeyword.fragmentation.Fragmentation), plus the stack operations its classes share.
package me.yokeyword.fragmentation;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import java.util.List;

public class Fragmentation {
    /** Stack view shown as a floating bubble; only drawn when debug is on. */
    public static final int BUBBLE = 2;

    private static Fragmentation installed;
    private final int stackViewMode;
    private final boolean debug;

    private Fragmentation(FragmentationBuilder builder) {
        stackViewMode = builder.stackViewMode;
        debug = builder.debug;
    }

    public static FragmentationBuilder builder() {
        return new FragmentationBuilder();
    }

    public static class FragmentationBuilder {
        private int stackViewMode;
        private boolean debug;

        public FragmentationBuilder stackViewMode(int mode) {
            stackViewMode = mode;
            return this;
        }

        public FragmentationBuilder debug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public Fragmentation install() {
            installed = new Fragmentation(this);
            return installed;
        }
    }

    /** The topmost shown SupportFragment of a manager (the last added that is neither hidden nor being removed). */
    static SupportFragment top(FragmentManager fm) {
        List<Fragment> fragments = fm.getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment fragment = fragments.get(i);
            if (fragment instanceof SupportFragment && !fragment.isHidden() && !fragment.isRemoving()) {
                return (SupportFragment) fragment;
            }
        }
        return null;
    }

    static void commit(FragmentManager fm, FragmentTransaction transaction) {
        transaction.commitAllowingStateLoss();
        execute(fm);
    }

    /** Runs queued operations now; inside a running transaction of the same manager they run when it ends. */
    static void execute(FragmentManager fm) {
        try {
            fm.executePendingTransactions();
        } catch (IllegalStateException alreadyExecuting) {
            // the manager executes the queued operations itself before it returns
        }
    }

    static void loadRoot(FragmentManager fm, int containerId, ISupportFragment root) {
        String tag = root.getClass().getName();
        commit(fm, fm.beginTransaction().add(containerId, (Fragment) root, tag).addToBackStack(tag));
    }

    /** Adds the fragment over the top one of the manager (in its container) and hides that one. */
    static void start(FragmentManager fm, SupportFragment caller, ISupportFragment to) {
        SupportFragment from = top(fm);
        if (from == null) from = caller;
        String tag = to.getClass().getName();
        commit(fm, fm.beginTransaction().add(from.getId(), (Fragment) to, tag).hide(from).addToBackStack(tag));
    }

    static void pop(FragmentManager fm) {
        fm.popBackStack();
        execute(fm);
    }

    static void popTo(FragmentManager fm, Class<?> target, boolean includeTarget) {
        fm.popBackStack(target.getName(), includeTarget ? FragmentManager.POP_BACK_STACK_INCLUSIVE : 0);
        execute(fm);
    }

    @SuppressWarnings("unchecked")
    static <T extends ISupportFragment> T find(FragmentManager fm, Class<T> fragmentClass) {
        return (T) fm.findFragmentByTag(fragmentClass.getName());
    }
}
