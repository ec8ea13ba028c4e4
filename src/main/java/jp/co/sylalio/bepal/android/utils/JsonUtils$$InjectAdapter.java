/*
 * Supplies JsonUtils to the Dagger graph. It has no dependencies, so nothing is attached and get
 * only calls the constructor.
 */
package jp.co.sylalio.bepal.android.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class JsonUtils$$InjectAdapter extends Binding<JsonUtils> implements Provider<JsonUtils> {

  public JsonUtils$$InjectAdapter() {
    super("jp.co.sylalio.bepal.android.utils.JsonUtils", "members/jp.co.sylalio.bepal.android.utils.JsonUtils", true, JsonUtils.class);
  }

  @Override
  public JsonUtils get() {
    JsonUtils result = new JsonUtils();
    return result;
  }

}
