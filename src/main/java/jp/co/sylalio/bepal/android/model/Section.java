package jp.co.sylalio.bepal.android.model;

import com.google.common.primitives.Ints;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.library.operation.BaseSectionDownload;
import jp.co.sylalio.bepal.android.library.operation.Operation;
import jp.co.sylalio.bepal.android.model.vo.SectionDescriptor;
import jp.co.sylalio.bepal.android.persistence.PersistenceManager;
import jp.co.sylalio.bepal.android.signal.collection.SignalingHashMap;
import jp.co.sylalio.bepal.android.utils.ModificationKey;

/**
 * A named group of folio parts that is downloaded and updated as one unit. Every folio has the
 * section named "" that holds the parts without a section name.
 */
@DatabaseTable
public class Section extends ContentImpl<Section> implements Comparable<Section>
{
	/** Reference to the DAO for sections */
	static Dao<Section, String> _dao = null;

	/**
	 * Filled in by static injection. getDao needs it to be set before the first call.
	 */
	@Inject
	static PersistenceManager _persistenceManager;

	@DatabaseField(columnName = "name")
	protected String _name = "";

	/**
	 * Set once the folio link has been resolved. A loaded row holds a folio carrying only its
	 * storage id until then.
	 */
	private AtomicBoolean _haveLoadedFolio = new AtomicBoolean(false);
	@DatabaseField(columnName = "folioId", foreign = true)
	protected Folio _folio = null;

	/**
	 * The parts of this section keyed by part id. The folio fills it for a loaded section.
	 */
	private final SignalingHashMap<String, FolioPart<?>> _parts = new SignalingHashMap<String, FolioPart<?>>();

	public static Dao<Section, String> getDao() throws SQLException
	{
		if (_dao == null)
		{
			_dao = _persistenceManager.createDao(Section.class);
		}

		return _dao;
	}

	/**
	 * Required by ORMLite
	 */
	Section()
	{
	}

	/**
	 * A new section of the given folio. It is put into the folio's section map by
	 * {@link #associateFolio(Folio)}.
	 */
	Section(SectionDescriptor descriptor, Folio folio)
	{
		super(NEW_INSTANCE);
		_haveLoadedFolio.set(true);
		_folio = folio;
		_name = descriptor.name != null ? descriptor.name : "";
		_currentServerVersion = safeAssign(descriptor.serverVersion);
	}

	@Override
	public void postConstruct()
	{
		addToCache(Section.class);
		super.postConstruct();
	}

	@Override
	protected Dao<Section, String> getInternalDao() throws SQLException
	{
		return getDao();
	}

	public String getName()
	{
		_readLock.lock();
		try
		{
			return _name;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public Folio getFolio()
	{
		return _getFolio();
	}

	/**
	 * Loads the full folio once for a section read from the database. A failed query is logged and
	 * the id-only folio is kept.
	 */
	protected Folio _getFolio()
	{
		synchronized (_haveLoadedFolio)
		{
			if (!_haveLoadedFolio.getAndSet(true) && _folio != null)
			{
				try
				{
					_folio = Folio.getDao().queryForId(_folio.getLocalStorageId());
				}
				catch (SQLException e)
				{
					DpsLog.e(DpsLogCategory.DATABASE, e, "Database exception when getting folio, folioId = %s", _folio.getLocalStorageId());
				}
			}
		}

		_readLock.lock();
		try
		{
			return _folio;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	/**
	 * Links this section to the folio and puts it into the folio's section map under its name.
	 */
	public void associateFolio(Folio folio)
	{
		if (folio != null)
		{
			_writeLock.lock();
			try
			{
				if (_folio != folio)
				{
					_folio = folio;
					_persisted.set(false);
				}
				_haveLoadedFolio.set(true);
			}
			finally
			{
				_writeLock.unlock();
			}

			if (folio.getSections().get(getName()) != this)
			{
				folio.putSection(this);
			}
		}
	}

	/**
	 * The parts of this section keyed by part id. For a section read from the database the folio
	 * loads its parts first.
	 */
	public SignalingHashMap<String, FolioPart<?>> getPartsMap()
	{
		Folio folio = _getFolio();
		if (folio != null)
		{
			folio.loadChildren();
		}
		return _parts;
	}

	public void addPart(FolioPart<?> part)
	{
		synchronized (_parts)
		{
			if (_parts.get(part.getId()) != part)
			{
				_parts.put(part.getId(), part);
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
		}
	}

	/**
	 * Only a section download or update changes a section, so the covariant type lets callers
	 * read its progress.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Operation<BaseSectionDownload.Progress> getCurrentStateChangingOperation()
	{
		return (Operation<BaseSectionDownload.Progress>) super.getCurrentStateChangingOperation();
	}

	/**
	 * The sum of the download sizes of its parts (parts without a known size count 0).
	 */
	@Override
	public long getDownloadSize()
	{
		long size = 0;
		for (FolioPart<?> part : getPartsMap().values())
		{
			if (part.getDownloadSize() > 0)
			{
				size += part.getDownloadSize();
			}
		}
		return size;
	}

	/**
	 * Applies a section descriptor of the folio's manifest: a new server version is set and
	 * signalled, with the calculated values it affects. Returns true when something changed.
	 */
	boolean updateWith(ModificationKey key, SectionDescriptor descriptor)
	{
		if (!validateKey(key))
		{
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}

		List<PropertyChange<Section>> changes = null;
		_writeLock.lock();
		try
		{
			if (descriptor.serverVersion != null && _currentServerVersion != descriptor.serverVersion)
			{
				Queue<Object> oldValues = getCalculatedPropertyValues();
				changes = PropertyChange.createList(this, "currentServerVersion", _currentServerVersion, descriptor.serverVersion);
				_currentServerVersion = descriptor.serverVersion;
				_persisted.set(false);
				changes.addAll(getCalculatedChanges(oldValues));
			}
		}
		finally
		{
			_writeLock.unlock();
		}
		if (changes != null)
		{
			_changedSignal.dispatch(changes);
		}
		return changes != null;
	}

	/**
	 * A key of the owning folio (which the folio's parts are also given) is accepted as well.
	 */
	@Override
	public boolean validateKey(ModificationKey key)
	{
		if (super.validateKey(key))
		{
			return true;
		}
		Folio folio = _getFolio();
		return folio != null && folio.validateKey(key);
	}

	/**
	 * Download order: the section holding content needed first comes first. A section with other
	 * parts (shared resources) goes before sections of articles, which are ordered by their lowest
	 * article index; ties are broken by name.
	 */
	@Override
	public int compareTo(Section another)
	{
		int result = 0;
		if (another != this)
		{
			result = Ints.compare(getFirstNeededIndex(), another.getFirstNeededIndex());
			if (result == 0)
			{
				result = getName().compareTo(another.getName());
			}
		}
		return result;
	}

	private int getFirstNeededIndex()
	{
		int index = Integer.MAX_VALUE;
		for (FolioPart<?> part : getPartsMap().values())
		{
			int partIndex = (part instanceof Article) ? ((Article) part).getIndex() : -1;
			index = Math.min(index, partIndex);
		}
		return index;
	}

	@Override
	public String toString()
	{
		return "[Section \"" + getName() + "\" " + getLocalStorageId() + "]";
	}
}
