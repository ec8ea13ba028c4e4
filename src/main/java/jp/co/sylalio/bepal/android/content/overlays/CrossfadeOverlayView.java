/*
 * Gives a CrossfadeView built from three content views the article and overlay model it belongs
 * to, so it can be handled as an overlay view. All display behaviour comes from CrossfadeView; the
 * getters only return what the constructor stored.
 */
package jp.co.sylalio.bepal.android.content.overlays;

import android.content.Context;

import jp.co.sylalio.bepal.android.content.CrossfadeView;
import jp.co.sylalio.bepal.android.content.IContent;
import jp.co.sylalio.bepal.android.content.LoadPriority;
import jp.co.sylalio.bepal.android.foliomodel.Overlay;
import jp.co.sylalio.bepal.android.model.Article;
import jp.co.sylalio.bepal.android.signal.SignalFactory;

/**
 * Extends {@link CrossfadeView} to implement the {@link IOverlayView}
 * interface as well. This allows for generic crossfaded overlay objects.
 */
public class CrossfadeOverlayView extends CrossfadeView
  implements IOverlayView {

  /**
   * Fixed at construction and returned unchanged by getArticle and getData; the superclass is not
   * given them.
   */
  private final Article _article;
  private final Overlay _overlay;


  public CrossfadeOverlayView(Context context,
                              LoadPriority.ContentType contentType,
                              IContent view1,
                              IContent view2,
                              IContent view3,
                              SignalFactory signalFactory,
                              Article article,
                              Overlay overlay,
                              int backgroundColor) {
    super(context,
          contentType,
          view1,
          view2,
          view3,
          signalFactory,
          backgroundColor);
    _article = article;
    _overlay = overlay;
  }

  @Override
  public Overlay getData() {
    return _overlay;
  }

  @Override
  public Article getArticle() {
    return _article;
  }
}
