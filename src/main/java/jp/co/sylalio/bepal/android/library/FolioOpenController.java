package jp.co.sylalio.bepal.android.library;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Singleton;

import jp.co.sylalio.bepal.android.MainApplication;
import jp.co.sylalio.bepal.android.configuration.SettingsService;
import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.folioview.FolioActivity;
import jp.co.sylalio.bepal.android.model.Folio;

// Convenient interface for opening folios at appropriate times
@Singleton
public class FolioOpenController {

  @Inject
  SettingsService _settingsService;

  private Boolean _autoOpenConfig = null;

  @Inject
  public FolioOpenController() {
  }

  public boolean canAutoOpenFolio(Folio folio) {
    // The auto-open setting is read once and cached; a missing setting counts as false.
    if (_autoOpenConfig == null) {
      _autoOpenConfig = _settingsService.getBoolean("AutoOpenFolioAfterDownload");
      if (_autoOpenConfig == null) {
        _autoOpenConfig = false;
      }
    }
    boolean autoOpen = _autoOpenConfig;
    boolean viewable = folio.isViewable();
    return autoOpen && viewable;
  }

  public void openFolio(Folio folio) {
    // Get the Activity that will be informed of the new folio.
    Activity currentActivity = MainApplication.getCurrentActivity();
    if (currentActivity != null) {
      // Regardless of application state, the folio open interface is just an intent.
      Intent i = new Intent(currentActivity, FolioActivity.class);
      // Pass the folio id, and add FLAG_ACTIVITY_REORDER_TO_FRONT so that an existing
      // activity is brought to the front.
      i.putExtra("folioId", folio.getId());
      i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      currentActivity.startActivity(i);
    } else {
      DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot open folio because the currentActivity is null");
    }
  }

  public void openFolio(File folioDir) {
    // Get the Activity that will be informed of the new folio.
    Activity currentActivity = MainApplication.getCurrentActivity();
    if (currentActivity != null) {
      // Regardless of application state, the folio open interface is just an intent.
      Intent i = new Intent(currentActivity, FolioActivity.class);
      // Pass the folio directory as a file Uri in "folio_dir."
        i.putExtra("folio_dir", Uri.fromFile(folioDir));
        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      currentActivity.startActivity(i);
    } else {
      DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot open folio because the currentActivity is null");
    }
  }

}
