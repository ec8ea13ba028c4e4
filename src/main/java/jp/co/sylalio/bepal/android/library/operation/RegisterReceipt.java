/*
 * Sends a purchase receipt to the entitlement service and then marks the receipt's folio with the
 * resulting entitlement type, saving the folio afterwards. Subscription receipts are registered
 * without a folio ID; all others are registered against the folio's ID.
 */
package jp.co.sylalio.bepal.android.library.operation;

import java.sql.SQLException;

import javax.inject.Inject;

import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.entitlement.EntitlementService;
import jp.co.sylalio.bepal.android.model.Folio;
import jp.co.sylalio.bepal.android.model.vo.FolioDescriptor;
import jp.co.sylalio.bepal.android.purchasing.Product;
import jp.co.sylalio.bepal.android.purchasing.Receipt;

/**
 * This Operation registers a purchase receipt for a given Folio with the
 * entitlement service and records the entitlement type on the Folio.
 */
public class RegisterReceipt extends Operation<Void> {
	private Folio _folio;
	private Receipt _receipt;

	@Inject
	EntitlementService _entitlementService;

	protected RegisterReceipt(Folio folio, Receipt receipt) {
		super(true);
		_folio = folio;
		_receipt = receipt;
	}

	@Override
	public void postConstruct() {
		super.postConstruct();
		// Runs after the base setup and relies on _folio already being set by the constructor.
		setOwner(_folio);
	}

	@Override
	protected void doWork() throws Throwable {
		// A SUBSCRIPTION receipt goes to registerSubscriptionReceipt with no folio ID; any other
		// type goes to registerReceipt with the folio's ID.
		if (_receipt.type == Product.Type.SUBSCRIPTION) {
			_entitlementService.registerSubscriptionReceipt(_receipt);
		} else {
			_entitlementService.registerReceipt(_folio.getId(), _receipt);
		}

		FolioDescriptor update = new FolioDescriptor();
		update.id = _folio.getId();
		// For example, a SUBSCRIPTION receipt gives "subscription", and any other type gives
		// "receipt".
		update.entitlementType = _receipt.type == Product.Type.SUBSCRIPTION ? "subscription" : "receipt";

		_folio.updateWith(_key, update);

		// A database failure is only logged, so doWork still returns normally and the registration
		// already made stays in effect; errors from the entitlement service calls above are not
		// caught here.
		try {
			_folio.persist();
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "Error when trying to persist folio to database");
		}
	}
}
