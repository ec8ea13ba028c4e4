/*
 * Supplies MediaUtils to the Dagger graph with no dependencies; get runs the constructor, which
 * looks up the AudioManager itself.
 */
package jp.co.sylalio.bepal.android.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class MediaUtils$$InjectAdapter extends Binding<MediaUtils> implements Provider<MediaUtils> {

  public MediaUtils$$InjectAdapter() {
    super("jp.co.sylalio.bepal.android.utils.MediaUtils", "members/jp.co.sylalio.bepal.android.utils.MediaUtils", true, MediaUtils.class);
  }

  @Override
  public MediaUtils get() {
    MediaUtils result = new MediaUtils();
    return result;
  }

}
