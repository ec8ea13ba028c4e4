/*
 * Adapts a flat folio list to a ListView in which each row is a CoverGroup holding _numColumns
 * covers. getCount gives the number of rows. getItem returns the row's slice of the list, and
 * getView fills each cover of a reused or new group. The list is replaced when the
 * LibraryViewModel's changed signal fires, with the swap done on the UI thread. Filtering only
 * asks the view model to recompute its displayable folios, and the new list then arrives through
 * that signal.
 */
package jp.co.sylalio.bepal.android.library;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.List;

import jp.co.sylalio.bepal.android.library.model.LibraryViewModel;
import jp.co.sylalio.bepal.android.library.preview.FolioPreviewProvider;
import jp.co.sylalio.bepal.android.library.preview.PreviewLoadPriority;
import jp.co.sylalio.bepal.android.model.Folio;
import jp.co.sylalio.bepal.android.signal.Signal;

public class CoverAdapter extends BaseAdapter implements Filterable
{
    /**
     * May be null; getCount then reports zero rows.
     */
    private List<Folio> _folioList;
    private final Activity _activity;
    private CoverFilter _coverFilter;
    /**
     * Spacing is only read when a new CoverGroup is built. setSpacing does not refresh the list,
     * so only groups created later use new values.
     */
    private int _verticalSpacing;
    private int _horizontalSpacing;
    private int _numColumns;
    /**
     * One generator with reason IN_VIEW is shared by every CoverGroup this adapter creates.
     */
    private final PreviewLoadPriority.PreviewLoadPriorityGenerator _loadPriorityGenerator;
    private LibraryViewModel _libraryViewModel;

    FolioPreviewProvider _previewProvider;


    private final Signal.Handler<Void> _changeHandler = new Signal.Handler<Void>()
    {
        @Override
        public void onDispatch(Void nil)
        {
            setFolioList(_libraryViewModel.getDisplayableFolios());
        }
    };

    public CoverAdapter(Activity activity, LibraryViewModel libraryViewModel, FolioPreviewProvider previewProvider, List<Folio> folioList)
    {
        _folioList = null;
        _coverFilter = null;
        _numColumns = 1;

        _previewProvider = previewProvider;
        _activity = activity;
        _folioList = folioList;
        _libraryViewModel = libraryViewModel;
        // Subscribing here means each view-model change re-reads getDisplayableFolios through
        // setFolioList.
        libraryViewModel.getChangedSignal().add(_changeHandler);
        _loadPriorityGenerator = new PreviewLoadPriority.PreviewLoadPriorityGenerator(PreviewLoadPriority.LoadReason.IN_VIEW);
    }

    public void setNumColumns(int numColumns)
    {
        // Non-positive counts are ignored, which keeps the division in getCount valid. An
        // unchanged count is ignored to avoid a needless refresh.
        if(numColumns > 0 && _numColumns != numColumns)
        {
            _numColumns = numColumns;
            notifyDataSetChanged();
        }
    }

    public void setSpacing(int horizontal, int vertical)
    {
        _verticalSpacing = vertical;
        _horizontalSpacing = horizontal;
    }

    @Override
    public int getCount()
    {
        // Rows are rounded up: 7 folios in 3 columns gives ceil(2.33) = 3 rows.
        return (int)(_folioList == null ? 0 : Math.ceil((double)_folioList.size() / (double)_numColumns));
    }

    @Override
    public int getViewTypeCount()
    {
        return 1;
    }

    @Override
    public Object getItem(int position)
    {
        // Row bounds: at position 2 with 3 columns and 7 folios, fromIndex is 6 and toIndex is
        // min(9, 7) = 7, so the last row holds one folio.
        int fromIndex = _numColumns * position;
        int toIndex = Math.min(fromIndex + _numColumns, _folioList.size());

        return _folioList == null ? null : _folioList.subList(fromIndex, toIndex);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View result = null;
        CoverGroup coverGroup = null;

        // A recycled group is reused only when its column count matches, because a group is built
        // with a fixed number of cover views.
        if(convertView instanceof CoverGroup && ((CoverGroup)convertView).getNumColumns() == _numColumns)
        {
            coverGroup = (CoverGroup)convertView;
        }
        else
        {
            coverGroup = new CoverGroup(_activity, _numColumns, _horizontalSpacing, _verticalSpacing, _loadPriorityGenerator, _previewProvider);
        }

        for(int column = 0; column < _numColumns; ++column)
        {
            // Folio index is row times columns plus column. With 3 columns and 7 folios, row 2
            // column 1 gives index 7, past the end, so that cover is cleared.
            int folioListIndex = _numColumns * position + column;
            CoverView cover = coverGroup.getCoverView(column);

            if(folioListIndex < _folioList.size())
            {
                cover.setFolio(_folioList == null ? null : _folioList.get(folioListIndex));
            }
            else
            {
                // Clearing matters for recycled groups, which may still show a folio from an
                // earlier row.
                cover.setFolio(null);
            }
        }

        result = coverGroup;

        return result;
    }

    private void setFolioList(final List<Folio> newFolioList)
    {
        // The swap and notifyDataSetChanged run on the UI thread, where the list view reads this
        // adapter.
        _activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if(newFolioList != null)
                {
                    // List.equals compares element by element, so a list with the same folios in
                    // the same order causes no refresh; a null list is ignored.
                    if(!newFolioList.equals(_folioList))
                    {
                        _folioList = newFolioList;
                        notifyDataSetChanged();
                    }
                }
            }
        });
    }

    @Override
    public Filter getFilter()
    {
        // Created lazily, once per adapter.
        if(_coverFilter == null)
        {
            _coverFilter = new CoverFilter();
        }
        return _coverFilter;
    }

    private class CoverFilter extends Filter
    {
        @Override
        protected FilterResults performFiltering(CharSequence constraint)
        {
            // The constraint is ignored and no results are returned, so publishResults has nothing
            // to apply. The refreshed list arrives through the view model's changed signal
            // instead.
            _libraryViewModel.updateDisplayableFolios();
            return null;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results)
        {
        }
    }
}
