// Stand-in for Fragmentation's SupportActivity (me.yokeyword.fragmentation): hosts the root fragment stack and routes back presses through it.
package me.yokeyword.fragmentation;

import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public class SupportActivity extends AppCompatActivity {

    /** Stack changes asked for while the state was saved, when a pop would throw; they run once the activity resumes. */
    private final List<Runnable> afterResume = new ArrayList<>();

    void whenResumed(Runnable change) {
        if (getSupportFragmentManager().isStateSaved()) {
            afterResume.add(change);
        } else {
            change.run();
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        while (!afterResume.isEmpty()) {
            afterResume.remove(0).run();
        }
    }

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
