/*
 * Exposes library operations to JavaScript under the path "transactionManager", covering
 * downloads, updates, archiving, previews, purchases, sign-in/out and folio info. An "add" action
 * builds an operation through OperationFactory, stores it in _allOperations by its JavaScript id,
 * attaches signal handlers and reports it back. A "call" action finds the operation by id and
 * starts, pauses, resumes, cancels or suspends it. The handlers turn state changes, progress and
 * removal into JSON updates at "_allTransactions['id']". Removal also drops the id from the map.
 * The handler fields are null until init runs from onActivate, so registration depends on
 * activation having happened first.
 */
package jp.co.sylalio.bepal.android.jsapi;

import android.app.Activity;

import com.google.common.base.Strings;

import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import jp.co.sylalio.bepal.android.LibraryActivity;
import jp.co.sylalio.bepal.android.MainApplication;
import jp.co.sylalio.bepal.android.ViewerException;
import jp.co.sylalio.bepal.android.ViewerExceptionCode;
import jp.co.sylalio.bepal.android.auth.AuthenticationProvider;
import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.entitlement.exceptions.EntitlementException;
import jp.co.sylalio.bepal.android.library.model.LibraryModel;
import jp.co.sylalio.bepal.android.library.operation.BaseFolioDownload;
import jp.co.sylalio.bepal.android.library.operation.FolioArchive;
import jp.co.sylalio.bepal.android.library.operation.FolioDownload;
import jp.co.sylalio.bepal.android.library.operation.FolioDownloadProgress;
import jp.co.sylalio.bepal.android.library.operation.FolioPurchase;
import jp.co.sylalio.bepal.android.library.operation.FolioUpdate;
import jp.co.sylalio.bepal.android.library.operation.GetFolioInfo;
import jp.co.sylalio.bepal.android.library.operation.LibraryUpdate;
import jp.co.sylalio.bepal.android.library.operation.LoadPreview;
import jp.co.sylalio.bepal.android.library.operation.Operation;
import jp.co.sylalio.bepal.android.library.operation.OperationFactory;
import jp.co.sylalio.bepal.android.library.operation.OperationManager;
import jp.co.sylalio.bepal.android.library.operation.OperationOwner;
import jp.co.sylalio.bepal.android.library.operation.OperationState;
import jp.co.sylalio.bepal.android.library.operation.ViewFolio;
import jp.co.sylalio.bepal.android.library.operation.exceptions.DistributionException;
import jp.co.sylalio.bepal.android.library.operation.exceptions.FolioDownloadException;
import jp.co.sylalio.bepal.android.library.operation.exceptions.ManifestRetrievalFailedException;
import jp.co.sylalio.bepal.android.library.operation.exceptions.MetadataRetrievalFailedException;
import jp.co.sylalio.bepal.android.library.operation.exceptions.NetworkUnavailableException;
import jp.co.sylalio.bepal.android.library.operation.exceptions.OperationException;
import jp.co.sylalio.bepal.android.library.operation.exceptions.PartDownloadException;
import jp.co.sylalio.bepal.android.library.operation.exceptions.PurchasingException;
import jp.co.sylalio.bepal.android.library.operation.exceptions.SectionDownloadException;
import jp.co.sylalio.bepal.android.model.Folio;
import jp.co.sylalio.bepal.android.model.Orientation;
import jp.co.sylalio.bepal.android.signal.Signal;
import jp.co.sylalio.bepal.android.signal.Signal.Handler;
import jp.co.sylalio.bepal.android.utils.concurrent.BackgroundExecutor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class TransactionApi extends JsApiService {
	@Inject OperationFactory _libraryOperationFactory;
	@Inject AuthenticationProvider _authenticationProvider;
	@Inject LibraryModel _libraryModel;
	@Inject OperationManager _operationManager;
	@Inject BackgroundExecutor _executor;

	/**
	 * Generic handlers are attached to operations that are not BaseFolioDownload. The download
	 * handlers below are attached to BaseFolioDownload operations.
	 */
	private Handler<Operation<Void>> _operationRemovedHandler;
	private Handler<Operation<Void>> _operationStateChangeHandler = null;
	private Handler<Operation<FolioDownloadProgress>> _downloadCompleteHandler = null;
	private Handler<Operation<FolioDownloadProgress>> _downloadStateChangeHandler = null;
	private Handler<Operation<FolioDownloadProgress>> _downloadProgressHandler = null;
	
	/**
	 * Maps the id JavaScript uses to the live operation; call reads it, registerSignalHandler
	 * fills it and operationComplete empties it.
	 */
	protected Map<String, Operation<?>> _allOperations = new HashMap<String, Operation<?>>();
	
	@Inject
	public TransactionApi() {
	}
	
	@Override
	public String getName() {
		// This name is both the JavaScript path prefix and the basis of the id offset computed in
		// call, so changing it shifts that parsing.
		return "transactionManager";
	}
	
	@Override
	public JSONObject onActivate() {
		// init builds fresh handler objects each time the service is activated.
		init();
		return super.onActivate();
	}
	
	private void init() {
		// Operation<Void> handler callbacks
		_operationRemovedHandler = new Signal.Handler<Operation<Void>>() {			
			@Override
			public void onDispatch(Operation<Void> message) {
						onOperationRemove(message);
			}
		};

		_operationStateChangeHandler = new Handler<Operation<Void>>() {			
			@Override
			public void onDispatch(Operation<Void> message) {
				onOperationStateChange(message);
			}
		};

		// FolioDownload handler callbacks
		_downloadCompleteHandler = new Handler<Operation<FolioDownloadProgress>>() {
			@Override
			public void onDispatch(Operation<FolioDownloadProgress> message) {
				// Completion of a download is handled the same way as removal of any other
				// operation.
				onOperationRemove(message);
			}
		};
		
		_downloadStateChangeHandler = new Handler<Operation<FolioDownloadProgress>>() {
			@Override
			public void onDispatch(Operation<FolioDownloadProgress> message) {
				onOperationStateChange(message);
			}
		};

		_downloadProgressHandler = new Handler<Operation<FolioDownloadProgress>>() {
			// One instance of this handler is added to every download, so this value is shared and
			// holds whatever download last reported.
			private int _lastProgress = -1;
			
			@Override
			public void onDispatch(Operation<FolioDownloadProgress> message) {
				try {
					FolioDownloadProgress progress = message.getProgress();
					// report download progress with a resolution of tenth of one percent
					int thouPct = (int)((progress.getBytesDownloaded()*1000.0)/progress.getTotalBytes());
					// The value changes only when the downloaded share moves by at least 0.1%; for
					// example, 512 of 2048 bytes gives 250. That caps updates at the 1001 values
					// from 0 to 1000.
					if (thouPct != _lastProgress) {
						_lastProgress = thouPct;

						JSONObject update = new JSONObject();
						update.put("step", getDownloadStep(message));
						update.put("progress", normalizeProgress(progress));
						sendTransactionUpdate(update, message);
					}
					
				} catch (JSONException e) {
					// Only log the error
					DpsLog.e(DpsLogCategory.JS_BRIDGE, e);				
				}
			}
		};
	}
	
	@Override
	protected JSONObject getInitJson() {
		JSONObject initJSON = null;
		JSONArray transactionsJSON;
		
		try {
			initJSON = new JSONObject();
			initJSON.put("path", getName());
			
			JSONObject init = new JSONObject();
			
			transactionsJSON = new JSONArray();
			for (Operation<?> operation : _operationManager.getCurrentOperations().values()) {
				OperationOwner owner = operation.getOwner();
				if (owner != null && owner instanceof Folio) {
					Folio folio = (Folio)owner;
					JSONObject operationJSON = getOperationPropsJSON(operation);
					operationJSON.put("id", operation.getId());
					operationJSON.put("folio", folio.getId());
					operationJSON.put("type", getOperationType(operation));
					transactionsJSON.put(operationJSON);

					// Registering under the manager's own id lets later "call" actions from
					// JavaScript address this operation.
					registerSignalHandler(operation.getId(), operation);
				}				
			}
			
			init.put("_allTransactions", transactionsJSON);
			initJSON.put("update", init);
		} catch (JSONException e) {
			DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
			initJSON = null;
		}
		
		return initJSON;
	}
	
	@Override
	protected void add(JsApiAction action) {
		String operationType, operationId, folioId;
	    Folio folio = null;
	    Operation<?> operation = null;
	    JSONObject initProps = null;
		
	    try {
			operationType = action.data.getString("type");
			operationId = action.data.getString("id");		    
			// optString yields an empty string when "folio" is absent, and isNullOrEmpty then
			// leaves folio null.
			folioId = action.data.optString("folio");
			// The full action data is reused as the add message that is broadcast to the other
			// mediators.
			initProps =  action.data;
			    
		    
		    if (!Strings.isNullOrEmpty(folioId)) {
		    	jp.co.sylalio.bepal.android.signal.collection.SignalingMap<String, Folio> libraryFolios = _libraryModel.getFolios();
		    	folio = libraryFolios.get(folioId);
		    }
		    
		    if (operationType.equals("LibraryUpdateTransaction")) {
		    	// Library-wide operations are created only while no state-changing operation is
		    	// running on the library model.
		    	if (_libraryModel.getCurrentStateChangingOperation() == null) {
		    		operation = _libraryOperationFactory.createUpdate(operationId, _libraryModel);
		    	}
		    } else if (operationType.equals("PreviewImageTransaction")) {
		    	if (folio != null) {
		    		// Missing fields fall back to false and 0, giving landscape with zero width
		    		// and height.
		    		boolean portrait = action.data.optBoolean("isPortrait");
		    		int width = action.data.optInt("width");
		    		int height = action.data.optInt("height");
		    		operation = _libraryOperationFactory.createLoadPreview(operationId, folio, (portrait ? Orientation.PORTRAIT : Orientation.LANDSCAPE), width, height);
		    	}
		    } else if (operationType.equals("DownloadTransaction")) {
		    	// Download, update, archive and purchase all require that the folio accept a new
		    	// state-changing operation.
		    	if (folio != null && folio.isNewStateChangingOperationAllowed()) {
		    		operation = _libraryOperationFactory.createFolioDownload(operationId, folio);
		    	}
		    } else if (operationType.equals("ViewTransaction")) {
		    	if (folio != null) {
		    		operation = _libraryOperationFactory.createViewFolio(operationId, folio);
		    	}
		    } else if (operationType.equals("UpdateTransaction")) {
		    	if (folio != null && folio.isNewStateChangingOperationAllowed()) {
		    		operation = _libraryOperationFactory.createFolioUpdate(operationId, folio);
		    	}
		    } else if (operationType.equals("ArchiveTransaction")) {
		    	if (folio != null && folio.isNewStateChangingOperationAllowed()) {
		    		operation = _libraryOperationFactory.createFolioArchive(operationId, folio);
		    	}
		    } else if (operationType.equals("PurchaseTransaction")) {
		    	if (folio != null && folio.isNewStateChangingOperationAllowed()) {
			    	Activity activity = MainApplication.getCurrentActivity();
			    	// Purchasing needs the current activity to be a LibraryActivity; otherwise no
			    	// operation is made and a remove is sent.
			    	if (activity instanceof LibraryActivity) {
			    		operation = _libraryOperationFactory.createFolioPurchase(operationId, folio, (LibraryActivity)activity);
			    	}
		    	}
		    } else if (operationType.equals("UserSigninTransaction")) {
		    	if (_libraryModel.getCurrentStateChangingOperation() == null) {
		    		// Absent credentials become empty strings through optString and are passed on
		    		// as such.
		    		String username = action.data.optString("username");
		    		String password = action.data.optString("password");
		    		String authToken = action.data.optString("token");
		    		operation = _libraryOperationFactory.createSignIn(operationId, username, password, authToken);
		    	}
		    } else if (operationType.equals("UserSignoutTransaction")) {
		    	if (_libraryModel.getCurrentStateChangingOperation() == null) {
		    		operation = _libraryOperationFactory.createSignOut(operationId);
		    	}
		    } else if (operationType.equals("FolioInfoTransaction")) {
		    	if (_libraryModel.getCurrentStateChangingOperation() == null) {
		    		String productId = action.data.optString("productId");
		    		operation = _libraryOperationFactory.createGetFolioInfo(operationId, productId, _libraryModel);
		    	}
		    } else {
		    	DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: transaction type received from javascript is not recognized");
		    }
		    
		    if (operation != null) {
		    	// Registration broadcasts the add message first, so the properties update sent
		    	// next always follows it.
		    	registerOperation(operationId, operation, initProps);
		    	sendOperationProperties(operation);
		    } else {
		    	sendRemoveSignal(operationId);
		    }
	    } catch (JSONException e) {
	    	DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on add action");
	    }
	}
	
	@Override
	protected void call(JsApiAction action) {
		String opid, method;
		
		try {
			int idStart = getName().length() + "._allTransactions['".length();
			int idEnd = action.path.length() - "']".length();
			opid = action.path.substring(idStart, idEnd);
			Operation<?> operation = _allOperations.get(opid);
			method = action.data.getString("method");
			if (operation != null && method != null) {
				if (method.equals("start")) {
					try {
						// The operation runs on the injected background executor; a second start
						// only logs a warning.
						operation.start(_executor);
					} catch (Operation.DoubleStartException e) {
						DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Unexpected double start");
					}
				} else if (method.equals("pause")) {
					if (!operation.pause()) {
						DpsLog.w(DpsLogCategory.JS_BRIDGE, "pause failed, operation id =%s", opid);						
					}
				} else if (method.equals("resume")) {
					if (!operation.resume()) {
						DpsLog.w(DpsLogCategory.JS_BRIDGE, "resume failed, operation id =%s", opid);						
					}
				} else if (method.equals("cancel")) {
					if (!operation.cancel()) {
						DpsLog.w(DpsLogCategory.JS_BRIDGE, "cancel failed, operation id =%s", opid);						
					}
				} else if (method.equals("suspend")) {
					if (!operation.suspend()) {
						DpsLog.w(DpsLogCategory.JS_BRIDGE, "suspend failed, operation id =%s", opid);						
					}
				}
			} else {
				DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: the opertion id or method received from javascript is not recognized by native viewer");
			}
		} catch (JSONException e) {
			DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
		}
	}
	
	protected void registerSignalHandler(String opid, Operation<?> operation) {
		// A second registration with the same id replaces the earlier map entry.
		_allOperations.put(opid, operation);
		
		if (operation instanceof BaseFolioDownload) {
			BaseFolioDownload download = (BaseFolioDownload)operation;
			download.getRemovedSignal().add(_downloadCompleteHandler);
			download.getStateChangeSignal().add(_downloadStateChangeHandler);
			download.getProgressSignal().add(_downloadProgressHandler);
		} else {
			// These raw casts let the Operation<Void> handlers attach to an operation of any
			// progress type.
			operation.getRemovedSignal().add((Handler)_operationRemovedHandler);
			operation.getStateChangeSignal().add((Handler)_operationStateChangeHandler);
		}
	}
	
	protected void registerOperation(String opid, Operation<?> operation, JSONObject initProps) throws JSONException {

		registerSignalHandler(opid, operation);

		// A null initProps skips the add broadcast; getInitJson takes that route by calling
		// registerSignalHandler directly.
		if (initProps != null) {
			sendTransactionAdd(initProps);
		} 
	}
	
	private void sendOperationProperties(Operation<?> operation) {
		try {
			sendTransactionUpdate(getOperationPropsJSON(operation), operation);
		} catch (JSONException e) {
			DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
		}
	}
	
	private JSONObject getOperationPropsJSON(Operation<?> operation) {
		// A null operation yields an empty object. A JSON failure midway returns whatever was put
		// before it.
		JSONObject init = new JSONObject();
		
		if (operation != null) {
			try {
				init.put("isCancelable", operation.isCancelable());
				init.put("isPausable", operation.isPausable());
				init.put("isDeterminate", operation.isDeterminate());
				init.put("state", getOperationState(operation));

				if (operation instanceof BaseFolioDownload) {
					BaseFolioDownload download = (BaseFolioDownload)operation; 
					// Only BaseFolioDownload operations carry step and progress.
					init.put("step", getDownloadStep(download));
					FolioDownloadProgress progress = download.getProgress();
					init.put("progress", normalizeProgress(progress));
				}
			} catch (JSONException e) {
				DpsLog.e(DpsLogCategory.JS_BRIDGE, e);				
			}
		}
		
		return init;
	}

	private void operationComplete(Operation<?> operation) {
		// The id is removed before anything is sent, so later "call" actions for it log the
		// unrecognized-id warning.
		_allOperations.remove(operation.getId());
		try {
			Throwable throwable = operation.getThrowable();
			if (throwable != null) {
				JSONObject error = new JSONObject();
				if (throwable instanceof ViewerException) {
					ViewerException viewerException = (ViewerException)throwable;
					// The error code comes from getErrorCode for ViewerException and from
					// getGenericErrorCode for any other throwable. It is sent before the remove,
					// so JavaScript sees the error while the transaction still exists.
					error.put("code", getErrorCode(viewerException));
				} else {
					error.put("code", getGenericErrorCode(throwable));
				}
				JSONObject update = new JSONObject();
				update.put("error", error);
				sendTransactionUpdate(update, operation);
			}
			sendRemoveSignal(operation.getId());
		} catch (JSONException e) {
			DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
		}
	}
	
	private void sendRemoveSignal(String opid) {
		try {
			JSONObject remove = new JSONObject();
			remove.put("remove", opid);
			// The message {"remove": id} targets the collection path rather than the transaction's
			// own path.
			sendUpdate(remove, "_allTransactions");
		} catch (JSONException e) {
			DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
		}
	}
	
	private void onOperationStateChange(Operation<?> operation) {
		// Each state change sends the numeric state plus type-specific extras: the preview path,
		// the download step, or folio ids.
		DpsLog.d(DpsLogCategory.JS_BRIDGE, "operationStateChange, %s", operation.getState());
		try {
			JSONObject init = new JSONObject();
			
			init.put("state", getOperationState(operation));

			if (operation instanceof LoadPreview) {
				init.put("previewImageURL", ((LoadPreview)operation).getPreviewImagePath());
			} else if (operation instanceof BaseFolioDownload) {
				init.put("step", getDownloadStep((BaseFolioDownload)operation));
			} else if (operation instanceof GetFolioInfo) {
				// Folio ids are sent only once the operation has completed and found a folio.
				if (operation.getState().equals(OperationState.COMPLETED)) {
					Folio folio = ((GetFolioInfo)operation).getFolio();
					if (folio != null) {
						JSONArray folios = new JSONArray();
						folios.put(((GetFolioInfo)operation).getFolio().getId());
						init.put("folios", folios);
					}
				}
			}
			
			sendTransactionUpdate(init, operation);
		} catch (JSONException e) {
			DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
		}		
	}
		
	private void onOperationRemove(Operation<?> operation) {
		DpsLog.d(DpsLogCategory.JS_BRIDGE, "operation[%s] removed", operation.getId());

		// Don't remove the signal handler if the operation is failed but not terminated (e.g. some file download failed but it could be retried)
		if (operation instanceof BaseFolioDownload) {
			// A download that failed non-terminally keeps its handlers attached, so a retry can
			// report again.
			if (operation.getState() != OperationState.FAILED || operation.isFailureTerminal()) {
				operation.getRemovedSignal().remove((Handler)_downloadCompleteHandler);
				operation.getProgressSignal().remove((Handler)_downloadProgressHandler);
				operation.getStateChangeSignal().remove((Handler)_downloadStateChangeHandler);
			} 
		} else {
			if (operation.getState() != OperationState.FAILED || operation.isFailureTerminal()) {
				operation.getRemovedSignal().remove((Handler)_operationRemovedHandler);
				operation.getStateChangeSignal().remove((Handler)_operationStateChangeHandler);
			}
		}
		
		// This runs for every removal signal, including retriable failures, so the id is dropped
		// from _allOperations and a remove is sent each time.
		operationComplete(operation);
	}
	
	private void sendTransactionUpdate(JSONObject update, Operation<?> operation) throws JSONException {
		JSONObject properties = new JSONObject();
		properties.put("update", update);
		// The update is wrapped as {"update": ...} and addressed to that single transaction's
		// path.
		sendUpdate(properties, "_allTransactions['" + operation.getId() + "']");		
	}
	
	private void sendTransactionAdd(JSONObject message) throws JSONException {
		String operationIdSection = null;
		
		// Nothing is sent while the service is inactive.
		if (_active) {
			String operationId = message.getString("id");
		    
			// operationIdSection is the first section of an operation id not starting with "Native-",
			// for example: LibraryActivity-15667-ef043be.
			// It names the mediator the operation came from.
			if (!operationId.startsWith("Native-")) {
				// An id without "-" keeps its whole text as the section.
				String[] sections = operationId.split("-");
				if (sections != null && sections.length > 0) {
					operationIdSection = sections[0];
				}
			}
	
			// Ids starting with "Native-" leave the section null, so they reach every mediator.
			for (JsApiMediator mediator : _mediators) {
				DpsLog.d(DpsLogCategory.JS_BRIDGE, "TransactionManager.sendTransactionAdd, message.id=%s, mediatorId=%s", 
						operationIdSection != null ? operationIdSection : "null",
						mediator.getId());				

				// Avoid looping back the transaction add command to the same mediator
				if (operationIdSection != null && operationIdSection.equals(mediator.getId())) { 
					continue;
				} else {			
					JSONArray additions = new JSONArray();
					additions.put(message);
					
					JSONObject properties = new JSONObject();
					properties.put("add", additions);
					
					// Unlike sendUpdate calls elsewhere, this path includes the service name,
					// because it goes straight to the mediator.
					mediator.sendJsonUpdate(properties, getName() + "._allTransactions");
				}
			}
		}
	}
	
	private float normalizeProgress(FolioDownloadProgress progress) {
		// Returns a percentage from 0 to 100, for example 3 of 4 bytes gives 75.0. A total of zero
		// or less gives 0, which avoids dividing by zero.
		double percentage = 0;
		
		double totalBytes = progress.getTotalBytes();
		if (totalBytes > 0) {
			percentage = (progress.getBytesDownloaded()/totalBytes)*100;
		}
		
		return (float)percentage;
	}
	
	private int getOperationState(Operation<?> operation) {
		// Default operation state to 0 = initialized
		int state = 0;
		
		OperationState operationState = operation.getState(); 
		if (operationState == OperationState.INITIALIZED) {
			state = 0;
		} else if (operationState == OperationState.PAUSED) {
			state = 100;
		} else if (operationState == OperationState.ACTIVE) {
			state = 200;
		} else if (operationState == OperationState.COMPLETED) {
			state = 400;
		} else if (operationState == OperationState.FAILED) {
			// Folio downloads report the paused state, other operations -100
			if (operation instanceof BaseFolioDownload) {
				// A failed download is reported as paused, which matches onOperationRemove keeping
				// its handlers for a retry.
				state = 100;
			} else {
				state = -100;
			}
		} else if (operationState == OperationState.CANCELLED) {
			state = -1;
		} else if (operationState == OperationState.SUSPENDED) {
			state = -1;
		}
		
		return state;
	}

	// 0 before downloading, 1 while downloading, 2 after downloading
	private int getDownloadStep(Operation<FolioDownloadProgress> download) {
		FolioDownloadProgress progress = download.getProgress();
		FolioDownloadProgress.State state = progress.getState();

		// This relies on the declaration order of FolioDownloadProgress.State: states declared
		// before DOWNLOADING count as 0 and states after it as 2.
		return (state.ordinal()<FolioDownloadProgress.State.DOWNLOADING.ordinal())?0:((state.ordinal()>FolioDownloadProgress.State.DOWNLOADING.ordinal())?2:(1));
	}	

	private String getOperationType(Operation<?> operation) {
		// The first matching class wins. Sign-in and sign-out operations match none of these and
		// get an empty string.
		return operation instanceof FolioDownload ? "DownloadTransaction" :
			operation instanceof FolioUpdate ? "UpdateTransaction" :
			operation instanceof LoadPreview ? "PreviewImageTransaction" :
			operation instanceof LibraryUpdate ? "LibraryUpdateTransaction" :
			operation instanceof ViewFolio ? "ViewTransaction" :
			operation instanceof FolioArchive ? "ArchiveTransaction" :
			operation instanceof FolioPurchase ? "PurchaseTransaction" :
			operation instanceof GetFolioInfo ? "FolioInfoTransaction" : "";
	}
	
	private int getGenericErrorCode(Throwable throwable) {
		// An unknown host gives -100, the same code NetworkUnavailableException gets; anything
		// else gives -900.
		return throwable instanceof UnknownHostException ? -100 : -900;
	}
	
	private int getErrorCode(ViewerException exception) {
		// The first matching class in the chain decides the code. For example, a
		// DistributionException with BAD_RESPONSE gives -510.
		int code = -150;
			
		if (exception instanceof DistributionException) {			
			if (exception.getErrorCode() == ViewerExceptionCode.INVALID_TICKET) {
				code = -150;
			} else if (exception.getErrorCode() == ViewerExceptionCode.BAD_RESPONSE || exception.getErrorCode() == ViewerExceptionCode.UNEXPECTED_CONTENT_TYPE) {
				code = -510;
			} else {
				code = -110;
			}
		} else if (exception instanceof FolioDownloadException) {
			switch (((ViewerException)exception).getErrorCode()) {
			case APP_VERSION_NOT_SUPPORTED:
			case FOLIO_FORMAT_VERSION_NOT_SUPPORTED:
				code = -400;
				break;
			case DOWNLOAD_COMPLETE_NOT_ACCEPTED:
				code = -100;
				break;
			case ENTITLEMENT_VERIFICATION_FAILED:
				// ENTITLEMENT_VERIFICATION_FAILED assigns nothing, so it keeps the starting -150.
				break;
			case NOT_ENOUGH_SPACE_TO_DOWNLOAD:
			case SD_FILESYSTEM_ERROR:
			case EXTERNAL_STORAGE_ERROR:
				code = -500;
				break;
			case DOWNLOAD_VERIFICATION_FAILED:
				code = -300;
				break;
			default:
				code = -900; // Unknown error
				break;
			}
		} else if (exception instanceof EntitlementException) {
			switch ((((ViewerException)exception).getErrorCode())) {
			case INVALID_CREDENTIALS:
				// INVALID_CREDENTIALS likewise keeps -150, while any other entitlement code
				// becomes -900.
				break;
			default:
				code = -900; // Unknown error
				break;
			}
		} else if (exception instanceof ManifestRetrievalFailedException) {
			code = -510;
		} else if (exception instanceof MetadataRetrievalFailedException) {
			code = -510;
		} else if (exception instanceof NetworkUnavailableException) {
			code = -100; 
		} else if (exception instanceof OperationException) {
			code = -900;
		} else if (exception instanceof PurchasingException) {
			code = -210;
		} else if (exception instanceof SectionDownloadException) {
			code = -510;
		} else if (exception instanceof PartDownloadException) {
			code = -510;
		} else {
			code = -900; // Unknown error
		}
		
		return code;
	}
}
