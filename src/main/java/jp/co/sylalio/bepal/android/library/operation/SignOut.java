/*
 * Signs the user out, then brings the folios in the library in line with that. After logging out
 * it follows one of two paths chosen by the settings service. One path cancels folio downloads and
 * removes folios that are not installed. The other cancels paid downloads and rewrites each
 * folio's entitlement fields from a fresh entitlement list. When offline or when fetching fails,
 * it falls back to clearIntegratorEntitlements. The library model is persisted only when something
 * changed.
 */
package jp.co.sylalio.bepal.android.library.operation;

import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.inject.Inject;

import jp.co.sylalio.bepal.android.auth.AuthenticationProvider;
import jp.co.sylalio.bepal.android.configuration.SettingsService;
import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.entitlement.Entitlement;
import jp.co.sylalio.bepal.android.entitlement.EntitlementService;
import jp.co.sylalio.bepal.android.entitlement.exceptions.EntitlementException;
import jp.co.sylalio.bepal.android.library.model.LibraryModel;
import jp.co.sylalio.bepal.android.model.Folio;
import jp.co.sylalio.bepal.android.model.vo.FolioDescriptor;
import jp.co.sylalio.bepal.android.persistence.PersistenceManager;
import jp.co.sylalio.bepal.android.utils.NetworkUtils;

public class SignOut
		extends Operation<Void> {

	@Inject
	AuthenticationProvider _authenticationProvider;

	@Inject
	EntitlementService _entitlementService;

	@Inject
	LibraryModel _libraryModel;

	@Inject
	NetworkUtils _networkUtils;

	@Inject
	PersistenceManager _persistenceManager;

	@Inject
	SettingsService _settingsService;

	protected SignOut() {
		super(true);
	}

	@Override
	protected void doWork() throws Throwable {

		boolean needsPersisted = false;

		Collection<Folio> updatingFolios;

		// Logout comes first on both paths, before any folio is examined or any entitlement is
		// fetched.
		_authenticationProvider.logout();

		if ( _settingsService.isAdobeContentViewer() ) {

			doWorkForAdobeContentViewer();

		} else {

			// Groups folios by product id, so folios without one are never changed on this path;
			// Guava's get returns an empty collection, not null, for an unknown id.
			Multimap<String, Folio> productIdToFolioMap = HashMultimap.create();

			for ( Folio folio : _libraryModel.getFolios().values() ) {
				if ( !Strings.isNullOrEmpty(folio.getProductId()) ) {

					productIdToFolioMap.put(folio.getProductId(), folio);

					// Only paid, downloading folios that already carry an entitlement type have
					// their download or update cancelled.
					if ( !folio.isFree() &&
						 folio.isDownloading() &&
						 folio.getEntitlementType() != null ) {

						Operation folioOperation = folio.getCurrentStateChangingOperation();

						// only cancel downloads and updates
						if ( (folioOperation != null) &&
							 (folioOperation instanceof BaseFolioDownload) ) {

							folioOperation.cancel();
						}
					}
				}
			}

			if ( _networkUtils.isOnline() ) {

				// Declared outside the try so the catch can still see whether an update happened;
				// it only ever holds 0 or 1.
				int persistCount = 0;

				try {

					List<Entitlement> entitlements = _entitlementService.getEntitlements();

					if ( entitlements != null ) {

						for ( Entitlement entitlement : entitlements ) {

							updatingFolios = productIdToFolioMap.get(entitlement.productId);

							if ( !updatingFolios.isEmpty() ) {

								FolioDescriptor descriptor;

								for ( Folio folio : updatingFolios ) {

									descriptor = new FolioDescriptor();
									descriptor.id = folio.getId();
									descriptor.entitlementType = Strings.nullToEmpty(entitlement.type);
									descriptor.subscriberId = Strings.nullToEmpty(entitlement.subscriberId);
									descriptor.subscriberType = Strings.nullToEmpty(entitlement.subscriberType);

									// updateWith is evaluated first, so it runs for every folio;
									// the flag becomes 1 when an update reports a change and stays
									// 1 after that.
									if ( !folio.updateWith(_key, descriptor) && persistCount == 0 ) {
										persistCount = 0;
									} else {
										persistCount = 1;
									}
								}

								// Example: A and B have product p1, C has p2, and only p1 is
								// entitled; A and B receive p1's fields, p1 is removed, and only C
								// remains to be cleared below.
								productIdToFolioMap.removeAll(entitlement.productId);

							} else {

								DpsLog.e(DpsLogCategory.AUTHENTICATION,
										 "A pending update for folio with product id %s" +
												 "could not complete because the folio could not be found.",
										 entitlement.productId);
							}
						}

						updatingFolios = productIdToFolioMap.values();

						for ( Folio folio : updatingFolios ) {

							FolioDescriptor descriptor = new FolioDescriptor();
							descriptor.id = folio.getId();
							// An empty entitlement type clears the entitlement of folios the
							// service did not list.
							descriptor.entitlementType = "";

							if ( !folio.updateWith(_key, descriptor) && persistCount == 0 ) {
								persistCount = 0;
							} else {
								persistCount = 1;
							}
						}

						if ( persistCount != 0 ) {

							_libraryModel.persist();

						} else {

							needsPersisted = (persistCount != 0);
						}
					}

				} catch ( EntitlementException exception ) {

					DpsLog.e(DpsLogCategory.AUTHENTICATION,
							 exception,
							 "exception while trying to get entitlements.");

					// Falls back to clearing integrator entitlements on the folios still left in
					// the map.
					needsPersisted = ( (clearIntegratorEntitlements(productIdToFolioMap.values()) ||
									   (persistCount != 0)) );
				}

			} else {

				// Offline there is no entitlement list, so only integrator entitlements are
				// cleared.
				needsPersisted = clearIntegratorEntitlements(productIdToFolioMap.values());

			}

			if ( needsPersisted ) {

				_libraryModel.persist();
			}
		}
	}

	private void doWorkForAdobeContentViewer() throws Throwable {

		List<Folio> foliosToRemove = new ArrayList<Folio>();

		Operation currentOperation;

		for ( Folio folio : _libraryModel.getFolios().values() ) {

			currentOperation = folio.getCurrentStateChangingOperation();

			if ( currentOperation instanceof BaseFolioDownload ) {

				currentOperation.cancel();
			}

			if ( !folio.isInstalled() ) {

				foliosToRemove.add(folio);
			}
		}

		if ( foliosToRemove.size() > 0 ) {

			// The model is persisted without the removed folios before each folio's own stored
			// data is dropped through unpersist.
			_libraryModel.removeFolios(_key, foliosToRemove);
			_libraryModel.persist();

			for ( Folio folio : foliosToRemove ) {

				folio.unpersist();
			}
		}
	}

	private boolean clearIntegratorEntitlements(Collection<Folio> foliosToChange) {

		FolioDescriptor descriptor;
		boolean foliosUpdated = false;

		for ( Folio folio : foliosToChange ) {

			if ( "integrator".equals(folio.getEntitlementType()) ) {

				descriptor = new FolioDescriptor();
				descriptor.id = folio.getId();
				descriptor.entitlementType = "";
				// updateWith is placed first in the or so it still runs for each integrator folio
				// after an earlier one reported a change.
				foliosUpdated = ( folio.updateWith(_key, descriptor) || foliosUpdated );
			}
		}

		return foliosUpdated;
	}

	@Override
	public void postConstruct() {

		super.postConstruct();

		// Runs the superclass setup first, then makes the library model the owner of this
		// operation.
		setOwner(_libraryModel);
	}
}
