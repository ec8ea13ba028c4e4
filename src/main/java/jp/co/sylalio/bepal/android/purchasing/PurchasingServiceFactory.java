package jp.co.sylalio.bepal.android.purchasing;

import javax.inject.Inject;
import javax.inject.Singleton;

import jp.co.sylalio.bepal.android.configuration.SettingsService;
import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.library.model.Marketplace;

@Singleton
public class PurchasingServiceFactory {

    @Inject SettingsService _settingsService;

    private PurchasingService enabledPurchasingService = null;

    @Inject
    public PurchasingServiceFactory() {
    }

    /**
     * Synchronized so that concurrent first calls share one instance. The marketplace setting is
     * read only until a service has been created, and later changes to it are ignored. For a
     * marketplace other than GOOGLE or AMAZON, this returns null and checks again on the next
     * call, which is why PurchasingActivity tests for null.
     */
    public synchronized PurchasingService getPurchasingService() {
        if (enabledPurchasingService == null) {

            if (_settingsService.getMarketplace() == Marketplace.GOOGLE) {
                DpsLog.i(DpsLogCategory.PURCHASING, "GooglePurchasingService registered");
                enabledPurchasingService = new GooglePurchasingService();

            } else if (_settingsService.getMarketplace() == Marketplace.AMAZON) {
                DpsLog.i(DpsLogCategory.PURCHASING, "AmazonPurchasingService registered");
                // The Amazon service is given its own new AmazonPurchasingManager instance.
                enabledPurchasingService = new AmazonPurchasingService(new AmazonPurchasingManager());
            }
        }
        return enabledPurchasingService;
    }
}
