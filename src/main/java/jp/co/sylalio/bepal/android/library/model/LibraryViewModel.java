/*
 * Keeps a filtered, sorted list of folios for display and signals listeners when that list
 * changes. The constructor registers with the library model's change signal and with the operation
 * manager's add signal. When the model's current state-changing operation is a library update or a
 * sign-out, a one-shot handler refreshes the list on the background executor once that operation
 * finishes without error. updateDisplayableFolios filters the model's folios by availability and
 * by the text filter, sorts them with _folioComparator, and replaces the stored list and
 * dispatches _changedSignal only when the result differs. The filter text is shared across threads
 * through synchronized accessors.
 */
package jp.co.sylalio.bepal.android.library.model;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import jp.co.sylalio.bepal.android.MainApplication;
import jp.co.sylalio.bepal.android.configuration.SettingsService;
import jp.co.sylalio.bepal.android.library.operation.FolioArchive;
import jp.co.sylalio.bepal.android.library.operation.FolioDownload;
import jp.co.sylalio.bepal.android.library.operation.FolioDownloadProgress;
import jp.co.sylalio.bepal.android.library.operation.LibraryUpdate;
import jp.co.sylalio.bepal.android.library.operation.Operation;
import jp.co.sylalio.bepal.android.library.operation.OperationManager;
import jp.co.sylalio.bepal.android.library.operation.SignOut;
import jp.co.sylalio.bepal.android.model.Folio;
import jp.co.sylalio.bepal.android.model.PropertyChange;
import jp.co.sylalio.bepal.android.signal.Signal;
import jp.co.sylalio.bepal.android.signal.SignalFactory;
import jp.co.sylalio.bepal.android.utils.RenditionUtils;
import jp.co.sylalio.bepal.android.utils.concurrent.BackgroundExecutor;

@Singleton
public class LibraryViewModel
{
    @Inject
    LibraryModel _libraryModel;
    @Inject
    BackgroundExecutor _executor;
    @Inject
    RenditionUtils _renditionUtils;
    @Inject
    SettingsService _settingsService;
    @Inject
    OperationManager _operationManager;

    /**
     * Stays null until the first update, so getDisplayableFolios returns null before then.
     */
    private List<Folio> _displayableFolios = null;
    /**
     * A null or empty value lets every folio pass the text filter.
     */
    private String _filterConstraint = null;

    private final Signal.Handler<List<PropertyChange<LibraryModel>>> _changeHandler = new Signal.Handler<List<PropertyChange<LibraryModel>>>() {
        @Override
        public void onDispatch(List<PropertyChange<LibraryModel>> record) {
            for(PropertyChange<LibraryModel> p: record) {
                // Only changes named "currentStateChangingOperation" matter. The operation is read
                // back from _libraryModel rather than from the record, and a null operation fails
                // both instanceof checks and is skipped.
                if(p.getPropertyName().equals("currentStateChangingOperation")) {
                    Operation operation = _libraryModel.getCurrentStateChangingOperation();
                    if(operation instanceof LibraryUpdate ||
                            operation instanceof SignOut) {
                        // addOnce drops the handler after one dispatch, so each update or sign-out
                        // triggers at most one refresh.
                        operation.getWorkDoneSignal().addOnce(_updateDoneHandler);
                    }
                }
            }
        }
    };

    private final Signal.Handler<Operation<Void>> _updateDoneHandler = new Signal.Handler<Operation<Void>>() {
        /**
         * Refreshes the displayable folios if the operation finished without an error.
         *
         * @param operation
         */
        @Override
        public void onDispatch(Operation<Void> operation) {
            if(operation.getThrowable() == null) {
                // The refresh runs on _executor, so this handler returns without waiting for the
                // filtering and sorting.
                updateDisplayableFoliosAsync();
            }
        }
    };

    private final Signal.Handler<Operation<FolioDownloadProgress>> _folioDownloadDoneHandler = new Signal.Handler<Operation<FolioDownloadProgress>>() {
        @Override
        public void onDispatch(Operation<FolioDownloadProgress> operation) {
        }
    };

    private final Signal.Handler<Operation<Void>> _folioArchiveDoneHandler = new Signal.Handler<Operation<Void>>() {
        @Override
        public void onDispatch(Operation<Void> operation) {
        }
    };

    private final Signal.Handler<List<Operation<?>>> _operationAddedHandler = new Signal.Handler<List<Operation<?>>>() {
        @Override
        public void onDispatch(List<Operation<?>> op) {
            // Only the first operation of each added batch is inspected; download and archive
            // operations get their removal handlers attached, and other types are ignored.
            Operation operation = op.get(0);
            if(operation != null) {
                if (operation instanceof FolioDownload) {
                    ((FolioDownload)operation).getRemovedSignal().add(_folioDownloadDoneHandler);
                } else if (operation instanceof FolioArchive) {
                    ((FolioArchive)operation).getRemovedSignal().add(_folioArchiveDoneHandler);
                }
            }
        }
    };

    /**
     * Dispatched with a null payload, so listeners must call getDisplayableFolios to read the new
     * list.
     */
    private final SignalFactory.SignalImpl<Void> _changedSignal;

    /**
     * Orders by date, newest first, then by magazine title, then by folio number, then by stage
     * flag. At each level a missing value counts as smaller, so folios without a date sort ahead
     * of dated ones.
     */
    public final Comparator<Folio> _folioComparator = new Comparator<Folio>() {
        @Override
        public int compare(Folio folio1, Folio folio2) {
            int result = 0;

            // Compare by date
            Date date1 = folio1.getDate();
            Date date2 = folio2.getDate();
            if (date1 == null && date2 == null) {
                result = 0;
            } else if (date1 == null) {
                result = -1;
            } else if (date2 == null) {
                result = 1;
            } else {
                // Reversed, so date2 is first, then date1
                result = -(date1.compareTo(date2));
            }
            if (result != 0) {
                return result;
            }

            // Compare by magazine title
            String magTitle1 = folio1.getMagazineTitle();
            String magTitle2 = folio2.getMagazineTitle();
            if (magTitle1 == null && magTitle2 == null) {
                result = 0;
            } else if (magTitle1 == null) {
                result = -1;
            } else if (magTitle2 == null) {
                result = 1;
            } else {
                // Case is ignored, so "abc" and "ABC" tie here and the comparison falls through to
                // the folio number.
                result = magTitle1.compareToIgnoreCase(magTitle2);
            }
            if (result != 0) {
                return result;
            }

            // Compare by folio number
            String folioNum1 = folio1.getFolioNumber();
            String folioNum2 = folio2.getFolioNumber();
            if (folioNum1 == null && folioNum2 == null) {
                result = 0;
            } else if (folioNum1 == null) {
                result = -1;
            } else if (folioNum2 == null) {
                result = 1;
            } else {
                // Folio numbers are compared as text, not as numbers: "10" sorts before "9"
                // because '1' precedes '9'.
                result = folioNum1.compareToIgnoreCase(folioNum2);
            }
            if (result != 0) {
                return result;
            }

            // Compare by stage flag
            Boolean viewable1 = folio1.isStage();
            Boolean viewable2 = folio2.isStage();
            // Reversed, so viewable2 is first, then viewable1
            result = viewable2.compareTo(viewable1);
            return result;
        }
    };

    @Inject
    public LibraryViewModel(SignalFactory signalFactory, LibraryModel libraryModel) {
        // This assignment has to occur here and cannot wait for the object to be instantiated.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _operationManager.getCurrentOperations().getAddSignal().add(_operationAddedHandler);
        _changedSignal = signalFactory.createSignal();
        // Registers on the constructor's libraryModel argument, not on the injected _libraryModel
        // field that the handlers later read.
        libraryModel.getChangedSignal().add(_changeHandler);
    }

    public SignalFactory.SignalImpl<Void> getChangedSignal() {
        return _changedSignal;
    }

    /**
     * Returns at once; the filtering and any change dispatch happen on the executor's thread.
     */
    public void updateDisplayableFoliosAsync() {
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                updateDisplayableFolios();
            }
        });
    }

    public void updateDisplayableFolios() {
        // Read once, so a concurrent setFilterConstraint cannot change the filter partway through
        // one pass.
        String filterConstraint = this.getFilterConstraint();
        // Copies the model's values into a new list, so the removals and the sort below do not
        // touch the model's own collection.
        List<Folio> folios = new ArrayList<>(_libraryModel.getFolios().values());
        for(Iterator<Folio> iterator = folios.iterator(); iterator.hasNext(); ) {
            Folio fol = iterator.next();
            // In content viewer mode only free or viewable folios are kept. Otherwise a folio also
            // stays if it has a running state-changing operation, an entitlement type or a price.
            if(_settingsService.isAdobeContentViewer()) {
                if(!(fol.isFree() || fol.isViewable()) ||
                        !folioMatchesConstraint(fol, filterConstraint)) {
                    iterator.remove();
                }
            }
            else {
                if(!(fol.isViewable() || fol.getCurrentStateChangingOperation() != null ||
                    fol.isFree() || !Strings.isNullOrEmpty(fol.getEntitlementType()) ||
                    !Strings.isNullOrEmpty(fol.getPrice()))
                    || !folioMatchesConstraint(fol, filterConstraint)) {
                    iterator.remove();
                }
            }
        }
        Collections.sort(folios, _folioComparator);

        // List.equals compares element by element, so an unchanged result causes no dispatch. On
        // the first call the stored list is null, so the result is always stored and dispatched,
        // even when it is empty.
        if(!folios.equals(_displayableFolios)) {
            _displayableFolios = folios;
            _changedSignal.dispatch(null);
        }
    }

    /**
     * Returns the displayable folios list.
     *
     * @return
     */
    public List<Folio> getDisplayableFolios() {
        return _displayableFolios;
    }

    /**
     * Checks if the given folio matches the given character sequence. Regexes are not employed. Case is ignored, the magazine's title, number and product id are checked.
     * @param folio
     * @param constraint
     * @return
     */
    private boolean folioMatchesConstraint(Folio folio, CharSequence constraint) {

        boolean result = false;

        // An empty filter matches every folio.
        if(constraint == null || constraint.length() == 0) {
            result = true;
        }
        else {

            // Both sides are upper-cased, so the search ignores case: "ab" matches the title
            // "Cabin" because "CABIN" contains "AB".
            String uppercaseConstraint = constraint.toString().toUpperCase();

            // Title, folio number and product id are tried in that order; a null field is skipped,
            // and the first hit decides.
            if(folio.getMagazineTitle() != null && folio.getMagazineTitle().toUpperCase().contains(uppercaseConstraint)) {
                result = true;
            }
            else if(folio.getFolioNumber() != null && folio.getFolioNumber().toUpperCase().contains(uppercaseConstraint)) {
                result = true;
            }
            else if(folio.getProductId() != null && folio.getProductId().toUpperCase().contains(uppercaseConstraint)) {
                result = true;
            }

        }

        return result;
    }

    /**
     * Sets the filter constraint value.
     * @param constraint
     */
    public synchronized void setFilterConstraint(String constraint) {
        // Synchronized together with getFilterConstraint, so a value set on one thread is seen by
        // the background update on another.
        _filterConstraint = constraint;
    }

    /**
     * Gets the filter constraint value.
     * @return
     */
    public synchronized String getFilterConstraint() {
        return _filterConstraint;
    }
}
