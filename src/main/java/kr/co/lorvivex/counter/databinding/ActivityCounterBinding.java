/*
 * Wraps an inflated activity_counter layout and holds typed references to seventeen of its views
 * plus the root, so callers read fields instead of repeating ID lookups. The flow runs one way.
 * inflate builds the view tree from the layout resource, and bind looks up each required
 * descendant by ID, failing on the first one missing. Only then does the private constructor store
 * the results. Every reference is final, so a binding always reflects the tree it was built from,
 * and inflating again produces a new, separate binding rather than updating this one.
 */
package kr.co.lorvivex.counter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import kr.co.lorvivex.counter.R;

/**
 * Counter 메인 화면 (activity_counter.xml) ViewBinding.
 */
public final class ActivityCounterBinding implements ViewBinding {
    /**
     * Kept private and exposed through getRoot, so the root's declared type stays LinearLayout,
     * the type bind casts to.
     */
    private final LinearLayout rootView;
    /**
     * Each public view field below is set once by bind and is never null, because bind throws
     * before construction if any lookup comes back empty.
     */
    public final TextView logo;
    public final TextView logout;
    public final LinearLayout messageBanner;
    public final TextView messageOk;
    public final TextView messageText;
    public final LinearLayout recentList;
    public final TextView resultIcon;
    public final LinearLayout resultPanel;
    public final TextView resultSub;
    public final TextView resultTitle;
    public final TextView statusPending;
    public final TextView statusPermission;
    public final TextView statusScanner;
    public final TextView statusServer;
    public final TextView statusVersion;
    public final TextView todayCount;
    public final TextView vendorName;

    /**
     * Private so that every instance passes through bind's null checks. The argument order must
     * match the call at the end of bind, and since most parameters share the type TextView, a
     * swapped pair would still compile.
     */
    private ActivityCounterBinding(
            LinearLayout rootView, TextView logo, TextView logout, LinearLayout messageBanner,
            TextView messageOk, TextView messageText, LinearLayout recentList,
            TextView resultIcon, LinearLayout resultPanel, TextView resultSub, TextView resultTitle,
            TextView statusPending, TextView statusPermission, TextView statusScanner,
            TextView statusServer, TextView statusVersion, TextView todayCount, TextView vendorName) {
        this.rootView = rootView;
        this.logo = logo;
        this.logout = logout;
        this.messageBanner = messageBanner;
        this.messageOk = messageOk;
        this.messageText = messageText;
        this.recentList = recentList;
        this.resultIcon = resultIcon;
        this.resultPanel = resultPanel;
        this.resultSub = resultSub;
        this.resultTitle = resultTitle;
        this.statusPending = statusPending;
        this.statusPermission = statusPermission;
        this.statusScanner = statusScanner;
        this.statusServer = statusServer;
        this.statusVersion = statusVersion;
        this.todayCount = todayCount;
        this.vendorName = vendorName;
    }

    /**
     * Returns the same view that was passed to bind, narrowed to LinearLayout by this covariant
     * override of ViewBinding.getRoot.
     */
    @Override
    public LinearLayout getRoot() { return rootView; }

    /**
     * With no parent, the inflated tree gets no layout params from a parent and is not attached
     * anywhere.
     */
    public static ActivityCounterBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * When attachToParent is true, parent must be non-null, since it is used directly for addView.
     */
    public static ActivityCounterBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // False is passed here even when attaching. With attachToRoot false, LayoutInflater
        // returns the layout's own root view while still using parent for layout params. Passing
        // true would return parent itself, and bind would then search and cast the wrong view.
        View root = inflater.inflate(R.layout.activity_counter, parent, false);
        // Attaching after inflation keeps the returned root as the layout root while still adding
        // it to parent.
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    /**
     * Works on any already-inflated tree, not only one from inflate. rootView must be a
     * LinearLayout or the final cast throws ClassCastException.
     */
    public static ActivityCounterBinding bind(View rootView) {
        // Each lookup searches the descendants of rootView by ID. On a miss, the
        // NullPointerException message carries the full resource name of the missing ID, so a
        // layout edit that drops or renames a view shows up here as a clear failure instead of
        // later in use.
        TextView logo = ViewBindings.findChildViewById(rootView, R.id.logo); if (logo == null) throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(R.id.logo)));
        TextView logout = ViewBindings.findChildViewById(rootView, R.id.logout); if (logout == null) throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(R.id.logout)));
        LinearLayout messageBanner = ViewBindings.findChildViewById(rootView, R.id.messageBanner); if (messageBanner == null) throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(R.id.messageBanner)));
        TextView messageOk = ViewBindings.findChildViewById(rootView, R.id.messageOk); if (messageOk == null) throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(R.id.messageOk)));
        TextView messageText = ViewBindings.findChildViewById(rootView, R.id.messageText); if (messageText == null) throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(R.id.messageText)));
        LinearLayout recentList = ViewBindings.findChildViewById(rootView, R.id.recentList); if (recentList == null) throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(R.id.recentList)));
        TextView resultIcon = ViewBindings.findChildViewById(rootView, R.id.resultIcon); if (resultIcon == null) throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(R.id.resultIcon)));
        LinearLayout resultPanel = ViewBindings.findChildViewById(rootView, R.id.resultPanel); if (resultPanel == null) throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(R.id.resultPanel)));
        TextView resultSub = ViewBindings.findChildViewById(rootView, R.id.resultSub); if (resultSub == null) throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(R.id.resultSub)));
        TextView resultTitle = ViewBindings.findChildViewById(rootView, R.id.resultTitle); if (resultTitle == null) throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(R.id.resultTitle)));
        TextView statusPending = ViewBindings.findChildViewById(rootView, R.id.statusPending); if (statusPending == null) throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(R.id.statusPending)));
        TextView statusPermission = ViewBindings.findChildViewById(rootView, R.id.statusPermission); if (statusPermission == null) throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(R.id.statusPermission)));
        TextView statusScanner = ViewBindings.findChildViewById(rootView, R.id.statusScanner); if (statusScanner == null) throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(R.id.statusScanner)));
        TextView statusServer = ViewBindings.findChildViewById(rootView, R.id.statusServer); if (statusServer == null) throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(R.id.statusServer)));
        TextView statusVersion = ViewBindings.findChildViewById(rootView, R.id.statusVersion); if (statusVersion == null) throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(R.id.statusVersion)));
        TextView todayCount = ViewBindings.findChildViewById(rootView, R.id.todayCount); if (todayCount == null) throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(R.id.todayCount)));
        TextView vendorName = ViewBindings.findChildViewById(rootView, R.id.vendorName); if (vendorName == null) throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(R.id.vendorName)));
        // Reached only after all seventeen checks pass, so the constructor never receives a null
        // view.
        return new ActivityCounterBinding((LinearLayout) rootView,
                logo, logout, messageBanner, messageOk, messageText, recentList,
                resultIcon, resultPanel, resultSub, resultTitle,
                statusPending, statusPermission, statusScanner, statusServer, statusVersion,
                todayCount, vendorName);
    }
}
