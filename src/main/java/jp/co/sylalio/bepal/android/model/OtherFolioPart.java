/*
 * Persisted folio part that is not an article, stored in its own ORM table. A part is built from
 * an ArticleDescriptor and attached to a section of its folio. updateWith refreshes it from later
 * descriptors, and createArticleInstallationDescriptor turns it back into a descriptor. The static
 * DAO is created lazily through the statically injected PersistenceManager, so static injection
 * must run before getDao or any persistence call. Fields change under the inherited write lock,
 * while moving the part between sections' parts maps and dispatching change signals happen after
 * that lock is released.
 */
package jp.co.sylalio.bepal.android.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import javax.inject.Inject;

import jp.co.sylalio.bepal.android.model.vo.ArticleDescriptor;
import jp.co.sylalio.bepal.android.model.vo.ArticleInstallationDescriptor;
import jp.co.sylalio.bepal.android.persistence.PersistenceManager;
import jp.co.sylalio.bepal.android.signal.collection.SignalingMap;
import jp.co.sylalio.bepal.android.utils.ModificationKey;
import lombok.SneakyThrows;

/**
 * Represents a part of a folio that is not an article 
 *
 */
@DatabaseTable
public class OtherFolioPart extends FolioPart<OtherFolioPart>
{
	/** Reference to the DAO for other folio parts */
	static Dao<OtherFolioPart, String> _dao = null;
	
	/**
	 * Written by the static injection binding; getDao dereferences it, so it must be set before
	 * the first DAO request.
	 */
	@Inject
	static PersistenceManager _persistenceManager;
	
	/**
	 * Create the DAO for accessing FolioParts through the persistence layer
	 * @return returns the Dao
	 * @throws SQLException
	 */
	public static Dao<OtherFolioPart, String> getDao() throws SQLException
	{
		// The first call creates the DAO and stores it in the static field, and every later call
		// reuses it.
		if (_dao == null)
		{
			_dao = _persistenceManager.createDao(OtherFolioPart.class);
		}
		
		return _dao;
		
	}
	
	/**
	 * No-arg constructor used by the injection binding's get; ORMLite also needs one to build
	 * instances from rows.
	 */
	OtherFolioPart()
	{
		
	}
	/**
	 * Creates a new part from the descriptor and associates it with its section in the folio.
	 */
	OtherFolioPart(ArticleDescriptor partDescriptor, Folio folio)
	{
		// NEW_INSTANCE marks the folio and section as already loaded, so the objects assigned
		// below are used as given and not reloaded from the database.
		super(NEW_INSTANCE);
		
		// Assigned directly rather than through associateFolio, so the part is not added to the
		// folio's parts map here.
		this._folio = folio;
		
		this._id = partDescriptor.id;
		this._serverId = partDescriptor.serverId;
		
		this._currentServerVersion = safeAssign(partDescriptor.serverVersion);
		this._downloadSize = safeAssign( partDescriptor.downloadSize );
		this._uncompressedSize = safeAssign( partDescriptor.uncompressedSize );
		this._md5 = partDescriptor.md5;
		this._downloadPriority = partDescriptor.downloadPriority;
			
		// A descriptor without a section uses the folio section keyed by the empty string; if a
		// lookup yields null, associateSection does nothing and the part keeps no section.
		if(partDescriptor.section != null)
		{
			// Passing true also makes associateSection run updateSectionParts, which adds the part
			// to the section's parts map.
			this.associateSection( this._folio.getSections().get( partDescriptor.section ), true );
		}
		else
		{
			this.associateSection( this._folio.getSections().get( "" ), true );
		}
	}
	
	/**
	 * Adds this part to the cache before the regular post-construction.
	 */
	@Override
	public void postConstruct()
	{
		addToCache( OtherFolioPart.class );
		super.postConstruct();
	}

	@Override
	@SneakyThrows
	public boolean updateWith (ModificationKey modificationKey, ArticleDescriptor partDescriptor)
	{
		boolean result = false;
		 
		if( !this.validateKey(modificationKey) )
		{
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}
		
		// The original section and its name are read before the write lock is taken; a missing
		// section gives the empty name for the comparison below.
		Section origSection = this._getSection();
		String origSectionStr = origSection == null ? "" : origSection.getName();

		SignalingMap<String, Section> currentSectionMap = this._getFolio().getSections();
		
		Section prevSection = null;
		_writeLock.lock();
		// Created outside the try so the finally block can still dispatch whatever was collected
		// once the lock is released.
		List<PropertyChange<OtherFolioPart>> propertyChanges = new ArrayList<>();
		try
		{
			// Captured before any field changes and passed to getCalculatedChanges once at least
			// one change is recorded.
			Queue<Object> calculatedProps = getCalculatedPropertyValues();
			
			// Id's must match
			if( !this._id.equals( partDescriptor.id ) )
			{
				// Throwing here still unlocks in finally; with no changes recorded, nothing is
				// dispatched.
				throw new IllegalArgumentException("An Article cannot be updated with an ArticleDescriptor that has a different ID");
			}
			
			if(partDescriptor.serverId != null)
			{
				if( this._serverId == null || !this._serverId.equals(partDescriptor.serverId) )
				{
					propertyChanges.add( new PropertyChange<OtherFolioPart>(this, "serverId", _serverId, partDescriptor.serverId ));
					_serverId = partDescriptor.serverId;
				}
			}
			
			if( partDescriptor.serverVersion != null )
			{
				// Example: a stored version of 3 and a descriptor version of 4 record
				// currentServerVersion 3 to 4 and set the field; a descriptor version of 3 records
				// nothing.
				if( this._currentServerVersion != partDescriptor.serverVersion.intValue() )
				{
					propertyChanges.add( new PropertyChange<OtherFolioPart>(this, "currentServerVersion", this._currentServerVersion, partDescriptor.serverVersion ));
					
					this._currentServerVersion = partDescriptor.serverVersion;
				}
			}
			
			if( partDescriptor.downloadSize != null )
			{
				if( this._downloadSize != partDescriptor.downloadSize.longValue() )
				{
					propertyChanges.add( new PropertyChange<OtherFolioPart>(this, "downloadSize", this._downloadSize, partDescriptor.downloadSize ));
					
					this._downloadSize = partDescriptor.downloadSize;
				}
			}
			
			if( partDescriptor.uncompressedSize != null )
			{
				if( this._uncompressedSize != partDescriptor.uncompressedSize.longValue() )
				{
					propertyChanges.add( new PropertyChange<OtherFolioPart>(this, "uncompressedSize", this._uncompressedSize, partDescriptor.uncompressedSize ));
					
					this._uncompressedSize = partDescriptor.uncompressedSize;
				}
			}
			
			if( partDescriptor.md5 != null )
			{
				if( _md5 == null || !_md5.equals( partDescriptor.md5 ))
				{
					propertyChanges.add( new PropertyChange<OtherFolioPart>( this, "md5", this._md5, partDescriptor.md5 ));
					
					this._md5 = partDescriptor.md5;
				}
			}
			
			if( partDescriptor.downloadPriority != null )
			{
				if( _downloadPriority == null || !_downloadPriority.equals( partDescriptor.downloadPriority ) )
				{
					propertyChanges.add( new PropertyChange<OtherFolioPart>( this, "downloadPriority", this._downloadPriority, partDescriptor.downloadPriority ));
					
					this._downloadPriority = partDescriptor.downloadPriority;
				}
			}
			
			if( partDescriptor.section != null )
			{
				if( !origSectionStr.equals( partDescriptor.section ) )
				{
					// Remembering the old section lets the finally block run updateSectionParts,
					// which removes the part from it and adds it to the new section.
					prevSection = origSection;
					
					Section targetSection = currentSectionMap.get( partDescriptor.section );
					
					// false defers the parts-map updates until after the lock is released.
					associateSection(targetSection, false);
					
					propertyChanges.add( new PropertyChange<OtherFolioPart>( this, "section", origSection, targetSection ));
				}
			}
			
			if( !propertyChanges.isEmpty() )
			{
				result  = true;
				
				// Any recorded change clears the persisted flag so the part is saved again;
				// calculated-property changes are added only in this case.
				this._persisted.set(false);
				
				propertyChanges.addAll(getCalculatedChanges(calculatedProps));
			}
			
			return result;
		}
		finally
		{
			_writeLock.unlock();
			
			// Section parts maps and signal listeners are touched only after the write lock is
			// released, so they run without this part's lock held.
			if( prevSection != null )
			{
				updateSectionParts( prevSection );
			}
			
			if( !propertyChanges.isEmpty() )
			{
				_changedSignal.dispatch( propertyChanges );
			}
		}
	}
	
	/**
	 * Builds a snapshot of the current fields under the read lock. The root, installed version,
	 * installed flag and local storage id are copied only when includeInstallationDetails is true.
	 * A null id throws IllegalArgumentException instead of returning a descriptor.
	 */
	@Override
	public ArticleInstallationDescriptor createArticleInstallationDescriptor(boolean includeInstallationDetails)
	{
		// Having no section counts as the empty name. The name is read before the read lock is taken.
		Section section = this._getSection();
		String partSection = section == null ? "" : section.getName();
		_readLock.lock();
		try
		{
			ArticleInstallationDescriptor result;
			
			if (_id != null)
			{
				result = new ArticleInstallationDescriptor();
				result.id = _id;
				result.serverId = _serverId;
				result.serverVersion = _currentServerVersion;
				result.downloadSize = _downloadSize;
				result.uncompressedSize = _uncompressedSize;
				result.md5 = _md5;
				result.downloadPriority = _downloadPriority;
				result.section = partSection;
				
				if( includeInstallationDetails )
				{
					result.root = this._root;
					result.installedVersion = this._installedVersion;
					result.isInstalled = this._isInstalled;
					result.localStorageId = this._localStorageId;
				}
			}
			else
			{
				throw new IllegalArgumentException("Invalid OtherFolioPart because its ID is null");
			}
			
			return result;
		}
		finally
		{
			_readLock.unlock();
		}
	}
	
	@Override
	public File getRoot()
	{
		// With no explicit root, the path is the folio root plus this part's id, e.g. folio root
		// /data/f1 and id p7 give /data/f1/p7; the result is cached in _root.
		if(_root == null)
		{
			_root = new File( this._getFolio().getRoot().getAbsolutePath() +
								File.separator +
								this.getId() );
		}
		
		return _root;
	}
	
	/**
	 * The key check throws before any change; on success the root replaces any default from
	 * getRoot and the part is marked unpersisted.
	 */
	public void setRoot(ModificationKey modificationKey, File file)
	{
		if( !this.validateKey(modificationKey) )
		{
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}
		
		_writeLock.lock();
		try
		{
			this._root = file;
			
			this._persisted.set(false);
		}
		finally
		{
			_writeLock.unlock();
		}
		
	}

	@Override
	protected Dao<OtherFolioPart, String> getInternalDao() throws SQLException {
		// Lets the inherited persistence code use the same static DAO.
		return getDao();
	}

	/**
	 * Overrides the default implementation of compareTo, in order articles over other folio parts if they
	 * share the same priority.
	 * @see jp.co.sylalio.bepal.android.model.FolioPart#compareTo(java.lang.Object)
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	@Override
	public int compareTo(FolioPart<?> another) {
		int superResult = super.compareTo(another);
		
		int result;
		
		// When priorities tie against an Article, the result is -1, so an ascending sort puts this
		// part before the Article; any non-zero result from super passes through unchanged.
		if( superResult == 0 && another instanceof Article )
		{
			result = -1;
		}
		else
		{
			result = superResult;
		}
		
		return result;
	}
	
	/**
	 * Override to place square brackets around the type name and the id for more for readable toString
	 * logging.
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		return "[OtherFolioPart " + this.getId() + "]";
	}
}
