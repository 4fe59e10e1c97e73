/*
 * Binds the activity_setup layout, whose root is a ScrollView, to typed fields for nine of its
 * views, among them text inputs, a button, a progress bar and a layout group. inflate creates the
 * tree, and bind resolves every view by ID, throwing on the first one missing. The private
 * constructor then stores the references, so a binding is either complete or never created.
 */
package kr.co.lorvivex.counter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import kr.co.lorvivex.counter.R;

/**
 * 로그인 화면 (activity_setup.xml) ViewBinding.
 */
public final class ActivitySetupBinding implements ViewBinding {
    /**
     * Typed as ScrollView to match the cast in bind and the return type of getRoot.
     */
    private final ScrollView rootView;
    public final Button connect;
    public final TextView error;
    public final EditText password;
    public final ProgressBar progress;
    public final EditText server;
    public final LinearLayout serverGroup;
    public final TextView toggleServer;
    public final EditText username;
    public final TextView version;

    /**
     * Parameter order must line up with the constructor call in bind. Several neighbouring
     * parameters share a type, so a swap would still compile.
     */
    private ActivitySetupBinding(
            ScrollView rootView, Button connect, TextView error, EditText password,
            ProgressBar progress, EditText server, LinearLayout serverGroup,
            TextView toggleServer, EditText username, TextView version) {
        this.rootView = rootView;
        this.connect = connect;
        this.error = error;
        this.password = password;
        this.progress = progress;
        this.server = server;
        this.serverGroup = serverGroup;
        this.toggleServer = toggleServer;
        this.username = username;
        this.version = version;
    }

    @Override
    public ScrollView getRoot() { return rootView; }

    /**
     * No parent is given, so the root is neither attached nor given parent layout params.
     */
    public static ActivitySetupBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivitySetupBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // attachToRoot stays false so the inflater returns the ScrollView root rather than parent.
        // Attaching happens on the next line instead, which requires a non-null parent when
        // attachToParent is true.
        View root = inflater.inflate(R.layout.activity_setup, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    /**
     * Accepts any already-inflated tree. The lookups run in a fixed order, and the first missing
     * ID stops the whole bind.
     */
    public static ActivitySetupBinding bind(View rootView) {
        // findChildViewById searches the descendants of rootView. A miss raises a
        // NullPointerException with the full resource name of the ID, which points straight at the
        // layout entry that is absent or renamed.
        Button connect = ViewBindings.findChildViewById(rootView, R.id.connect); if (connect == null) throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(R.id.connect)));
        TextView error = ViewBindings.findChildViewById(rootView, R.id.error); if (error == null) throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(R.id.error)));
        EditText password = ViewBindings.findChildViewById(rootView, R.id.password); if (password == null) throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(R.id.password)));
        ProgressBar progress = ViewBindings.findChildViewById(rootView, R.id.progress); if (progress == null) throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(R.id.progress)));
        EditText server = ViewBindings.findChildViewById(rootView, R.id.server); if (server == null) throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(R.id.server)));
        LinearLayout serverGroup = ViewBindings.findChildViewById(rootView, R.id.serverGroup); if (serverGroup == null) throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(R.id.serverGroup)));
        TextView toggleServer = ViewBindings.findChildViewById(rootView, R.id.toggleServer); if (toggleServer == null) throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(R.id.toggleServer)));
        EditText username = ViewBindings.findChildViewById(rootView, R.id.username); if (username == null) throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(R.id.username)));
        TextView version = ViewBindings.findChildViewById(rootView, R.id.version); if (version == null) throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(R.id.version)));
        // The cast throws ClassCastException if rootView is not a ScrollView, even when every
        // child lookup succeeded.
        return new ActivitySetupBinding((ScrollView) rootView,
                connect, error, password, progress, server, serverGroup, toggleServer, username, version);
    }
}
