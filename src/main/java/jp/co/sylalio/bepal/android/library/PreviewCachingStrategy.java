/*
 * Keeps the preview provider's in-memory and on-disk caches filled with the folios around the
 * visible rows of a CoverGridView. Each adapter position is a row whose item is a list of folios.
 * updateCachingWindows flattens the rows within 8 positions of the visible ones into the memory
 * set, and the rows within 500 into the disk set. Scroll callbacks move the windows: the memory
 * window whenever the first visible row changes, and the disk window only after 250 rows of
 * movement. A layout change resets both markers, so both windows are rebuilt at once.
 */
package jp.co.sylalio.bepal.android.library;

import android.database.DataSetObserver;
import android.view.View;
import android.widget.AbsListView;

import java.util.ArrayList;
import java.util.List;

import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.library.preview.FolioPreviewProvider;
import jp.co.sylalio.bepal.android.model.Orientation;

public class PreviewCachingStrategy extends DataSetObserver implements View.OnLayoutChangeListener,
    AbsListView.OnScrollListener {

  private static final int IN_MEMORY_CACHING_WINDOW_SIZE = 8;

  private static final int ON_DISK_CACHING_WINDOW_SIZE = 500;

  /**
   * 250 rows, half the disk window, so the disk set is rebuilt at most once per 250 rows scrolled.
   */
  private static final int ON_DISK_CACHING_WINDOW_MOVE_THRESHOLD = ON_DISK_CACHING_WINDOW_SIZE / 2;

  private final CoverGridView _view;

  private final FolioPreviewProvider _previewProvider;

  /**
   * -1 means no window has been computed yet, which forces the next update.
   */
  private int _lastMemoryUpdatePosition = -1;

  private int _lastDiskUpdatePosition = -1;

  public PreviewCachingStrategy(CoverGridView view,
      FolioPreviewProvider folioPreviewProvider) {
    _previewProvider = folioPreviewProvider;
    _previewProvider.setHighPriorityPrefetchingOrientation(Orientation.PORTRAIT);
    _view = view;
    // Recompute the caching windows whenever the view's layout changes.
    _view.addOnLayoutChangeListener(this);
  }

  //
  // OnScrollListener interface.
  //

  @Override
  public void onScrollStateChanged(AbsListView view, int scrollState) {
  }

  @Override
  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
      int totalItemCount) {
    updateCachingWindows(firstVisibleItem, visibleItemCount, totalItemCount);
  }

  //
  // Private methods.
  //

  @SuppressWarnings({"rawtypes", "unchecked"})
  private void updateCachingWindows(int firstVisibleItem, int visibleItemCount,
      int totalItemCount) {
    // Nothing is cached while the grid is empty or shows no rows.
    if (visibleItemCount > 0 && totalItemCount > 0) {
      if (_lastMemoryUpdatePosition != firstVisibleItem) {
        // Example: with row 20 first, 3 rows visible and 100 rows in total, the window runs from
        // 12 to min(99, 2 + 20 + 8) = 30.
        int memoryCacheMinPosition = Math.max(0, firstVisibleItem - IN_MEMORY_CACHING_WINDOW_SIZE);
        int memoryCacheMaxPosition = Math.max(0, Math.min(totalItemCount - 1,
            (visibleItemCount - 1) + firstVisibleItem + IN_MEMORY_CACHING_WINDOW_SIZE));

        // Update the in-memory caching window based on the top row.
        List selectedParcels = new ArrayList<>(
            memoryCacheMaxPosition - memoryCacheMinPosition + 1);
        for (int i = memoryCacheMinPosition; i <= memoryCacheMaxPosition; ++i) {
          // Rows with no item are skipped; each row's folios are added in row order.
          List imageItems = (List) _view.getItemAtPosition(i);
          if (imageItems != null) {
            selectedParcels.addAll(imageItems);
          }
        }
        // The whole window is handed over each time, not just the rows that entered it.
        _previewProvider.setFoliosToCacheInMemory(selectedParcels);
        DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "In-memory cache adjusted to window: (%d, %d)",
            memoryCacheMinPosition, memoryCacheMaxPosition);

        // Save the position where this update was performed.
        _lastMemoryUpdatePosition = firstVisibleItem;
      }

      // Update the on-disk caching window once the position has moved past a threshold.
      if (_lastDiskUpdatePosition == -1 ||
          (Math.abs(_lastDiskUpdatePosition - firstVisibleItem)) >=
              ON_DISK_CACHING_WINDOW_MOVE_THRESHOLD) {
        // Example: with the last disk update at row 0, scrolling to row 249 leaves the disk window
        // alone, while reaching row 250 rebuilds it to cover rows 0 through 250 + visible - 1 +
        // 500, capped at the last row.
        int diskCacheMinPosition = Math.max(0, firstVisibleItem - ON_DISK_CACHING_WINDOW_SIZE);
        int diskCacheMaxPosition = Math.max(0, Math.min(totalItemCount - 1, visibleItemCount - 1
            + firstVisibleItem + ON_DISK_CACHING_WINDOW_SIZE));

        // Update the on-disk caching window based on the top row.
        List selectedParcels = new ArrayList<>(
            diskCacheMaxPosition - diskCacheMinPosition + 1);
        for (int i = diskCacheMinPosition; i <= diskCacheMaxPosition; ++i) {
          List imageItems = (List) _view.getItemAtPosition(i);
          if (imageItems != null) {
            selectedParcels.addAll(imageItems);
          }
        }
        _previewProvider.setFoliosToCacheOnDisk(selectedParcels);
        DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "On-disk cache adjusted to window: (%d, %d)",
            diskCacheMinPosition, diskCacheMaxPosition);

        // Save the position where this update was performed.
        _lastDiskUpdatePosition = firstVisibleItem;
      }
    }
  }

  /**
   * Resetting both markers to -1 makes the next update rebuild both windows, whatever the
   * position.
   */
  private void invalidateCurrentCachingWindow() {
    _lastDiskUpdatePosition = -1;
    _lastMemoryUpdatePosition = -1;
  }

  //
  // OnLayoutChangeListener interface.
  //

  @Override
  public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
      int oldTop, int oldRight, int oldBottom) {
    // Counts the visible rows from first to last inclusive; a count of zero or less skips the
    // update.
    int visibleRowCount = _view.getLastVisiblePosition() - _view.getFirstVisiblePosition() + 1;
    if (visibleRowCount > 0) {
      invalidateCurrentCachingWindow();
      // The adapter's count serves as the total row count here.
      updateCachingWindows(
          _view.getFirstVisiblePosition(), visibleRowCount, _view.getAdapter().getCount()
      );
    }
  }

}
