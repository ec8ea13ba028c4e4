/*
 * Base for a named native service that mediators share. A mediator's activate registers it, and
 * the first activation runs onActivate, which subclasses extend to hook their data signals before
 * returning the init state. processAction dispatches "add" and "call" actions, and sendUpdate fans
 * each change out to every registered mediator once the service is active.
 */
package jp.co.sylalio.bepal.android.jsapi;

import com.google.common.base.Strings;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;

import org.json.JSONObject;

public abstract class JsApiService {
    protected boolean _active = false;
    /**
     * Copy-on-write set: the loop in sendUpdate iterates a snapshot, and a mediator added twice
     * keeps one entry.
     */
    protected Set<JsApiMediator> _mediators = new CopyOnWriteArraySet<JsApiMediator>();

    public abstract String getName();
    protected abstract JSONObject getInitJson();

    public JSONObject onActivate() {
        return getInitJson();
    }

    public JSONObject activate(JsApiMediator mediator) {
        _mediators.add(mediator);
        if (!_active) {
            _active = true;
            return onActivate();
        }
        // Later mediators only get the current state; the setup in onActivate runs only while
        // _active is still false.
        return getInitJson();
    }

    public void processAction(JsApiAction action) {
        if (action.action.equals("add"))
            add(action);
        else if (action.action.equals("call"))
            call(action);
        else
            DpsLog.w(DpsLogCategory.JS_BRIDGE, "Unknown JS action: %s", action.action);
    }

    protected void add(JsApiAction apiMessage) {
    }

    protected void call(JsApiAction action) {
    }

    protected void sendUpdate(JSONObject update) {
        sendUpdate(update, null);
    }

    protected void sendUpdate(JSONObject update, String path) {
        if (_active) {
            String target = getName();
            // A null or empty path targets the service itself, for example "readingService";
            // otherwise the target becomes "libraryService.folioMap".
            if (!Strings.isNullOrEmpty(path))
                target += "." + path;
            for (JsApiMediator mediator : _mediators)
                mediator.sendJsonUpdate(update, target);
        }
    }
}
