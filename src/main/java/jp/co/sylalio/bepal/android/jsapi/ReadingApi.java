/*
 * Exposes the folio open in the reader to the page as "readingService". First activation creates
 * the change handler, hooks the current folio's signals, and subscribes to the view model's
 * current-folio signal. Each switch unhooks the old folio, hooks the new one and sends its full
 * state, while changes within the folio go to "currentFolio".
 */
package jp.co.sylalio.bepal.android.jsapi;

import javax.inject.Inject;
import javax.inject.Singleton;

import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.folioview.model.FolioViewModel;
import jp.co.sylalio.bepal.android.model.Folio;
import jp.co.sylalio.bepal.android.signal.ChangeSignalMessage;
import jp.co.sylalio.bepal.android.signal.Signal;

import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class ReadingApi extends FolioApiService {
    private FolioViewModel _folioViewModel = null;
    private Signal.Handler<ChangeSignalMessage<Folio>> _currentFolioChanged = null;

    @Inject
    public ReadingApi(FolioViewModel folioViewModel) {
        _folioViewModel = folioViewModel;
    }

    @Override
    public String getName() {
        return "readingService";
    }

    @Override
    protected JSONObject getInitJson() {
        JSONObject initMessage = null;
        try {
            initMessage = getFolioUpdateJson(getCurrentFolio());
        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
        }
        return initMessage;
    }

    @Override
    public JSONObject onActivate() {
        // init runs first, so the handler added to the view model's signal is not null.
        init();

        addFolioSignals(getCurrentFolio());

        _folioViewModel.getCurrentFolioChangedSignal().add(_currentFolioChanged);

        return super.onActivate();
    }

    @Override
    protected void sendFolioUpdate(JSONObject update, Folio folio) throws JSONException {
        JSONObject message = new JSONObject();
        message.put("update", update);
        // The path here is always "currentFolio", whatever folio is passed, which gives the target
        // "readingService.currentFolio".
        sendUpdate(message, "currentFolio");
    }

    @Override
    protected void init() {
        super.init();
        _currentFolioChanged = new Signal.Handler<ChangeSignalMessage<Folio>>() {
            @Override
            public void onDispatch(ChangeSignalMessage<Folio> folioChangeSignalMessage) {
                onCurrentFolioChanged(folioChangeSignalMessage.getOldValue(), folioChangeSignalMessage.getNewValue());
            }
        };
    }

    private Folio getCurrentFolio() {
        return _folioViewModel.getCurrentFolio();
    }

    private void onCurrentFolioChanged(Folio oldFolio, Folio newFolio) {
        removeFolioSignals(oldFolio);

        // A switch to no folio only unhooks the old one; the page receives no update for it.
        if (newFolio != null) {
            addFolioSignals(newFolio);

            try {
                sendUpdate(getFolioUpdateJson(newFolio));
            } catch (JSONException e) {
                DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
            }
        }
    }

    /**
     * Builds {"path": "readingService", "update": {"currentFolio": ...}}. When this is sent
     * through sendUpdate, the mediator sets "path" to the same target again.
     */
    private JSONObject getFolioUpdateJson(Folio folio) throws JSONException {
        JSONObject message = new JSONObject();
        message.put("path", getName());
        JSONObject update = new JSONObject();
        update.put("currentFolio", getFolioJson(folio));
        message.put("update", update);

        return message;
    }
}
