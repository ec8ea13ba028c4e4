/*
 * Dagger binding that supplies FolioViewUtils by calling its no-argument constructor and injects
 * no members of its own.
 */
package jp.co.sylalio.bepal.android.folioview.controller;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class FolioViewUtils$$InjectAdapter extends Binding<FolioViewUtils> implements Provider<FolioViewUtils> {

  public FolioViewUtils$$InjectAdapter() {
    // The true argument marks the binding as a singleton, which matches the @Singleton annotation
    // on FolioViewUtils.
    super("jp.co.sylalio.bepal.android.folioview.controller.FolioViewUtils", "members/jp.co.sylalio.bepal.android.folioview.controller.FolioViewUtils", true, FolioViewUtils.class);
  }

  @Override
  public FolioViewUtils get() {
    FolioViewUtils result = new FolioViewUtils();
    return result;
  }
}
