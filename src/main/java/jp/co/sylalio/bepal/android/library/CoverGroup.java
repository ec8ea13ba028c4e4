/*
 * Lays out one row of cover views side by side in a fixed number of equal-width columns. The
 * constructor inflates one CoverView per column and adds it as a child. onMeasure splits the
 * available width into one cover width, passes it to each child and to the preview provider, and
 * sizes the row to the tallest child plus the vertical spacing. onLayout then places the children
 * left to right, aligned at the bottom. onMeasure must run before onLayout, because onLayout steps
 * by the width that onMeasure stores.
 */
package jp.co.sylalio.bepal.android.library;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import jp.co.sylalio.bepal.android.R;
import jp.co.sylalio.bepal.android.foliomodel.Dimension;
import jp.co.sylalio.bepal.android.library.preview.FolioPreviewProvider;
import jp.co.sylalio.bepal.android.library.preview.PreviewLoadPriority;

public class CoverGroup extends ViewGroup {

  private Dimension _coverDimension = new Dimension(0, 0);

  private int _numColumns;

  /**
   * Width given to each cover, recomputed on every measure pass; it is zero until the first one.
   */
  private int _coverWidth = 0;

  private final int _horizontalSpacing;

  private final int _verticalSpacing;

  private final int _paddingLeft;

  private final int _paddingRight;

  private List<CoverView> _coverViews;

  private FolioPreviewProvider _previewProvider;

  /**
   * numColumns must be positive, since onMeasure divides by it; the horizontal spacing also serves
   * as the left and right padding.
   */
  public CoverGroup(Context context, int numColumns, int horizontalSpacing, int verticalSpacing,
      PreviewLoadPriority.PreviewLoadPriorityGenerator loadPriorityGenerator,
      FolioPreviewProvider folioPreviewProvider) {
    super(context);
    _numColumns = numColumns;
    _coverViews = new ArrayList<>(_numColumns);
    _previewProvider = folioPreviewProvider;
    _horizontalSpacing = horizontalSpacing;
    _verticalSpacing = verticalSpacing;
    _paddingLeft = _paddingRight = horizontalSpacing;

    LayoutInflater inflater = (LayoutInflater) context
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    for (int i = 0; i < numColumns; ++i) {
      // Inflated without a parent, so the cover's width comes from onMeasure rather than from the
      // layout's own parameters.
      CoverView coverView = (CoverView) inflater.inflate(R.layout.cover, null);
      coverView.setLoadPriorityGenerator(loadPriorityGenerator);
      _coverViews.add(coverView);
      this.addView(coverView);
    }
  }

  public CoverView getCoverView(int index) {
    return _coverViews.get(index);
  }

  public int getNumColumns() {
    return _numColumns;
  }

  public int getCoverWidth() {
    return _coverWidth;
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    // Layout the cover views this group contains
    int currentX = _paddingLeft;
    for (int i = 0; i < _numColumns; ++i) {
      CoverView coverView = getCoverView(i);
      // The bottom edge sits _verticalSpacing above the row's bottom, and the top is raised by the
      // child's measured height, so covers of different heights line up at their bottoms.
      coverView.layout(currentX, this.getMeasuredHeight() - coverView.getMeasuredHeight() -
          _verticalSpacing,
          currentX + coverView.getMeasuredWidth(), this.getMeasuredHeight() - _verticalSpacing);
      currentX += _coverWidth + _horizontalSpacing;
    }
  }

  /**
   * Example: a row 1000 px wide with 3 columns and spacing 20 gives (1000 - 2*20 - 20 - 20) / 3 =
   * 306 px per cover; integer division leaves the remaining 2 px unused.
   */
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // This ViewGroup determines the width of its children; their height follows from it.
    int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
    // Divide up the available width amongst all of the cover views we contain. Also take into
    // account the horizontal spacing between each cover.
    _coverWidth =
        (measuredWidth - ((_numColumns - 1) * _horizontalSpacing) - _paddingLeft - _paddingRight) /
            _numColumns;
    if (_coverDimension.width != _coverWidth) {
      // Tells the preview provider the computed cover width, so the portrait previews it caches
      // match the width the covers draw at.
      _previewProvider.setPortraitWidthToCache(_coverWidth);
    }
    int maxHeight = 0;
    // Measure each cover and get the maximum height. Then set the height based on this and the
    // vertical spacing.
    for (int index = 0; index < _numColumns; ++index) {
      CoverView coverView = getCoverView(index);
      coverView.setCoverWidth(_coverWidth);
      // Marks the child as needing layout, so the measure below is not skipped as a repeat of an
      // earlier one with the same specs.
      coverView.forceLayout();
      // The width is exact, while the height is unspecified so that each cover reports its natural
      // height for the given width.
      coverView.measure(MeasureSpec.makeMeasureSpec(_coverWidth, MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
      if (coverView.getMeasuredHeight() > maxHeight) {
        maxHeight = coverView.getMeasuredHeight();
      }
    }

    this.setMeasuredDimension(measuredWidth, maxHeight + _verticalSpacing);
  }

}
