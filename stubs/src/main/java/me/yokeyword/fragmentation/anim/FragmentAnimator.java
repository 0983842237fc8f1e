// Stand-in for me.yokeyword.fragmentation.anim.FragmentAnimator (Fragmentation library): the
// four animation resources of a fragment transition (0 = none). The stand-in's transactions run
// without animation, so this only carries the activity's wish.
package me.yokeyword.fragmentation.anim;

public class FragmentAnimator {
    protected int enter;
    protected int exit;
    protected int popEnter;
    protected int popExit;

    public FragmentAnimator(int enter, int exit, int popEnter, int popExit) {
        this.enter = enter;
        this.exit = exit;
        this.popEnter = popEnter;
        this.popExit = popExit;
    }
}
