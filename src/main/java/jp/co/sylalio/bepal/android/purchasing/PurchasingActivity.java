package jp.co.sylalio.bepal.android.purchasing;

import android.content.Intent;

import javax.inject.Inject;

import jp.co.sylalio.bepal.android.utils.DpsFragmentActivity;

/**
 * Abstract base activity for activities that need to support in-app purchases (where the billing
 * processing is async).  Provides active result handling to pass purchase result activities on to
 * the PurchasingService.
 */
public abstract class PurchasingActivity extends DpsFragmentActivity {

    @Inject PurchasingServiceFactory _purchasingServiceFactory;

    /**
     * Every result is forwarded; the service ignores request codes it did not issue. With no
     * service for the marketplace, results are dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(_purchasingServiceFactory.getPurchasingService() != null) {
            _purchasingServiceFactory.getPurchasingService().handleActivityResult(requestCode, resultCode, data);
        }
    }
}
