/*
 * Content view tied to one overlay, exposing its Overlay data and its Article.
 */
package jp.co.sylalio.bepal.android.content.overlays;

import jp.co.sylalio.bepal.android.content.IContent;
import jp.co.sylalio.bepal.android.foliomodel.Overlay;
import jp.co.sylalio.bepal.android.model.Article;

public interface IOverlayView extends IContent {
  Overlay getData();

  Article getArticle();

}
