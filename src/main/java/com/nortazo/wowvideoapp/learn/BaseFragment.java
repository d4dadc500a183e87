/*
 * Fragment base that runs a one-time setup hook once both a context and a view exist. It then runs
 * an optional deferred hook requested through `initOrDefer`. `onAttach` and `onViewCreated` both
 * try to initialise, and whichever finds both present triggers `onContextReady`. Rx subscriptions
 * are gathered in a composite disposed in `onDestroy`, with the latest one kept apart for
 * `disposeCurrent`. A public map of views is cleared whenever the view is destroyed.
 */
package com.nortazo.wowvideoapp.learn;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.nortazo.wowvideoapp.dialogs.BaseDialogFragment;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.LinkedHashMap;
import java.util.Map;

public class BaseFragment extends Fragment {
    private boolean initialized, pendingInit;
    protected void addDisposable(Disposable disposable) {
        addDisposable(disposable, true);
    }

    public void onPageReady() { }

    protected final void dismissChildDialogs() {
        final FragmentManager fragmentManager = getParentFragmentManager();
        if (fragmentManager == null)
            return;
        final Iterable<Fragment> fragments = fragmentManager.getFragments();
        if (fragments == null)
            return;
        for (Fragment f : fragments)
            if (f instanceof BaseDialogFragment)
                ((BaseDialogFragment)f).dismiss();
    }

    protected void disposeCurrent() {
        if (disposable != null)
            disposable.dispose();
    }

    protected void disposeAll() {
        if (disposables != null)
            disposables.dispose();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        initializeIfReady();
    }

    @Override
    public void onDestroy() {
        disposeAll();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearViews();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initializeIfReady();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        // Open dialog fragments in the parent manager are dismissed before saved view state is
        // restored.
        dismissChildDialogs();
        super.onViewStateRestored(savedInstanceState);
    }

    public Map<Integer, View> views = new LinkedHashMap<>();
    public void clearViews(){
        views.clear();
    }
    private Disposable disposable;
    private CompositeDisposable disposables = new CompositeDisposable();
    protected CompositeDisposable getDisposables() {
        // Recreates the composite after `disposeAll`, since adding to a disposed
        // CompositeDisposable would dispose the new subscription at once.
        if (disposables == null || disposables.isDisposed())
            disposables = new CompositeDisposable();
        return disposables;
    }

    protected void onContextReady(Context context) { }
    protected void onDeferredReady(Context context) { }

    private void initializeIfReady() {
        if (initialized || !hasContextAndView())
            return;
        onContextReady(requireContext());
        // `initialized` is never reset, so `onContextReady` runs at most once per fragment
        // instance, even if the view is recreated.
        initialized = true;
        // A deferred request made before initialisation runs here, always after `onContextReady`.
        if (pendingInit) {
            pendingInit = false;
            onDeferredReady(requireContext());
        }
    }

    private boolean hasContextAndView() {
        return getContext() != null && getView() != null;
    }

    // Runs onDeferredReady now if initialized, otherwise once initialization completes
    public final void initOrDefer() {
        if (initialized) {
            onDeferredReady(requireContext());
            return;
        }
        pendingInit = true;
    }

    protected void addDisposable(Disposable disposable, boolean populating) {
        getDisposables().add(disposable);
        // Only the most recent subscription is remembered. `disposeCurrent` disposes that one,
        // which stays in the composite.
        this.disposable = disposable;
    }
}
