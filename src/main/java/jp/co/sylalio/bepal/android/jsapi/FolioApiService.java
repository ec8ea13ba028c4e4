/*
 * Base for bridge services that turn Folio model objects into JSON for JavaScript. getFolioJson
 * builds a full snapshot by walking FOLIO_PROP_NAME_MAP, converting each native property with
 * getFolioJsonValue and storing it under the JavaScript name. After init has created the two
 * handlers, addFolioSignals subscribes them to a folio's change signal and to the add and remove
 * signals of its current operations. Each event is turned into a partial update and passed to the
 * subclass's sendFolioUpdate. removeFolioSignals detaches the same handler instances, so init must
 * run before either call.
 */
package jp.co.sylalio.bepal.android.jsapi;

import com.google.common.base.Strings;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.sylalio.bepal.android.MainApplication;
import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.library.operation.BaseFolioDownload;
import jp.co.sylalio.bepal.android.library.operation.FolioArchive;
import jp.co.sylalio.bepal.android.library.operation.FolioPurchase;
import jp.co.sylalio.bepal.android.library.operation.Operation;
import jp.co.sylalio.bepal.android.library.operation.OperationOwner;
import jp.co.sylalio.bepal.android.model.Folio;
import jp.co.sylalio.bepal.android.model.PropertyChange;
import jp.co.sylalio.bepal.android.signal.Signal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class FolioApiService extends JsApiService {
    /**
     * These are native property names whose change alters the derived state. A change to any of
     * them makes onFolioChanged recompute getFolioState and send the result under "state".
     */
    protected static final List<String> FOLIO_STATE_PROPERTIES =
            Arrays.asList("currentStateChangingOperation", "isInstalled", "canDownload", "canPurchase");

    /**
     * Keys are native property names, as used by PropertyChange and getFolioJsonValue; values are
     * the names sent to JavaScript. A changed property with no key here is never sent by
     * onFolioChanged. For example, isInstalled only affects "state".
     */
    protected static final Map<String, String> FOLIO_PROP_NAME_MAP;

    static {
        // Built as an anonymous HashMap subclass, so getFolioJson visits the entries in hash
        // order, not in the order they are listed.
        FOLIO_PROP_NAME_MAP = new HashMap<String, String>() {{
            put("id", "id");
            put("downloadSize", "downloadSize");
            put("magazineTitle", "title");
            put("canDownload", "isDownloadable");
            put("isViewable", "isViewable");
            put("canArchive", "isArchivable");
            put("canUpdate", "isUpdatable");
            put("productId", "productId");
            put("folioNumber", "folioNumber");
            put("date", "publicationDate");
            put("description", "folioDescription");
            put("price", "price");
            put("filter", "filter");
            put("targetDimensions", "targetDimensions");
            put("canPurchase", "isPurchasable");
            put("entitlementType", "entitlementType");
            put("hasSections", "hasSections");
            put("isFree", "broker");
            put("isCompatible", "isCompatible");
            put("state", "state");
            put("currentTransactions", "currentTransactions");
            put("isThirdPartyEntitled", "isThirdPartyEntitled");
            put("storeDescription", "description");
        }};
    }

    /**
     * Both handlers stay null until init runs. They are kept in fields so that removeFolioSignals
     * passes the very instances that addFolioSignals added.
     */
    private Signal.Handler<List<PropertyChange<Folio>>> _folioChangedHandler = null;
    private Signal.Handler<List<Operation<?>>> _folioCurrentOperationsChanged = null;

    /**
     * Calling this again replaces the handler instances, so removeFolioSignals would then pass
     * different objects from the ones added earlier.
     */
    protected void init() {
        _folioChangedHandler = new Signal.Handler<List<PropertyChange<Folio>>>() {
            @Override
            public void onDispatch(List<PropertyChange<Folio>> changes) {
                onFolioChanged(changes);
            }
        };

        _folioCurrentOperationsChanged = new Signal.Handler<List<Operation<?>>>() {
            @Override
            public void onDispatch(List<Operation<?>> operation) {
                onFolioCurrentOperationsChanged(operation);
            }
        };
    }

    /**
     * Folds a batch of property changes into one partial update. The folio is taken from the first
     * change, so a batch is treated as concerning one folio. An empty batch leaves folio null and
     * sends nothing. Example: a batch with isInstalled and price yields "price" from
     * getFolioPrice, plus "state" (1000 if the folio is installed and no operation is running).
     * isInstalled itself has no JavaScript name, so it is not sent.
     */
    protected void onFolioChanged(List<PropertyChange<Folio>> changes) {
        try {
            boolean stateChanged = false;
            JSONObject updateJson = new JSONObject();
            Folio folio = null;
            for (PropertyChange change : changes) {
                if (folio == null) folio = (Folio) change.getChangedObject();

                String jsName = FOLIO_PROP_NAME_MAP.get(change.getPropertyName());
                // For price, isFree, entitlementType, state, currentTransactions and
                // isThirdPartyEntitled, the change's new value is ignored and the value is
                // recomputed from the folio's current getters.
                Object value = getFolioJsonValue(folio, change.getPropertyName(), change.getNewValue());

                // Changes with no mapped name, or whose converted value is null, are skipped.
                if (jsName != null && value != null) {
                    updateJson.put(jsName, value);
                }

                if (FOLIO_STATE_PROPERTIES.contains(change.getPropertyName())) {
                    stateChanged = true;
                }

                if ("entitlementType".equals(change.getPropertyName())) {
                    // If entitlementType changed then isThirdPartyEntitled changed
                    updateJson.put("isThirdPartyEntitled", getFolioJsonValue(folio, "isThirdPartyEntitled", null));
                }
            }
            // State is computed once after the loop, from the folio as it is now, rather than once
            // per change.
            if (stateChanged) updateJson.put("state", getFolioState(folio));
            if (folio != null && updateJson.length() > 0) {
                sendFolioUpdate(updateJson, folio);
            }
        } catch (JSONException e) {
           DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
        }
    }

    /**
     * Any add or remove resends the full set of ids from folio.getCurrentOperations() as
     * "currentTransactions", not only the entries that changed. The folio is found through the
     * owner of the first operation. An empty list, or an owner that is not a Folio, sends nothing.
     */
    protected void onFolioCurrentOperationsChanged(List<Operation<?>> operations) {
        if (operations.size() > 0) {
            OperationOwner owner = operations.get(0).getOwner();
            if(owner instanceof Folio) {
                Folio folio = (Folio) owner;
                JSONArray jsonArray = new JSONArray();
                for(String id : folio.getCurrentOperations().keySet()) {
                    jsonArray.put(id);
                }
                JSONObject updateJson = new JSONObject();
                try {
                    updateJson.put("currentTransactions", jsonArray);
                    sendFolioUpdate(updateJson, folio);
                } catch (JSONException e) {
                    DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
                }
            }
        }
    }

    /**
     * A null folio is ignored. One handler serves both the add and the remove signal, since it
     * rebuilds the whole id list either way.
     */
    protected void addFolioSignals(Folio folio) {
        if (folio != null) {
            folio.getChangedSignal().add(_folioChangedHandler);
            folio.getCurrentOperations().getAddSignal().add(_folioCurrentOperationsChanged);
            folio.getCurrentOperations().getRemoveSignal().add(_folioCurrentOperationsChanged);
        }
    }

    protected void removeFolioSignals(Folio folio) {
        if (folio != null) {
            folio.getChangedSignal().remove(_folioChangedHandler);
            folio.getCurrentOperations().getAddSignal().remove(_folioCurrentOperationsChanged);
            folio.getCurrentOperations().getRemoveSignal().remove(_folioCurrentOperationsChanged);
        }
    }

    /**
     * Subclasses deliver the partial update for the given folio. A JSONException thrown here is
     * caught and logged by both event handlers.
     */
    protected abstract void sendFolioUpdate(JSONObject updateJson, Folio folio) throws JSONException;

    /**
     * Every map entry is resolved with a null new value, so each value is read from the folio.
     * org.json's put removes the key when the value is null. Properties with no value, such as a
     * missing date or a null state during archiving, are therefore left out rather than sent as
     * null.
     */
    protected JSONObject getFolioJson(Folio folio) throws JSONException
    {
        JSONObject folioJson = new JSONObject();
        folioJson.put("type", "Folio");

        for (Map.Entry<String, String> propNameMapEntry : FOLIO_PROP_NAME_MAP.entrySet()) {
            Object value = getFolioJsonValue(folio, propNameMapEntry.getKey(), null);
            folioJson.put(propNameMapEntry.getValue(), value);
        }

        return folioJson;
    }

    /**
     * Gives the JavaScript "broker" value, which is mapped from the "isFree" key and depends only
     * on folio.isFree().
     */
    protected String getFolioBroker(Folio folio)  {
        return (folio.isFree()) ? "noChargeStore" :"appleStore";
    }

    /**
     * The running state-changing operation is checked first; the folio's flags are used only when
     * none applies. Example: an active BaseFolioDownload gives 201 even for an installed folio.
     * With no operation, the value is 1000 if installed, else 200 if downloadable, else 100 if
     * purchasable, else 50. An operation of any other listed-out type leaves 0 and also falls back
     * to the flags.
     */
    protected Integer getFolioState(Folio folio) {
        // Returns null while the folio is being archived
        Integer returnValue = 0;
        Operation operation = folio.getCurrentStateChangingOperation();
        if (operation != null) {
            if (operation instanceof BaseFolioDownload) {
                returnValue = 201;
            } else if (operation instanceof FolioPurchase) {
                returnValue = 101;
            } else if (operation instanceof FolioArchive) {
                // Archival
                return null;
            }
        }

        if (returnValue == 0) {
            if (folio.isInstalled()) {
                returnValue = 1000;
            } else if (folio.canDownload()) {
                returnValue = 200;
            } else if (folio.canPurchase()) {
                returnValue = 100;
            } else {
                returnValue = 50;
            }
        }

        return returnValue;
    }

    /**
     * Codes are free 1, receipt 2, subscription 3, integrator 4, promotion 5. An unrecognised
     * non-empty string gives 0. A null or empty string gives 1 for a free folio and 0 otherwise.
     */
    protected int getFolioEntitlementType(Folio folio) {
        int returnValue = 0;

        String entitlementType = folio.getEntitlementType();
        if (!Strings.isNullOrEmpty(entitlementType)) {
            if (entitlementType.equals("free"))
                returnValue = 1;
            else if (entitlementType.equals("receipt"))
                returnValue = 2;
            else if (entitlementType.equals("subscription"))
                returnValue = 3;
            else if (entitlementType.equals("integrator"))
                returnValue = 4;
            else if (entitlementType.equals("promotion"))
                returnValue = 5;
        } else if (folio.isFree()) {
            returnValue = 1;
        }

        return returnValue;
    }

    protected String getFolioPrice(Folio folio) {
        // A free folio shows a string from the app's resources in place of a price; otherwise the
        // folio's own price string is returned.
        return folio.isFree() ? MainApplication.getAppContext().getResources().getString(2131296270) : folio.getPrice();
    }

    /**
     * Converts one native property, named as in FOLIO_PROP_NAME_MAP's keys, to its JSON value. For
     * most properties a non-null newValue from a PropertyChange wins; otherwise the folio getter
     * is read. An unknown name returns null.
     */
    protected Object getFolioJsonValue(Folio folio, String folioPropertyName, Object newValue) {

        Object value = null;

        if (folioPropertyName.equals("id")) {
            value = (newValue != null) ? newValue : folio.getId();
        } else if (folioPropertyName.equals("downloadSize")) {
            value = (newValue != null) ? newValue : folio.getDownloadSize();
        } else if (folioPropertyName.equals("magazineTitle")) {
            value = (newValue != null) ? newValue : folio.getMagazineTitle();
        } else if (folioPropertyName.equals("canDownload")) {
            value = (newValue != null) ? newValue : folio.canDownload();
        } else if (folioPropertyName.equals("isViewable")) {
            value = (newValue != null) ? newValue : folio.isViewable();
        } else if (folioPropertyName.equals("canArchive")) {
            value = (newValue != null) ? newValue : folio.canArchive();
        } else if (folioPropertyName.equals("canUpdate")) {
            value = (newValue != null) ? newValue : folio.canUpdate();
        } else if (folioPropertyName.equals("canPurchase")) {
            value = (newValue != null) ? newValue : folio.canPurchase();
        } else if (folioPropertyName.equals("productId")) {
            value = (newValue != null) ? newValue : folio.getProductId();
        } else if (folioPropertyName.equals("folioNumber")) {
            value = (newValue != null) ? newValue : folio.getFolioNumber();
        } else if (folioPropertyName.equals("date")) {
            // Dates are sent as milliseconds since epoch
            if (newValue != null && newValue instanceof Date) {
                value = ((Date) newValue).getTime();
            } else {
                // A newValue that is not a Date falls through to the folio's own date. If that
                // date is null, the value is null.
                value = (folio.getDate() != null) ? folio.getDate().getTime(): null;
            }

        } else if (folioPropertyName.equals("description")) {
            value = (newValue != null) ? newValue : folio.getDescription();
        } else if (folioPropertyName.equals("filter")) {
            value = (newValue != null) ? newValue : folio.getFilter();
        } else if (folioPropertyName.equals("targetDimensions")) {
            if (newValue != null) {
                value = newValue;
            } else if (folio.getTargetDimensions() == null) {
                value = null;
            } else {
                // The dimensions are sent as their toString text.
                value = folio.getTargetDimensions().toString();
            }
        } else if (folioPropertyName.equals("isCompatible")) {
            value = (newValue != null) ? newValue : folio.isCompatible();
        } else if (folioPropertyName.equals("hasSections")) {
            // Always false, whatever the folio or the change holds.
            value = false;
        } else if (folioPropertyName.equals("isFree")) {
            value = getFolioBroker(folio);
        } else if (folioPropertyName.equals("price")) {
            value = getFolioPrice(folio);
        } else if (folioPropertyName.equals("entitlementType")) {
            value = getFolioEntitlementType(folio);
        } else if (folioPropertyName.equals("state")) {
            value = getFolioState(folio);
        } else if (folioPropertyName.equals("currentTransactions")) {
            // The ids are the keys of the folio's current operations, the same list that
            // onFolioCurrentOperationsChanged sends.
            JSONArray jsonArray = new JSONArray();
            value = jsonArray;
            for(String id : folio.getCurrentOperations().keySet()) {
                jsonArray.put(id);
            }
        } else if (folioPropertyName.equals("isThirdPartyEntitled")) {
            // Entitled through a third party when the entitlement type is "integrator"
            value = "integrator".equals(folio.getEntitlementType());
        } else if (folioPropertyName.equals("storeDescription")) {
            value = (newValue != null) ? newValue : folio.getStoreDescription();
        }

        return value;
    }

}
