// Stand-in for Fragmentation's SupportActivity (me.yokeyword.fragmentation): hosts the root fragment stack and routes back presses through it.
package me.yokeyword.fragmentation;

import android.support.v7.app.AppCompatActivity;

public class SupportActivity extends AppCompatActivity {

    /** Asks the top shown fragment (and its shown children, innermost first); unhandled, onBackPressedSupport runs. */
    @Override
    public final void onBackPressed() {
        SupportFragment top = Fragmentation.top(getSupportFragmentManager());
        if (top == null || !top.dispatchBackPressed()) {
            onBackPressedSupport();
        }
    }

    /** Pops the fragment stack while it holds more than one fragment, else closes the activity. */
    public void onBackPressedSupport() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            Fragmentation.pop(getSupportFragmentManager());
        } else {
            finish();
        }
    }

    public void loadRootFragment(int containerId, ISupportFragment toFragment) {
        Fragmentation.loadRoot(getSupportFragmentManager(), containerId, toFragment);
    }

    public <T extends ISupportFragment> T findFragment(Class<T> fragmentClass) {
        return Fragmentation.find(getSupportFragmentManager(), fragmentClass);
    }
}
