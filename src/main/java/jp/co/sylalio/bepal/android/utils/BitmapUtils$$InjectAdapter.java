/*
 * Dagger 1 binding that creates BitmapUtils with its no-argument constructor. It requests no other
 * bindings, and the true flag marks it a singleton.
 */
package jp.co.sylalio.bepal.android.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class BitmapUtils$$InjectAdapter extends Binding<BitmapUtils> implements Provider<BitmapUtils> {

    public BitmapUtils$$InjectAdapter() {
        super("jp.co.sylalio.bepal.android.utils.BitmapUtils", "members/jp.co.sylalio.bepal.android.utils.BitmapUtils", true, BitmapUtils.class);
    }

    @Override
    public BitmapUtils get() {
        return new BitmapUtils();
    }
}
