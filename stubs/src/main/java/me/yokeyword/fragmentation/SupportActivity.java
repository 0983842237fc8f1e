// Stand-in for me.yokeyword.fragmentation.SupportActivity (Fragmentation library): hosts a stack
// of SupportFragments on the support FragmentManager. The root fragment is added to the back stack;
// back goes to the top (deepest visible) fragment first, then pops a pushed page, and with only the
// root left finishes the activity. Transactions are not animated (tests see each step at once).
package me.yokeyword.fragmentation;

import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

import me.yokeyword.fragmentation.anim.FragmentAnimator;

public class SupportActivity extends AppCompatActivity {
    /** Adds the root fragment into containerId, on the activity's back stack. */
    public void loadRootFragment(int containerId, SupportFragment toFragment) {
        String tag = toFragment.getClass().getName();
        getSupportFragmentManager().beginTransaction()
                .add(containerId, toFragment, tag)
                .addToBackStack(tag)
                .commit();
    }

    /** The transition animation this activity wants (transactions here are not animated). */
    public FragmentAnimator onCreateFragmentAnimator() {
        // This stub returns no animation by default, unlike Fragmentation, whose default is a
        // vertical slide (DefaultVerticalAnimator).
        return new FragmentAnimator(0, 0, 0, 0);
    }

    @Override
    public void onBackPressed() {
        if (!SupportFragment.dispatchBack(SupportFragment.topOf(getSupportFragmentManager()))) {
            onBackPressedSupport();
        }
    }

    /** Called when no fragment took the back press. */
    public void onBackPressedSupport() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 1) {
            fm.popBackStack();
        } else {
            ActivityCompat.finishAfterTransition(this);
        }
    }
}
