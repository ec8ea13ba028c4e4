/*
 * Dagger 1 binding that builds AssetUtils by constructor injection. attach resolves the Context
 * binding, getDependencies reports it as a construction dependency, and get passes its instance to
 * the constructor. The true flag marks the binding as a singleton.
 */
package jp.co.sylalio.bepal.android.utils;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class AssetUtils$$InjectAdapter extends Binding<AssetUtils> implements Provider<AssetUtils> {

    private Binding<Context> context;

    public AssetUtils$$InjectAdapter() {
        super("jp.co.sylalio.bepal.android.utils.AssetUtils", "members/jp.co.sylalio.bepal.android.utils.AssetUtils", true, AssetUtils.class);
    }

    @Override
    public void attach(Linker linker) {
        context = (Binding<Context>) linker.requestBinding("android.content.Context", AssetUtils.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        getBindings.add(context);
    }

    @Override
    public AssetUtils get() {
        return new AssetUtils(context.get());
    }
}
