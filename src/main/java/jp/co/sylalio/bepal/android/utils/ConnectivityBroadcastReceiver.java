/*
 * Receives broadcast intents and passes the current active network info to NetworkUtils. Its
 * NetworkUtils field stays empty until injected, so each onReceive first injects it from the
 * application's graph.
 */
package jp.co.sylalio.bepal.android.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import javax.inject.Inject;

import jp.co.sylalio.bepal.android.MainApplication;

public class ConnectivityBroadcastReceiver extends BroadcastReceiver {
    /**
     * Injections
     */

    @Inject
    NetworkUtils _networkUtils;

    /**
     * Overridden methods
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Inject
        ((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

        // getActiveNetworkInfo returns null when there is no active network, and that null is
        // passed on unchanged.
        _networkUtils.updateNetworkInfo(activeNetwork);
    }
}
