package jp.co.sylalio.bepal.android.model;

import android.net.Uri;

import com.google.common.base.Strings;
import com.google.common.primitives.Ints;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import dagger.Lazy;
import jp.co.sylalio.bepal.android.MainApplication;
import jp.co.sylalio.bepal.android.configuration.SettingsService;
import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.foliomodel.Dimension;
import jp.co.sylalio.bepal.android.foliomodel.SupportedOrientations;
import jp.co.sylalio.bepal.android.foliomodel.TargetDimension;
import jp.co.sylalio.bepal.android.library.model.LibraryModel;
import jp.co.sylalio.bepal.android.library.operation.BaseFolioDownload;
import jp.co.sylalio.bepal.android.library.operation.Operation;
import jp.co.sylalio.bepal.android.model.vo.ArticleDescriptor;
import jp.co.sylalio.bepal.android.model.vo.FolioDescriptor;
import jp.co.sylalio.bepal.android.model.vo.SectionDescriptor;
import jp.co.sylalio.bepal.android.persistence.PersistenceManager;
import jp.co.sylalio.bepal.android.signal.ChangeSignalMessage;
import jp.co.sylalio.bepal.android.signal.Signal;
import jp.co.sylalio.bepal.android.signal.SignalFactory;
import jp.co.sylalio.bepal.android.signal.collection.SignalingArrayList;
import jp.co.sylalio.bepal.android.signal.collection.SignalingHashMap;
import jp.co.sylalio.bepal.android.signal.collection.SignalingMap;
import jp.co.sylalio.bepal.android.utils.FileUtils;
import jp.co.sylalio.bepal.android.utils.ModificationKey;
import jp.co.sylalio.bepal.android.utils.UriUtils;
import jp.co.sylalio.bepal.android.utils.Version;

/**
 * An issue of the library: its store and server data, its sections and parts (articles and other
 * parts), its installation state and the reader's position in it.
 *
 * A folio read from a directory (side-loaded, its descriptor carries a root) is not part of the
 * library and is never stored.
 */
@DatabaseTable
public class Folio extends ContentImpl<Folio>
{
	/** Reference to the DAO for folios */
	static Dao<Folio, String> _dao = null;

	/**
	 * Filled in by static injection. getDao needs it to be set before the first call.
	 */
	@Inject
	static PersistenceManager _persistenceManager;

	@Inject
	FolioFactory _folioFactory;

	/**
	 * The library hands its own key to the operations that update folios.
	 */
	@Inject
	Lazy<LibraryModel> _libraryModel;

	@Inject
	SettingsService _settingsService;

	@Inject
	FileUtils _fileUtils;

	@DatabaseField(columnName = "id")
	protected String _id;
	@DatabaseField(columnName = "formatVersion", dataType = DataType.SERIALIZABLE)
	protected Version _formatVersion;
	@DatabaseField(columnName = "targetViewerVersion", dataType = DataType.SERIALIZABLE)
	protected Version _targetViewerVersion;
	@DatabaseField(columnName = "orientation")
	protected SupportedOrientations _orientation;
	@DatabaseField(columnName = "isRightBinding")
	protected boolean _isRightBinding;
	@DatabaseField(columnName = "targetDimensions", dataType = DataType.SERIALIZABLE)
	protected TargetDimension _targetDimensions;
	@DatabaseField(columnName = "date")
	protected Date _date;
	@DatabaseField(columnName = "lastUpdated")
	protected Date _lastUpdated;
	@DatabaseField(columnName = "magazineTitle")
	protected String _magazineTitle;
	@DatabaseField(columnName = "folioNumber")
	protected String _folioNumber;
	@DatabaseField(columnName = "description", dataType = DataType.LONG_STRING)
	protected String _description;
	@DatabaseField(columnName = "storeDescription", dataType = DataType.LONG_STRING)
	protected String _storeDescription;
	@DatabaseField(columnName = "issueTitle")
	protected String _issueTitle;
	@DatabaseField(columnName = "subpath")
	protected String _subpath;
	@DatabaseField(columnName = "filter")
	protected String _filter;
	@DatabaseField(columnName = "coverDate")
	protected Date _coverDate;
	@DatabaseField(columnName = "productId")
	protected String _productId;
	@DatabaseField(columnName = "isFree")
	protected boolean _isFree;
	@DatabaseField(columnName = "hasSections")
	protected boolean _hasSections;
	@DatabaseField(columnName = "distributionState")
	protected DistributionState _distributionState;
	@DatabaseField(columnName = "landscapePreviewVersion")
	protected int _landscapePreviewVersion = 0;
	@DatabaseField(columnName = "portraitPreviewVersion")
	protected int _portraitPreviewVersion = 0;
	@DatabaseField(columnName = "issueId")
	protected String _issueId;
	@DatabaseField(columnName = "price")
	protected String _price;
	@DatabaseField(columnName = "priceAmountMicros")
	protected String _priceAmountMicros;
	@DatabaseField(columnName = "priceCurrencyCode")
	protected String _priceCurrencyCode;
	@DatabaseField(columnName = "entitlementType")
	protected String _entitlementType;
	@DatabaseField(columnName = "downloadEntitlementType")
	protected String _downloadEntitlementType;
	@DatabaseField(columnName = "subscriberId")
	protected String _subscriberId;
	@DatabaseField(columnName = "subscriberType")
	protected String _subscriberType;
	@DatabaseField(columnName = "downloadSize")
	protected long _downloadSize = -1;
	@DatabaseField(columnName = "isViewable")
	protected boolean _isViewable;
	@DatabaseField(columnName = "isInstantViewable")
	protected boolean _isInstantViewable;
	@DatabaseField(columnName = "scrollPosition", dataType = DataType.SERIALIZABLE)
	protected ScrollPosition _scrollPosition = ScrollPosition.BEGINNING;

	/**
	 * True for a folio read from a directory: it is not stored and its files are not deleted.
	 */
	private boolean _isSideLoaded = false;

	/**
	 * Set once the sections and parts of a stored folio have been read. A new folio has none to
	 * read.
	 */
	private final AtomicBoolean _haveLoadedChildren = new AtomicBoolean(false);

	private final SignalingHashMap<String, Section> _sections = new SignalingHashMap<String, Section>();
	private final SignalingHashMap<String, FolioPart<?>> _parts = new SignalingHashMap<String, FolioPart<?>>();
	private final ArticleList _articles = new ArticleList();

	private Dimension _scaleHtmlArticlesToFillDimension = null;

	private SignalFactory.SignalImpl<ChangeSignalMessage<ScrollPosition>> _scrollPositionChangedSignal;

	public static Dao<Folio, String> getDao() throws SQLException
	{
		if (_dao == null)
		{
			_dao = _persistenceManager.createDao(Folio.class);
		}

		return _dao;
	}

	/**
	 * Required by ORMLite
	 */
	Folio()
	{
	}

	/**
	 * A new folio built from the descriptor, with the sections and parts it lists.
	 */
	Folio(FolioDescriptor descriptor, FolioFactory folioFactory)
	{
		super(NEW_INSTANCE);
		_folioFactory = folioFactory;
		_haveLoadedChildren.set(true);
		if (descriptor.root != null)
		{
			_isSideLoaded = true;
			_root = descriptor.root;
		}
		_currentServerVersion = safeAssign(descriptor.serverVersion);
		applyDescriptor(descriptor, new ArrayList<PropertyChange<Folio>>());
		updateChildren(modificationKey, descriptor);
	}

	@Override
	public void postConstruct()
	{
		addToCache(Folio.class);
		super.postConstruct();
		_scrollPositionChangedSignal = _signalFactory.createSignal();
	}

	@Override
	protected Dao<Folio, String> getInternalDao() throws SQLException
	{
		return getDao();
	}

	/**
	 * Applies a descriptor from the server (library list, entitlement, manifest or metadata) or
	 * a folio directory. Set fields replace the current ones; sections and parts are created or
	 * updated, and parts missing from a full manifest are marked for deletion. With updateOnly
	 * nothing is created or marked. Returns true when anything changed.
	 */
	public boolean updateWith(ModificationKey key, FolioDescriptor descriptor)
	{
		if (!validateKey(key))
		{
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}
		if (descriptor.id != null && _id != null && !descriptor.id.equals(_id))
		{
			throw new IllegalArgumentException("A Folio cannot be updated with a FolioDescriptor that has a different ID");
		}

		List<PropertyChange<Folio>> changes = new ArrayList<PropertyChange<Folio>>();
		boolean wasRightBinding;
		_writeLock.lock();
		try
		{
			Queue<Object> oldValues = getCalculatedPropertyValues();
			boolean wasCompatible = isCompatible();
			wasRightBinding = _isRightBinding;

			_currentServerVersion = change(changes, "currentServerVersion", _currentServerVersion, descriptor.serverVersion);
			applyDescriptor(descriptor, changes);

			if (wasCompatible != isCompatible())
			{
				changes.add(new PropertyChange<Folio>(this, "isCompatible", wasCompatible, !wasCompatible));
			}
			if (!changes.isEmpty())
			{
				_persisted.set(false);
			}
			changes.addAll(getCalculatedChanges(oldValues));
		}
		finally
		{
			_writeLock.unlock();
		}

		if (wasRightBinding != isRightBinding())
		{
			_articles.sortByIndex(isRightBinding());
		}

		boolean childrenChanged = updateChildren(key, descriptor);

		if (!changes.isEmpty())
		{
			_changedSignal.dispatch(changes);
		}
		return childrenChanged || !changes.isEmpty();
	}

	/**
	 * Copies the folio fields of the descriptor that are set.
	 */
	private void applyDescriptor(FolioDescriptor d, List<PropertyChange<Folio>> changes)
	{
		_id = change(changes, "id", _id, d.id);
		_formatVersion = change(changes, "formatVersion", _formatVersion, d.formatVersion);
		_targetViewerVersion = change(changes, "targetViewerVersion", _targetViewerVersion, d.targetViewerVersion);
		_orientation = change(changes, "orientation", _orientation, d.orientation);
		_isRightBinding = change(changes, "isRightBinding", _isRightBinding, d.isRightBinding);
		_targetDimensions = change(changes, "targetDimensions", _targetDimensions, d.targetDimensions);
		_date = change(changes, "date", _date, d.date);
		_lastUpdated = change(changes, "lastUpdated", _lastUpdated, d.lastUpdated);
		_magazineTitle = change(changes, "magazineTitle", _magazineTitle, d.magazineTitle);
		_folioNumber = change(changes, "folioNumber", _folioNumber, d.folioNumber);
		_description = change(changes, "description", _description, d.description);
		_storeDescription = change(changes, "storeDescription", _storeDescription, d.storeDescription);
		_issueTitle = change(changes, "issueTitle", _issueTitle, d.issueTitle);
		_subpath = change(changes, "subpath", _subpath, d.subpath);
		_filter = change(changes, "filter", _filter, d.filter);
		_coverDate = change(changes, "coverDate", _coverDate, d.coverDate);
		_productId = change(changes, "productId", _productId, d.productId);
		_isFree = change(changes, "isFree", _isFree, d.isFree);
		_hasSections = change(changes, "hasSections", _hasSections, d.hasSections);
		_distributionState = change(changes, "distributionState", _distributionState, d.distributionState);
		_landscapePreviewVersion = change(changes, "landscapePreviewVersion", _landscapePreviewVersion, d.landscapePreviewVersion);
		_portraitPreviewVersion = change(changes, "portraitPreviewVersion", _portraitPreviewVersion, d.portraitPreviewVersion);
		_issueId = change(changes, "issueId", _issueId, d.issueId);
		_price = change(changes, "price", _price, d.price);
		_priceAmountMicros = change(changes, "priceAmountMicros", _priceAmountMicros, d.priceAmountMicros);
		_priceCurrencyCode = change(changes, "priceCurrencyCode", _priceCurrencyCode, d.priceCurrencyCode);
		_entitlementType = change(changes, "entitlementType", _entitlementType, d.entitlementType);
		_subscriberId = change(changes, "subscriberId", _subscriberId, d.subscriberId);
		_subscriberType = change(changes, "subscriberType", _subscriberType, d.subscriberType);
		_downloadSize = change(changes, "downloadSize", _downloadSize, d.downloadSize);
	}

	/**
	 * Creates or updates the sections and parts the descriptor lists. Every section a part names
	 * (and the "" section) is created before the parts. A part is created only from a manifest or
	 * folio directory entry (it has a server version or an index); an entry with an index is an
	 * article. New sections join a running download.
	 */
	private boolean updateChildren(ModificationKey key, FolioDescriptor descriptor)
	{
		boolean changed = false;
		boolean isManifest = false;
		List<Section> newSections = new ArrayList<Section>();

		loadChildren();

		for (SectionDescriptor sectionDescriptor : descriptor.sectionDescriptors)
		{
			Section section = _sections.get(Strings.nullToEmpty(sectionDescriptor.name));
			if (section != null)
			{
				changed = section.updateWith(key, sectionDescriptor) || changed;
			}
			else if (!descriptor.updateOnly)
			{
				newSections.add(createSection(sectionDescriptor.name, sectionDescriptor.serverVersion));
			}
		}

		if (!descriptor.updateOnly)
		{
			Set<String> sectionNames = new HashSet<String>();
			sectionNames.add("");
			for (ArticleDescriptor articleDescriptor : descriptor.articleDescriptors)
			{
				sectionNames.add(Strings.nullToEmpty(articleDescriptor.section));
			}
			for (String name : sectionNames)
			{
				if (_sections.get(name) == null)
				{
					newSections.add(createSection(name, null));
				}
			}
		}

		Set<String> listedParts = new HashSet<String>();
		for (ArticleDescriptor articleDescriptor : descriptor.articleDescriptors)
		{
			if (articleDescriptor.id == null)
			{
				continue;
			}
			listedParts.add(articleDescriptor.id);
			isManifest = isManifest || articleDescriptor.serverVersion != null;

			FolioPart<?> part = _parts.get(articleDescriptor.id);
			if (part != null)
			{
				changed = part.updateWith(key, articleDescriptor) || changed;
			}
			else if (!descriptor.updateOnly && (articleDescriptor.serverVersion != null || articleDescriptor.index != null))
			{
				if (articleDescriptor.index != null)
				{
					part = _folioFactory.createArticle(articleDescriptor, this);
				}
				else
				{
					part = _folioFactory.createOtherFolioPart(articleDescriptor, this);
				}
				part.associateFolio(this);
				changed = true;
			}
		}

		if (isManifest && !descriptor.updateOnly)
		{
			for (FolioPart<?> part : new ArrayList<FolioPart<?>>(_parts.values()))
			{
				if (!listedParts.contains(part.getId()) && part.getCurrentServerVersion() != -1)
				{
					part.markForDeletion(key);
					changed = true;
				}
			}
		}

		if (!newSections.isEmpty())
		{
			changed = true;
			Operation<?> operation = getCurrentStateChangingOperation();
			if (operation instanceof BaseFolioDownload)
			{
				for (Section section : newSections)
				{
					((BaseFolioDownload<?>) operation).addSection(section);
				}
			}
		}
		return changed;
	}

	private Section createSection(String name, Integer serverVersion)
	{
		SectionDescriptor sectionDescriptor = new SectionDescriptor();
		sectionDescriptor.name = Strings.nullToEmpty(name);
		sectionDescriptor.serverVersion = serverVersion;
		Section section = _folioFactory.createSection(sectionDescriptor, this);
		section.associateFolio(this);
		return section;
	}

	/**
	 * Reads the sections and parts of a stored folio, once. Parts are put into their folio and
	 * section maps.
	 */
	void loadChildren()
	{
		synchronized (_haveLoadedChildren)
		{
			if (!_haveLoadedChildren.getAndSet(true))
			{
				try
				{
					for (Section section : Section.getDao().queryForEq("folioId", this))
					{
						section.associateFolio(this);
					}
					List<FolioPart<?>> parts = new ArrayList<FolioPart<?>>();
					parts.addAll(Article.getDao().queryForEq("folioId", this));
					parts.addAll(OtherFolioPart.getDao().queryForEq("folioId", this));
					for (FolioPart<?> part : parts)
					{
						part.associateFolio(this);
						Section section = part.getSection();
						if (section != null)
						{
							section.addPart(part);
						}
					}
				}
				catch (SQLException e)
				{
					_haveLoadedChildren.set(false);
					DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load the sections and parts of [%s]", this);
				}
			}
		}
	}

	boolean isSideLoaded()
	{
		return _isSideLoaded;
	}

	void putSection(Section section)
	{
		_sections.put(section.getName(), section);
	}

	public SignalingMap<String, Section> getSections()
	{
		loadChildren();
		return _sections;
	}

	/**
	 * Every part of this folio keyed by part id.
	 */
	public SignalingHashMap<String, FolioPart<?>> getPartsMap()
	{
		loadChildren();
		return _parts;
	}

	/**
	 * The articles in reading order of the list: ascending index, or descending for a right-bound
	 * folio.
	 */
	public SignalingArrayList<Article> getArticles()
	{
		loadChildren();
		return _articles;
	}

	public void addPart(FolioPart<?> part)
	{
		synchronized (_parts)
		{
			FolioPart<?> previous = _parts.get(part.getId());
			if (previous != part)
			{
				if (previous instanceof Article)
				{
					_articles.remove(previous);
				}
				_parts.put(part.getId(), part);
				if (part instanceof Article)
				{
					_articles.addSorted((Article) part, isRightBinding());
				}
			}
		}
	}

	public void removePart(FolioPart<?> part)
	{
		synchronized (_parts)
		{
			if (_parts.get(part.getId()) == part)
			{
				_parts.remove(part.getId());
			}
			if (part instanceof Article)
			{
				_articles.remove(part);
			}
		}
	}

	/**
	 * Stores the folio with its sections and parts. A side-loaded folio is not stored.
	 */
	@Override
	public void persist() throws SQLException
	{
		if (_isSideLoaded)
		{
			return;
		}
		super.persist();
		if (_haveLoadedChildren.get())
		{
			for (Section section : new ArrayList<Section>(_sections.values()))
			{
				section.persist();
			}
			for (FolioPart<?> part : new ArrayList<FolioPart<?>>(_parts.values()))
			{
				part.persist();
			}
		}
	}

	/**
	 * Removes the folio with its sections and parts from the database.
	 */
	@Override
	public void unpersist() throws SQLException
	{
		if (_isSideLoaded)
		{
			return;
		}
		loadChildren();
		super.unpersist();
		for (Section section : new ArrayList<Section>(_sections.values()))
		{
			section.unpersist();
		}
		for (FolioPart<?> part : new ArrayList<FolioPart<?>>(_parts.values()))
		{
			part.unpersist();
		}
	}

	/**
	 * Deletes the downloaded files and marks the folio, its sections and parts as not installed
	 * and not viewable; reading positions go back to the beginning. The folio stays in the
	 * library.
	 */
	public void reset(ModificationKey key)
	{
		if (!validateKey(key))
		{
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}

		List<File> filesToDelete = new ArrayList<File>();
		for (FolioPart<?> part : new ArrayList<FolioPart<?>>(getPartsMap().values()))
		{
			if (part._tempFile != null)
			{
				filesToDelete.add(part._tempFile);
			}
			part.setInstalled(key, false);
			part.setInstalledVersion(key, -1);
			if (part instanceof Article)
			{
				((Article) part).unloadManifest();
			}
		}
		for (Section section : new ArrayList<Section>(getSections().values()))
		{
			section.setInstalled(key, false);
			section.setInstalledVersion(key, -1);
		}

		_writeLock.lock();
		try
		{
			if (!_isSideLoaded && _root != null)
			{
				filesToDelete.add(_root);
			}
			if (_tempFile != null)
			{
				filesToDelete.add(_tempFile);
			}
		}
		finally
		{
			_writeLock.unlock();
		}

		setInstalled(key, false);
		setInstalledVersion(key, -1);
		setViewable(key, false);
		setInstantViewable(key, false);
		setScrollPosition(ScrollPosition.BEGINNING, this, false);

		for (File file : filesToDelete)
		{
			if (file.exists())
			{
				_fileUtils.recursiveDelete(file, null);
			}
		}

		try
		{
			persist();
		}
		catch (SQLException e)
		{
			DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist [%s] after its reset", this);
		}
	}

	/**
	 * The library's key is accepted as well as this folio's own.
	 */
	@Override
	public boolean validateKey(ModificationKey key)
	{
		return super.validateKey(key) || (_libraryModel != null && _libraryModel.get().validateKey(key));
	}

	/**
	 * A folio can be downloaded only when it is free or the user is entitled to it.
	 */
	@Override
	public boolean canDownload()
	{
		boolean canDownload = super.canDownload();
		_readLock.lock();
		try
		{
			return canDownload && (_isFree || !Strings.isNullOrEmpty(_entitlementType));
		}
		finally
		{
			_readLock.unlock();
		}
	}

	/**
	 * A folio can be bought when it is not free, not entitled, has a store price and nothing else
	 * is changing it.
	 */
	public boolean canPurchase()
	{
		boolean isValidState = isNewStateChangingOperationAllowed();
		_readLock.lock();
		try
		{
			return isValidState && !_isFree && Strings.isNullOrEmpty(_entitlementType) && !Strings.isNullOrEmpty(_price);
		}
		finally
		{
			_readLock.unlock();
		}
	}

	/**
	 * Adds canPurchase after the inherited calculated values.
	 */
	@Override
	protected Queue<Object> getCalculatedPropertyValues()
	{
		Queue<Object> values = super.getCalculatedPropertyValues();
		values.add(canPurchase());
		return values;
	}

	@Override
	protected List<PropertyChange<Folio>> getCalculatedChanges(Queue<Object> oldValues)
	{
		List<PropertyChange<Folio>> changes = super.getCalculatedChanges(oldValues);
		Object value = oldValues.poll();
		if (value != null && safeAssign((Boolean) value) != canPurchase())
		{
			changes.add(new PropertyChange<Folio>(this, "canPurchase", value, canPurchase()));
		}
		return changes;
	}

	public String getId()
	{
		_readLock.lock();
		try
		{
			return _id;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public String getMagazineTitle()
	{
		_readLock.lock();
		try
		{
			return _magazineTitle;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public String getFolioNumber()
	{
		_readLock.lock();
		try
		{
			return _folioNumber;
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

	public String getIssueId()
	{
		_readLock.lock();
		try
		{
			return _issueId;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public String getDescription()
	{
		_readLock.lock();
		try
		{
			return _description;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public String getStoreDescription()
	{
		_readLock.lock();
		try
		{
			return _storeDescription;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public String getFilter()
	{
		_readLock.lock();
		try
		{
			return _filter;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public String getSubpath()
	{
		_readLock.lock();
		try
		{
			return _subpath;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public Date getDate()
	{
		_readLock.lock();
		try
		{
			return _date;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public String getEntitlementType()
	{
		_readLock.lock();
		try
		{
			return _entitlementType;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public String getSubscriberId()
	{
		_readLock.lock();
		try
		{
			return _subscriberId;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public String getSubscriberType()
	{
		_readLock.lock();
		try
		{
			return _subscriberType;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public String getDownloadEntitlementType()
	{
		_readLock.lock();
		try
		{
			return _downloadEntitlementType;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	/**
	 * Records the entitlement under which the folio was downloaded (for analytics).
	 */
	public void setDownloadEntitlementType(ModificationKey key, String downloadEntitlementType)
	{
		setProperty(key, "downloadEntitlementType", downloadEntitlementType);
	}

	public String getPrice()
	{
		_readLock.lock();
		try
		{
			return _price;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public String getPriceAmountMicros()
	{
		_readLock.lock();
		try
		{
			return _priceAmountMicros;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public String getPriceCurrencyCode()
	{
		_readLock.lock();
		try
		{
			return _priceCurrencyCode;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public boolean isFree()
	{
		_readLock.lock();
		try
		{
			return _isFree;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public boolean isViewable()
	{
		_readLock.lock();
		try
		{
			return _isViewable;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public void setViewable(ModificationKey key, boolean viewable)
	{
		setProperty(key, "isViewable", viewable);
	}

	public boolean isInstantViewable()
	{
		_readLock.lock();
		try
		{
			return _isInstantViewable;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public void setInstantViewable(ModificationKey key, boolean instantViewable)
	{
		setProperty(key, "isInstantViewable", instantViewable);
	}

	/**
	 * Sets one of the key-checked folio properties and signals the change.
	 */
	private void setProperty(ModificationKey key, String name, Object value)
	{
		if (!validateKey(key))
		{
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}

		List<PropertyChange<Folio>> changes = new ArrayList<PropertyChange<Folio>>();
		_writeLock.lock();
		try
		{
			Queue<Object> oldValues = getCalculatedPropertyValues();
			if ("isViewable".equals(name))
			{
				_isViewable = change(changes, name, _isViewable, (Boolean) value);
			}
			else if ("isInstantViewable".equals(name))
			{
				_isInstantViewable = change(changes, name, _isInstantViewable, (Boolean) value);
			}
			else if ("downloadEntitlementType".equals(name))
			{
				_downloadEntitlementType = change(changes, name, _downloadEntitlementType, (String) value);
			}
			if (!changes.isEmpty())
			{
				_persisted.set(false);
				changes.addAll(getCalculatedChanges(oldValues));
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
	}

	public boolean isRightBinding()
	{
		_readLock.lock();
		try
		{
			return _isRightBinding;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	/**
	 * A test (staging) folio, whose parts are not MD5-checked.
	 */
	public boolean isStage()
	{
		_readLock.lock();
		try
		{
			return _distributionState == DistributionState.TEST;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	/**
	 * True unless the folio needs a newer viewer than this one.
	 */
	public boolean isCompatible()
	{
		Version target = getTargetViewerVersion();
		return target == null || target.compareTo(MainApplication.VIEWER_VERSION) <= 0;
	}

	/**
	 * A download of this folio is running (a state-changing download or update).
	 */
	public boolean isDownloading()
	{
		return getCurrentStateChangingOperation() instanceof BaseFolioDownload;
	}

	public Version getFormatVersion()
	{
		_readLock.lock();
		try
		{
			return _formatVersion;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public Version getTargetViewerVersion()
	{
		_readLock.lock();
		try
		{
			return _targetViewerVersion;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public SupportedOrientations getSupportedOrientations()
	{
		_readLock.lock();
		try
		{
			return _orientation;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public TargetDimension getTargetDimensions()
	{
		_readLock.lock();
		try
		{
			return _targetDimensions;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public int getLandscapePreviewVersion()
	{
		_readLock.lock();
		try
		{
			return _landscapePreviewVersion;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public int getPortraitPreviewVersion()
	{
		_readLock.lock();
		try
		{
			return _portraitPreviewVersion;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	/**
	 * The size the server gives for the whole folio; the sum of the part sizes when it gave none.
	 */
	@Override
	public long getDownloadSize()
	{
		_readLock.lock();
		try
		{
			if (_downloadSize >= 0)
			{
				return _downloadSize;
			}
		}
		finally
		{
			_readLock.unlock();
		}
		long size = 0;
		for (FolioPart<?> part : getPartsMap().values())
		{
			size += Math.max(part.getDownloadSize(), 0);
		}
		return size;
	}

	/**
	 * The space the unpacked parts take.
	 */
	public long calculateUncompressedSize()
	{
		long size = 0;
		for (FolioPart<?> part : getPartsMap().values())
		{
			size += Math.max(part.getUncompressedSize(), 0);
		}
		return size;
	}

	/**
	 * The remote address of a local asset for instant viewing: the part whose root holds the file
	 * is served as
	 * {@code <ExplodedContentService>/articles/<serverId>;version=<version>/resources/<relative path>}.
	 * Null when no part holds the path or no service is set.
	 */
	public String getInstantViewingPath(String localAbsolutePath)
	{
		String service = _settingsService != null ? _settingsService.getString("Endpoints/ExplodedContentService") : null;
		if (localAbsolutePath == null || Strings.isNullOrEmpty(service))
		{
			return null;
		}
		for (FolioPart<?> part : getPartsMap().values())
		{
			File root = part.getRoot();
			if (root == null || part.getServerId() == null)
			{
				continue;
			}
			String prefix = root.getAbsolutePath() + File.separator;
			if (localAbsolutePath.startsWith(prefix))
			{
				String relativePath = localAbsolutePath.substring(prefix.length());
				return UriUtils.combinePathParts(service, "articles/") + part.getServerId() + ";version="
						+ part.getCurrentServerVersion() + "/resources/" + Uri.encode(relativePath, "/");
			}
		}
		return null;
	}

	public ScrollPosition getScrollPosition()
	{
		_readLock.lock();
		try
		{
			return _scrollPosition != null ? _scrollPosition : ScrollPosition.BEGINNING;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	/**
	 * Moves the reading position among the articles. An unchanged position is only signalled
	 * when dispatchIfUnchanged is set (navigation that must reach the views again).
	 */
	public void setScrollPosition(ScrollPosition position, Object sender, boolean dispatchIfUnchanged)
	{
		ScrollPosition oldPosition;
		_writeLock.lock();
		try
		{
			oldPosition = getScrollPosition();
			if (!dispatchIfUnchanged && oldPosition.equals(position))
			{
				return;
			}
			_scrollPosition = position;
			_persisted.set(false);
		}
		finally
		{
			_writeLock.unlock();
		}
		_scrollPositionChangedSignal.dispatch(new ChangeSignalMessage<ScrollPosition>(oldPosition, position, sender));
	}

	public Signal<ChangeSignalMessage<ScrollPosition>> getScrollPositionChangedSignal()
	{
		return _scrollPositionChangedSignal;
	}

	/**
	 * The screen size HTML articles are laid out to when the viewer scales them to fill it.
	 */
	public void setScaleHtmlArticlesToFillDimension(Dimension dimension)
	{
		_writeLock.lock();
		try
		{
			_scaleHtmlArticlesToFillDimension = dimension;
		}
		finally
		{
			_writeLock.unlock();
		}
	}

	@Override
	public String toString()
	{
		return "[Folio " + getId() + " " + getLocalStorageId() + "]";
	}

	/**
	 * Orders articles by index: ascending, or descending for a right-bound folio, whose list runs
	 * from the last page in reading order to the first.
	 */
	public static class ArticleComparatorByIndex implements Comparator<Article>
	{
		private final boolean _rightBinding;

		public ArticleComparatorByIndex(boolean rightBinding)
		{
			_rightBinding = rightBinding;
		}

		@Override
		public int compare(Article lhs, Article rhs)
		{
			int result = Ints.compare(lhs.getIndex(), rhs.getIndex());
			return _rightBinding ? -result : result;
		}
	}

	/**
	 * The article list; sorting it tells the listeners that the order changed.
	 */
	private static class ArticleList extends SignalingArrayList<Article>
	{
		private static final long serialVersionUID = 1L;

		void addSorted(Article article, boolean rightBinding)
		{
			ArticleComparatorByIndex comparator = new ArticleComparatorByIndex(rightBinding);
			int position = size();
			while (position > 0 && comparator.compare(get(position - 1), article) > 0)
			{
				position--;
			}
			add(position, article);
		}

		void sortByIndex(boolean rightBinding)
		{
			sort(new ArticleComparatorByIndex(rightBinding));
		}

		@Override
		public void sort(Comparator<? super Article> comparator)
		{
			super.sort(comparator);
			_reorderSignal.dispatch(new ArrayList<Article>(this));
		}
	}
}
