/*
 * Exposes the library's folios to the page as "libraryService". On first activation it creates
 * handlers, subscribes them to the library map's add and remove signals, hooks each existing
 * folio, and returns the full folio list as init state. Later adds and removals are sent as "add"
 * and "remove" lists under "folioMap", and changes to a single folio go to "folioMap['<id>']".
 */
package jp.co.sylalio.bepal.android.jsapi;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.library.model.LibraryModel;
import jp.co.sylalio.bepal.android.model.Folio;
import jp.co.sylalio.bepal.android.signal.Signal;
import jp.co.sylalio.bepal.android.signal.collection.SignalingMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class LibraryApi extends FolioApiService {
    private Signal.Handler<List<Folio>> _folioRemovedHandler = null;
    private Signal.Handler<List<Folio>> _folioAddedHandler = null;
    private LibraryModel _libraryModel = null;

    @Inject
    LibraryApi(LibraryModel libraryModel) {
        _libraryModel = libraryModel;
    }

    @Override
    public String getName() {
        return "libraryService";
    }

    @Override
    protected void init() {
        super.init();
        _folioAddedHandler = new Signal.Handler<List<Folio>>() {
            @Override
            public void onDispatch(List<Folio> folios) {
                onFolioAdded(folios);
            }
        };
        _folioRemovedHandler = new Signal.Handler<List<Folio>>() {
            @Override
            public void onDispatch(List<Folio> folios) {
                onFolioRemoved(folios);
            }
        };
    }

    @Override
    public JSONObject onActivate() {
        // init must run first, because it creates the handlers added below; without it those
        // handlers would still hold their initial null values.
        init();
        SignalingMap<String, Folio> folios = _libraryModel.getFolios();
        // With no folio map, no signals are hooked, but the init state is still built with an
        // empty folio list.
        if (folios != null) {
            folios.getAddSignal().add(_folioAddedHandler);
            folios.getRemoveSignal().add(_folioRemovedHandler);
            for (Folio folio : folios.values())
                addFolioSignals(folio);
        }
        return super.onActivate();
    }

    @Override
    protected JSONObject getInitJson() {
        JSONObject initMessage = null;
        try {
            initMessage = new JSONObject();
            initMessage.put("path", getName());

            JSONObject update = new JSONObject();
            JSONArray folioMap = new JSONArray();
            SignalingMap<String, Folio> libraryFolios = _libraryModel.getFolios();
            // Iterates a clone, so folios added or removed while the list is built do not affect
            // the loop.
            Map<String, Folio> folios = libraryFolios != null ? libraryFolios.clone() : null;
            if (folios != null)
                for (Folio folio : folios.values())
                    folioMap.put(getFolioJson(folio));
            update.put("folioMap", folioMap);

            initMessage.put("update", update);
        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
            // A null result makes the mediator leave this service out of its init message.
            initMessage = null;
        }
        return initMessage;
    }

    @Override
    protected void sendFolioUpdate(JSONObject update, Folio folio) throws JSONException {
        JSONObject message = new JSONObject();
        message.put("update", update);
        // The id goes in quotes inside brackets. For example, folio "f1" gives
        // "libraryService.folioMap['f1']" once sendUpdate prefixes the service name.
        sendUpdate(message, "folioMap['" + folio.getId() + "']");
    }

    private void sendFolioMapUpdate(JSONObject update) throws JSONException {
        sendUpdate(update, "folioMap");
    }

    private void onFolioAdded(List<Folio> folios) {
        try {
            JSONObject messageUpdate = new JSONObject();
            JSONArray addMessage = new JSONArray();
            for (Folio folio : folios) {
                // Each new folio is hooked before it is sent, so its later changes also reach the
                // page.
                addFolioSignals(folio);
                addMessage.put(getFolioJson(folio));
            }

            messageUpdate.put("add", addMessage);
            sendFolioMapUpdate(messageUpdate);
        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
        }
    }

    private void onFolioRemoved(List<Folio> folios) {
        try {
            JSONObject messageUpdate = new JSONObject();
            JSONArray removeMessage = new JSONArray();
            for (Folio folio : folios) {
                removeFolioSignals(folio);
                // Removals send only the ids, after each folio's own signals are unhooked.
                removeMessage.put(folio.getId());
            }

            messageUpdate.put("remove", removeMessage);
            sendFolioMapUpdate(messageUpdate);
        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
        }
    }
}
