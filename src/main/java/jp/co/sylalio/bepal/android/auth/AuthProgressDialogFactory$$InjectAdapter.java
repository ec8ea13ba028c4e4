package jp.co.sylalio.bepal.android.auth;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding representing a factory of jp.co.sylalio.bepal.android.auth.AuthProgressDialogFactory.
 */
public final class AuthProgressDialogFactory$$InjectAdapter extends Binding<AuthProgressDialogFactory> implements Provider<AuthProgressDialogFactory> {

    /**
     * Creates a new binding
     */
    public AuthProgressDialogFactory$$InjectAdapter() {
        // The first key names the provided type and the second its members-injection key; true
        // makes it a singleton binding, matching @Singleton on the class.
        super("jp.co.sylalio.bepal.android.auth.AuthProgressDialogFactory", "members/jp.co.sylalio.bepal.android.auth.AuthProgressDialogFactory", true,
                AuthProgressDialogFactory.class);
    }

    /**
     * Returns a new instance of {@link AuthProgressDialogFactory}.
     */
    @Override
    public AuthProgressDialogFactory get() {
        // The class has no injected fields, so construction alone completes the instance.
        AuthProgressDialogFactory result = new AuthProgressDialogFactory();

        return result;
    }
}
