/*
 * Dagger 1 binding for ConnectivityBroadcastReceiver, which uses only field injection. attach
 * resolves the NetworkUtils binding, getDependencies lists it as a members-injection dependency,
 * and injectMembers sets the field. get creates a receiver and injects it; injectMembers can also
 * be applied to an existing receiver.
 */
package jp.co.sylalio.bepal.android.utils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ConnectivityBroadcastReceiver$$InjectAdapter extends Binding<ConnectivityBroadcastReceiver> implements MembersInjector<ConnectivityBroadcastReceiver>, Provider<ConnectivityBroadcastReceiver> {

    private Binding<NetworkUtils> _networkUtils;

    public ConnectivityBroadcastReceiver$$InjectAdapter() {
        // The false flag means no singleton, so each get returns a new receiver.
        super("jp.co.sylalio.bepal.android.utils.ConnectivityBroadcastReceiver", "members/jp.co.sylalio.bepal.android.utils.ConnectivityBroadcastReceiver", false, ConnectivityBroadcastReceiver.class);
    }

    @Override
    public void attach(Linker linker) {
        _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("jp.co.sylalio.bepal.android.utils.NetworkUtils", ConnectivityBroadcastReceiver.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_networkUtils);
    }

    @Override
    public ConnectivityBroadcastReceiver get() {
        ConnectivityBroadcastReceiver result = new ConnectivityBroadcastReceiver();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(ConnectivityBroadcastReceiver object) {
        object._networkUtils = _networkUtils.get();
    }
}
