/*
 * Loads the navigation on first creation and shows its first section's first child in the
 * navigation fragment, passing whether the user lacks access. Every intent it is started or
 * re-delivered with is checked for the app's custom scheme and passed to SubscriptionManager as a
 * sign-in redirect. Picking a module that isn't free without access starts the subscription flow.
 */
package com.alravik.android.news.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.alravik.android.commonfrontend.R;
import com.alravik.android.content.nav.NavContent;
import com.alravik.android.content.nav.entities.NavModule;
import com.alravik.android.content.nav.entities.Navigation;
import com.alravik.android.subscriptions.SubscriptionManager;

import navigation.FragmentNavigation;

/**
 * The launcher: shows the navigation, opens picked modules, and takes GUP's sign-in redirect.
 */
public class ActivityLoading extends Activity implements FragmentNavigation.NavigationDialogFragmentListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the fragment itself; replacing it again
        // would discard that state.
        if (savedInstanceState == null) {
            Navigation navigation = NavContent.loadNavigation(this);
            // Needs at least one section, and that section at least one child, or get(0) throws.
            NavModule section = navigation.getAllModules().get(0);
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, FragmentNavigation.newInstance(navigation, section,
                            section.getChildren().get(0), !SubscriptionManager.hasAccess(this)))
                    .commit();
        }
        // Covers a cold start by redirect; onNewIntent covers redirects while the activity is
        // already running.
        handleRedirect(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleRedirect(intent);
    }

    private void handleRedirect(Intent intent) {
        Uri data = intent.getData();
        if (data != null && getString(R.string.custom_scheme).equals(data.getScheme())) {
            SubscriptionManager.handleCustomTabsPath(data.toString());
        }
    }

    /**
     * A module that isn't free needs access: without it the subscription flow starts.
     */
    @Override
    public void onNavigationResult(NavModule result) {
        if (!result.isFree() && !SubscriptionManager.hasAccess(this)) {
            SubscriptionManager.subscribe(this);
        } else {
            setTitle(result.getDisplayName());
        }
    }

    @Override
    public void onNavigationFragmentDetached() {
    }
}
