// Stand-in for me.yokeyword.fragmentation.SupportFragment (Fragmentation library): page work on
// the support FragmentManager. start() pushes onto the FragmentManager this fragment sits in (the
// current top page is hidden, the new one added on the back stack); pop() goes back one page;
// loadMultipleRootFragment puts tabs into the child FragmentManager without back stack, and
// showHideFragment switches them. onSupportVisible/onSupportInvisible follow what the user sees:
// resumed, not hidden, and every parent visible.
package me.yokeyword.fragmentation;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import java.util.List;

public class SupportFragment extends Fragment {
    protected FragmentActivity _mActivity;
    private boolean supportVisible;
    private SupportFragment requester;
    private int requestCode;
    private int resultCode = Activity.RESULT_CANCELED;
    private Bundle resultData;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        _mActivity = getActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!isHidden() && parentVisible()) {
            dispatchVisible(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        dispatchVisible(false);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (isResumed()) {
            dispatchVisible(!hidden && parentVisible());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (requester != null && isRemoving()) {
            requester.onFragmentResult(requestCode, resultCode, resultData);
            requester = null;
        }
    }

    /** The fragment has become visible to the user. */
    public void onSupportVisible() {
    }

    /** The fragment is no longer visible to the user. */
    public void onSupportInvisible() {
    }

    /** Back pressed while this fragment is on top; true when handled here. */
    public boolean onBackPressedSupport() {
        return false;
    }

    /** Pushes {@code to} onto this fragment's FragmentManager, in the same container. */
    public void start(SupportFragment to) {
        FragmentManager fm = getFragmentManager();
        String tag = to.getClass().getName();
        FragmentTransaction ft = fm.beginTransaction().add(getId(), to, tag);
        SupportFragment top = topOf(fm);
        if (top != null) {
            ft.hide(top);
        }
        ft.addToBackStack(tag).commit();
    }

    /** start() whose page, once popped, hands its setFragmentResult to onFragmentResult here. */
    public void startForResult(SupportFragment to, int requestCode) {
        to.requester = this;
        to.requestCode = requestCode;
        start(to);
    }

    public void setFragmentResult(int resultCode, Bundle bundle) {
        this.resultCode = resultCode;
        this.resultData = bundle;
    }

    public void onFragmentResult(int requestCode, int resultCode, Bundle data) {
    }

    /** Goes back one page on this fragment's FragmentManager. */
    public void pop() {
        getFragmentManager().popBackStack();
    }

    /** Adds the tabs to the child FragmentManager (no back stack), showing only showPosition. */
    public void loadMultipleRootFragment(int containerId, int showPosition, SupportFragment... toFragments) {
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        for (int i = 0; i < toFragments.length; i++) {
            ft.add(containerId, toFragments[i], toFragments[i].getClass().getName());
            if (i != showPosition) {
                ft.hide(toFragments[i]);
            }
        }
        ft.commit();
    }

    /** Shows {@code show} and hides {@code hide} (tabs of the same FragmentManager). */
    public void showHideFragment(SupportFragment show, SupportFragment hide) {
        if (show == hide) {
            return;
        }
        FragmentTransaction ft = show.getFragmentManager().beginTransaction().show(show);
        // A null hide hides nothing in this stub, unlike Fragmentation, which then hides every
        // other fragment of that FragmentManager.
        if (hide != null) {
            ft.hide(hide);
        }
        ft.commit();
    }

    /** The child fragment of this class (tag = class name), or null. */
    @SuppressWarnings("unchecked")
    public <T extends SupportFragment> T findChildFragment(Class<T> fragmentClass) {
        return (T) getChildFragmentManager().findFragmentByTag(fragmentClass.getName());
    }

    private boolean parentVisible() {
        Fragment parent = getParentFragment();
        if (parent instanceof SupportFragment) {
            return ((SupportFragment) parent).supportVisible;
        }
        return parent == null || parent.isVisible();
    }

    private void dispatchVisible(boolean visible) {
        if (visible == supportVisible) {
            return;
        }
        supportVisible = visible;
        if (visible) {
            onSupportVisible();
        } else {
            onSupportInvisible();
        }
        if (getHost() == null) {
            return;
        }
        for (Fragment child : getChildFragmentManager().getFragments()) {
            if (child instanceof SupportFragment && child.isResumed() && !child.isHidden()) {
                ((SupportFragment) child).dispatchVisible(visible);
            }
        }
    }

    /** The top visible SupportFragment of fm (last added, not hidden), or null. */
    static SupportFragment topOf(FragmentManager fm) {
        List<Fragment> fragments = fm.getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment f = fragments.get(i);
            if (f instanceof SupportFragment && f.isAdded() && !f.isHidden()) {
                return (SupportFragment) f;
            }
        }
        return null;
    }

    /** Offers the back press to the deepest visible child first, then to the fragment itself. */
    static boolean dispatchBack(SupportFragment f) {
        if (f == null) {
            return false;
        }
        if (f.getHost() != null && dispatchBack(topOf(f.getChildFragmentManager()))) {
            return true;
        }
        return f.onBackPressedSupport();
    }
}
