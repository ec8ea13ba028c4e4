package jp.co.sylalio.bepal.android.model;

import com.google.common.base.Objects;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;

import dagger.Lazy;
import jp.co.sylalio.bepal.android.library.model.LibraryModel;
import jp.co.sylalio.bepal.android.library.model.Marketplace;
import jp.co.sylalio.bepal.android.persistence.PersistenceManager;
import jp.co.sylalio.bepal.android.purchasing.Receipt;
import jp.co.sylalio.bepal.android.utils.ModificationKey;

/**
 * A subscription bought in a marketplace, built from its receipt. It is active while it has no
 * end date.
 */
@DatabaseTable
public class Subscription extends ContentImpl<Subscription>
{
	/** Reference to the DAO for subscriptions */
	static Dao<Subscription, String> _dao = null;

	/**
	 * Filled in by static injection. getDao needs it to be set before the first call.
	 */
	@Inject
	static PersistenceManager _persistenceManager;

	/**
	 * The library hands its own key to the operations that update subscriptions.
	 */
	@Inject
	Lazy<LibraryModel> _libraryModel;

	@DatabaseField(columnName = "productId")
	protected String _productId;

	@DatabaseField(columnName = "marketplace")
	protected Marketplace _marketplace;

	@DatabaseField(columnName = "purchaseToken")
	protected String _purchaseToken;

	@DatabaseField(columnName = "userId")
	protected String _userId;

	@DatabaseField(columnName = "startDate")
	protected Date _startDate;

	@DatabaseField(columnName = "endDate")
	protected Date _endDate;

	public static Dao<Subscription, String> getDao() throws SQLException
	{
		if (_dao == null)
		{
			_dao = _persistenceManager.createDao(Subscription.class);
		}

		return _dao;
	}

	/**
	 * Required by ORMLite
	 */
	Subscription()
	{
	}

	Subscription(Receipt receipt)
	{
		super(NEW_INSTANCE);
		_productId = receipt.productId;
		_marketplace = receipt.marketplace;
		_purchaseToken = receipt.purchaseToken;
		_userId = receipt.userId;
		_startDate = receipt.subscriptionStartDate;
		_endDate = receipt.subscriptionEndDate;
	}

	@Override
	public void postConstruct()
	{
		addToCache(Subscription.class);
		super.postConstruct();
	}

	@Override
	protected Dao<Subscription, String> getInternalDao() throws SQLException
	{
		return getDao();
	}

	/**
	 * Identifies the subscription across receipts: the same product bought in the same marketplace
	 * with the same start date. The end date is not part of it, as a renewal changes it.
	 */
	public SubscriptionHashKey getHashKey()
	{
		_readLock.lock();
		try
		{
			return new SubscriptionHashKey(_marketplace, _productId, _startDate);
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public String getProductId()
	{
		_readLock.lock();
		try
		{
			return _productId;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	/**
	 * Null while the subscription is active.
	 */
	public Date getEndDate()
	{
		_readLock.lock();
		try
		{
			return _endDate;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	/**
	 * A subscription has nothing to download.
	 */
	@Override
	public long getDownloadSize()
	{
		return 0;
	}

	/**
	 * Takes over the end date, purchase token and user of a newer receipt for this subscription.
	 * Returns true when something changed.
	 */
	public boolean updateWith(ModificationKey key, Receipt receipt)
	{
		if (!validateKey(key))
		{
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}

		List<PropertyChange<Subscription>> changes = new ArrayList<PropertyChange<Subscription>>();
		_writeLock.lock();
		try
		{
			if (!Objects.equal(_endDate, receipt.subscriptionEndDate))
			{
				changes.add(new PropertyChange<Subscription>(this, "endDate", _endDate, receipt.subscriptionEndDate));
				_endDate = receipt.subscriptionEndDate;
			}
			_purchaseToken = change(changes, "purchaseToken", _purchaseToken, receipt.purchaseToken);
			_userId = change(changes, "userId", _userId, receipt.userId);
			if (!changes.isEmpty())
			{
				_persisted.set(false);
			}
		}
		finally
		{
			_writeLock.unlock();
		}

		if (!changes.isEmpty())
		{
			_changedSignal.dispatch(changes);
		}
		return !changes.isEmpty();
	}

	/**
	 * The library's key is accepted as well as this subscription's own.
	 */
	@Override
	public boolean validateKey(ModificationKey key)
	{
		return super.validateKey(key) || (_libraryModel != null && _libraryModel.get().validateKey(key));
	}

	@Override
	public String toString()
	{
		return "[Subscription " + getProductId() + " " + getLocalStorageId() + "]";
	}

	/**
	 * Map key of a subscription: marketplace, product id and start date.
	 */
	public static class SubscriptionHashKey
	{
		private final Marketplace _marketplace;
		private final String _productId;
		private final Date _startDate;

		public SubscriptionHashKey(Marketplace marketplace, String productId, Date startDate)
		{
			_marketplace = marketplace;
			_productId = productId;
			_startDate = startDate;
		}

		@Override
		public boolean equals(Object other)
		{
			boolean equals = other instanceof SubscriptionHashKey;
			if (equals && other != this)
			{
				SubscriptionHashKey key = (SubscriptionHashKey) other;
				equals = _marketplace == key._marketplace && Objects.equal(_productId, key._productId)
						&& Objects.equal(_startDate, key._startDate);
			}
			return equals;
		}

		@Override
		public int hashCode()
		{
			int hash = _marketplace != null ? _marketplace.hashCode() : 0;
			hash = hash * 37 + (_productId != null ? _productId.hashCode() : 0);
			return hash * 37 + (_startDate != null ? _startDate.hashCode() : 0);
		}

		@Override
		public String toString()
		{
			return _marketplace + "/" + _productId + "/" + _startDate;
		}
	}
}
