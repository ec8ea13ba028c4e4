/*
 * A ListView that shows library covers as a grid. It gives its CoverAdapter a column count derived
 * from the measured width in dp and the current orientation. On construction it gets its fields
 * injected, reads two spacing attributes and two settings, then adds header views: an optional
 * entitlement banner and a padding row as tall as the vertical spacing. While auto-hide is on, the
 * banner's visibility follows the LibraryModel sign-in state and is switched on the UI thread
 * through post. Only CoverAdapter instances are accepted as adapters.
 */
package jp.co.sylalio.bepal.android.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.List;

import javax.inject.Inject;

import jp.co.sylalio.bepal.android.MainApplication;
import jp.co.sylalio.bepal.android.R;
import jp.co.sylalio.bepal.android.configuration.SettingsService;
import jp.co.sylalio.bepal.android.library.model.LibraryModel;
import jp.co.sylalio.bepal.android.model.Orientation;
import jp.co.sylalio.bepal.android.model.PropertyChange;
import jp.co.sylalio.bepal.android.signal.Signal;
import jp.co.sylalio.bepal.android.utils.AssetUtils;
import jp.co.sylalio.bepal.android.utils.DeviceUtils;

public class CoverGridView extends ListView
{
    private int                         _verticalSpacing                = 0;
    private int                         _horizontalSpacing              = 0;
    private CoverAdapter                _adapter;
    private Context                     _context;
    private AttributeSet                _attrs;
    private float                       _dpiMultiplier;
    private EntitlementBannerView       _entitlementBanner;
    private boolean                     _bannerAvailable                = false;
    /**
     * A null value is treated as auto-hide off by canShowEntitlementBanner.
     */
    private Boolean                     _bannerAutoHide;
    @Inject
    AssetUtils                          _assetUtils;

    public CoverGridView(Context context, AttributeSet attrs)
    {
        // Injection must come before processAttributes and the signal subscription, because both
        // use injected fields.
        super(context, attrs);
        ((MainApplication)context.getApplicationContext()).getApplicationGraph().inject(this);
        _context = context;
        _attrs = attrs;
        processAttributes();
        // Converts pixels to dp: an xdpi of 320 gives 2.0, so a 720 px width measures as 360 dp.
        _dpiMultiplier =  getResources().getDisplayMetrics().xdpi / 160f;
        // Lets sign-in changes update the banner through _changeHandler.
        _libraryModel.getChangedSignal().add(_changeHandler);
    }

    public CoverGridView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        ((MainApplication)context.getApplicationContext()).getApplicationGraph().inject(this);
        _context = context;
        _attrs = attrs;
        processAttributes();
        _dpiMultiplier =  getResources().getDisplayMetrics().xdpi / 160f;
        _libraryModel.getChangedSignal().add(_changeHandler);
    }

    @Inject DeviceUtils _deviceUtils;
    @Inject SettingsService _settingsService;
    @Inject LibraryModel _libraryModel;

    private void processAttributes()
    {
        // Read once at construction, so later changes to either setting are not seen by this view.
        _bannerAutoHide = _settingsService.getBoolean("AutoHideEntitlementBanner");
        _bannerAvailable = _assetUtils.evaluateBannerAvailability();

        // Indices 0 and 1 of the CoverGridView styleable: horizontal and vertical spacing
        TypedArray a = _context.obtainStyledAttributes(_attrs, R.styleable.CoverGridView);
        // Both spacings default to 0 when the attribute is absent.
        _horizontalSpacing = a.getDimensionPixelOffset(0, 0);
        _verticalSpacing = a.getDimensionPixelOffset(1, 0);

        // Headers are added here because the padding header needs _verticalSpacing, which is set
        // just above.
        addHeaders();

        a.recycle();
    }

    @Override
    public void setAdapter(ListAdapter adapter)
    {
        // Any other adapter type is silently ignored: super.setAdapter is not called and the
        // previous adapter stays.
        if(adapter instanceof CoverAdapter)
        {
            ((CoverAdapter)adapter).setSpacing(_horizontalSpacing, _verticalSpacing);
            super.setAdapter(adapter);
            // _adapter is set after super.setAdapter, so onMeasure only drives column counts for
            // an accepted CoverAdapter.
            _adapter = (CoverAdapter)adapter;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Width in dp, for example 720 px at a multiplier of 2.0 gives 360 dp.
        float deviceWidth = getMeasuredWidth() / _dpiMultiplier;

        if(_adapter != null){
            // Portrait: under 300 dp gives 1 column, under 512 gives 2, under 1024 gives 3,
            // otherwise 4. For example, 360 dp gives 2 columns.
            if(_deviceUtils.getCurrentOrientation() == Orientation.PORTRAIT){
                if (deviceWidth < 300){
                    _adapter.setNumColumns(1);
                    return;
                }

                if (deviceWidth < 512)
                {
                    _adapter.setNumColumns(2);
                } else if (deviceWidth < 1024)
                {
                    _adapter.setNumColumns(3);
                } else
                {
                    _adapter.setNumColumns(4);
                }
            } else {
                // Landscape: under 400 dp gives 2 columns, under 500 gives 3, under 700 gives 4,
                // under 1024 gives 5, otherwise 6. For example, 640 dp gives 4 columns.
                if (deviceWidth < 400){
                    _adapter.setNumColumns(2);
                } else if (deviceWidth < 500){
                    _adapter.setNumColumns(3);
                } else if (deviceWidth < 700){
                    _adapter.setNumColumns(4);
                } else if (deviceWidth < 1024){
                    _adapter.setNumColumns(5);
                } else {
                    _adapter.setNumColumns(6);
                }
            }
        }
    }

    private void addHeaders()
    {
        addEntitlementBanner();
        // A blank header row with height _verticalSpacing, so the first cover row has the same top
        // gap as the gaps between rows.
        View topPaddingView = new View(getContext());
        topPaddingView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            _verticalSpacing));
        addHeaderView(topPaddingView);
    }

    private void addEntitlementBanner()
    {
        // When the banner is not configured, _entitlementBanner stays null and no banner header is
        // added.
        if (entitlementBannerConfigured())
        {
            LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View b = li.inflate(R.layout.entitlement_header, null);
            _entitlementBanner = (EntitlementBannerView) b.findViewById(R.id.entitlement_banner);
            // Starts hidden, so it becomes visible only when canShowEntitlementBanner allows it.
            _entitlementBanner.setVisibility(View.GONE);
            addHeaderView(b);
            if(canShowEntitlementBanner())
            {
                _entitlementBanner.setVisibility(View.VISIBLE);
            }
        }
    }

    private final Signal.Handler<List<PropertyChange<LibraryModel>>> _changeHandler = new Signal.Handler<List<PropertyChange<LibraryModel>>>()
    {
        @Override
        public void onDispatch(List<PropertyChange<LibraryModel>> changeList)
        {
            for(PropertyChange<LibraryModel> propertyChange : changeList)
            {
                if(propertyChange.getPropertyName().equals("isSignedIn"))
                {
                    // Posts only when the wanted and actual visibility differ; post runs the
                    // toggle on the UI thread.
                    if(!(canShowEntitlementBanner() == isShowingEntitlementBanner())){
                        post(new Runnable() {
                            @Override
                            public void run() {
                                // The current state is checked again when the Runnable runs, and
                                // the Runnable flips it.
                                if(isShowingEntitlementBanner()){
                                    _entitlementBanner.setVisibility(View.GONE);
                                } else {
                                    _entitlementBanner.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    }
                }
            }
        }
    };

    private boolean canShowEntitlementBanner()
    {
        // The banner is hidden only when it is configured, the user is signed in and auto-hide is
        // explicitly true.
        return entitlementBannerConfigured() && !(_libraryModel.isSignedIn() && _bannerAutoHide != null && _bannerAutoHide);
    }

    private boolean entitlementBannerConfigured()
    {
        // Requires banner assets to be available and the app not to be running as the content
        // viewer.
        return _bannerAvailable && !_settingsService.isAdobeContentViewer();
    }

    private boolean isShowingEntitlementBanner()
    {
        // Checking entitlementBannerConfigured first means _entitlementBanner is never read when
        // it was not inflated.
        return  (entitlementBannerConfigured() && !(_entitlementBanner.getVisibility() == View.GONE));
    }
}
