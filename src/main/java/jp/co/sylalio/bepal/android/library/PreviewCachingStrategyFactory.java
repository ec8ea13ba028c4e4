/*
 * Singleton that builds a PreviewCachingStrategy for a CoverGridView and hands it the injected
 * preview provider.
 */
package jp.co.sylalio.bepal.android.library;

import javax.inject.Inject;
import javax.inject.Singleton;

import jp.co.sylalio.bepal.android.library.preview.FolioPreviewProvider;

@Singleton
public class PreviewCachingStrategyFactory {

  @Inject
  FolioPreviewProvider _folioPreviewProvider;

  @Inject
  public PreviewCachingStrategyFactory() {
  }

  /**
   * Each call returns a new strategy, which registers itself as a layout listener on the given
   * view.
   */
  public PreviewCachingStrategy create(CoverGridView view) {
    return new PreviewCachingStrategy(view, _folioPreviewProvider);
  }
}
