/*
 * Answers JavaScript queries about the folio currently open, read from the injected
 * FolioViewModel. call dispatches on the "method" field. Each query replies through sendUpdate
 * with an "update" object holding status 1 or 0 and echoing the request's callbackId. Page counts
 * and layout policy come from FolioViewUtils. getInitJson reports the service path and, when a
 * folio is open, its article totals.
 */
package jp.co.sylalio.bepal.android.jsapi;

import javax.inject.Inject;
import javax.inject.Singleton;

import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.foliomodel.LayoutType;
import jp.co.sylalio.bepal.android.folioview.controller.FolioViewUtils;
import jp.co.sylalio.bepal.android.folioview.model.FolioViewModel;
import jp.co.sylalio.bepal.android.model.Article;
import jp.co.sylalio.bepal.android.model.Folio;

import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class FolioDataApi extends JsApiService {
    private FolioViewModel _folioViewModel;
    private FolioViewUtils _folioViewUtils;

    @Override
    public String getName() {
        return "folioDataService";
    }

    @Inject
    FolioDataApi(FolioViewModel folioViewModel, FolioViewUtils folioViewUtils) {
        super();
        _folioViewModel = folioViewModel;
        _folioViewUtils = folioViewUtils;
    }

    @Override
    protected JSONObject getInitJson() {
        JSONObject json = null;
        try {
            json = new JSONObject();
            JSONObject updateJson = new JSONObject();
            json.put("path", getName());

            Folio currentFolio = _folioViewModel.getCurrentFolio();
            if (currentFolio != null) {
                // The folio total and the section total are both the folio's article count; no
                // separate section count is used.
                updateJson.put("totalArticlesInFolio", currentFolio.getArticles().size());
                updateJson.put("totalArticlesInSection", currentFolio.getArticles().size());
            }

            json.put("update", updateJson);
        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
            json = null;
        }
        return json;
    }

    @Override
    protected void call(JsApiAction action) {
        try {
            String method = action.data.getString("method");
            // optInt gives 0 when callbackId is absent or not a number, so such replies carry
            // callbackId 0.
            int callbackId = action.data.optInt("callbackId");
            Folio currentFolio = _folioViewModel.getCurrentFolio();

            // With no open folio, the call is dropped and no update of any kind is sent for it.
            if (currentFolio != null) {
                if (method.equals("getTotalArticlesInSection")) {
                    JSONObject updateJson = new JSONObject();
                    updateJson.put("totalArticlesInSection", currentFolio.getArticles().size());
                    sendSuccessUpdate(updateJson, callbackId);
                } else if (method.equals("getArticleMetaData")) {
                    int relativeIndex = action.data.optInt("relativeIndex");
                    sendArticleMetadata(currentFolio, relativeIndex, callbackId);
                } else if (method.equals("getArticlePosition")) {
                    sendCurrentArticlePosition(currentFolio, callbackId);
                } else {
                    DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: the method received from javascript is not supported by native viewer: %s", method);
                }
            }
        } catch (JSONException e) {
            DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
        }
    }

    /**
     * The folio's scroll focus index is reported as both the folio index and the section index,
     * and it is used directly to pick the article. The article's own focus index is reported as
     * the page number.
     */
    private void sendCurrentArticlePosition(Folio currentFolio, int callback_id) throws JSONException{
        JSONObject updateJson = new JSONObject();
        int currentArticleIndex = currentFolio.getScrollPosition().getFocusIndex();
        Article currentArticle = currentFolio.getArticles().get(currentArticleIndex);
        updateJson.put("currentIndexInFolio",currentArticleIndex);
        updateJson.put("currentIndexInSection",currentArticleIndex);
        updateJson.put("currentPageNumber",currentArticle.getScrollPosition().getFocusIndex());
        updateJson.put("totalPageCount",_folioViewUtils.getCurrentArticleNumberOfPages(currentArticle, null));
        sendSuccessUpdate(updateJson,callback_id);

    }

    private void sendArticleMetadata(Folio currentFolio, int relativeIndex, int callback_id) throws JSONException {

        int currentArticleIndex = currentFolio.getScrollPosition().getFocusIndex();
        // Right-bound folios count relative indexes backwards
        int requestedIndex = currentFolio.isRightBinding() ? currentArticleIndex - relativeIndex : currentArticleIndex + relativeIndex;
        // Example: with focus on article 3 and relativeIndex 1, the index is 4, or 2 in a
        // right-bound folio. A result outside 0 to size-1 replies NO_VALID_DATA. An article whose
        // manifest is not loaded replies ARTICLE_NOT_DOWNLOADED.
        if (requestedIndex >= 0 && requestedIndex < currentFolio.getArticles().size()) {
            Article requestedArticle = currentFolio.getArticles().get(requestedIndex);
            if(requestedArticle.isArticleManifestLoaded()) {
                JSONObject updateJson = new JSONObject();
                updateJson.put("title", requestedArticle.getTitle());
                updateJson.put("description", requestedArticle.getDescription());
                updateJson.put("author", requestedArticle.getAuthor());
                updateJson.put("kicker", requestedArticle.getKicker());
                updateJson.put("articleTOCPreviewURL", requestedArticle.getTocThumbnail());
                updateJson.put("isHorizontalSwipeOnly", _folioViewUtils.getCurrentArticleLayoutPolicy(requestedArticle, null) == LayoutType.HORIZONTAL);
                // This flag is always false.
                updateJson.put("hasFreePreview", false);
                sendSuccessUpdate(updateJson, callback_id);
            } else {
                sendErrorUpdate(callback_id, FolioDataError.ARTICLE_NOT_DOWNLOADED);
            }
        } else {
            sendErrorUpdate(callback_id, FolioDataError.NO_VALID_DATA);
        }
    }

    /**
     * Status and callbackId are added to the caller's own object, so the passed updateJson is
     * changed before it is wrapped under "update".
     */
    private void sendSuccessUpdate(JSONObject updateJson, int callback_id) throws JSONException {
        JSONObject json = new JSONObject();
        updateJson.put("status", 1);
        updateJson.put("callbackId", callback_id);

        json.put("update", updateJson);
        sendUpdate(json);
    }

    private void sendErrorUpdate(int callback_id, FolioDataError folioDataError) throws JSONException {
        JSONObject json = new JSONObject();

        JSONObject updateJson = new JSONObject();
        updateJson.put("status", 0);
        updateJson.put("callbackId", callback_id);
        // The code is the enum ordinal (NO_VALID_DATA 0, ARTICLE_NOT_DOWNLOADED 1), so reordering
        // the constants changes the codes sent. The message comes from toString.
        updateJson.put("errorCode", folioDataError.ordinal());
        updateJson.put("errorMessage", folioDataError.toString());

        json.put("update", updateJson);
        sendUpdate(json);
    }

    private enum FolioDataError {
        NO_VALID_DATA("Relative index value is not in range"),
        ARTICLE_NOT_DOWNLOADED("Requested Article is not downloaded");

        String _errorMessage;
        FolioDataError(String errorMessage) {
            _errorMessage = errorMessage;
        }

        @Override
        public String toString() {
            return _errorMessage;
        }
    }

}
