package jp.co.sylalio.bepal.android.model;

import com.j256.ormlite.field.DatabaseField;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.model.vo.ArticleDescriptor;
import jp.co.sylalio.bepal.android.model.vo.ArticleInstallationDescriptor;
import jp.co.sylalio.bepal.android.model.vo.DownloadPriority;
import jp.co.sylalio.bepal.android.utils.FileUtils;
import jp.co.sylalio.bepal.android.utils.ModificationKey;

/**
 * Base for folio content other than the folio itself, ordered by download priority. The links to
 * the parent folio and section are loaded lazily from the database on first access.
 */
public abstract class FolioPart<T> extends ContentImpl<T> implements Comparable<FolioPart<?>>
{
// DB fields that belong to article
	@DatabaseField(columnName = "id")
	protected String _id = null;

	protected String _serverId = null;

	/**
	 * Set once the folio link has been resolved. Until then _folio may be a stub carrying only its
	 * storage id, which is why _getFolio queries again by that id.
	 */
	private AtomicBoolean _haveLoadedFolio = new AtomicBoolean(false);
	@DatabaseField(columnName = "folioId", foreign = true)
	protected Folio _folio = null;

	private AtomicBoolean _haveLoadedSection = new AtomicBoolean(false);
	@DatabaseField(columnName = "section", foreign = true)
	protected Section _section = null;
	
	/**
	 * Stays -1 until a descriptor supplies a size.
	 */
	@DatabaseField(columnName = "downloadSize")
	protected long _downloadSize = -1;

	@DatabaseField(columnName = "uncompressedSize")
	protected long _uncompressedSize = -1;

	@DatabaseField(columnName = "md5")
	protected String _md5 = null;
	
	@DatabaseField(columnName = "downloadPriority")
	protected DownloadPriority _downloadPriority = DownloadPriority.LOW;
	
	@Inject
	FileUtils _fileUtils;
	
	private boolean _readyToBeParsed = false;
	
	/**
	 * Used when loading from storage. The load flags stay false, so the parents are fetched on
	 * first access.
	 */
	FolioPart()
	{
		
	}
	/**
	 * Constructor that will be invoked when creating a new instance in the normal manner. This will override
	 * the {@link ContentImpl#ContentImpl(jp.co.sylalio.bepal.android.model.ContentImpl.NewInstanceKey) ContentImpl}
	 * implementation and set folio and section to haveBeenChecked as we will manually associate
	 * this object to them.
	 * @param key
	 */
	public FolioPart(NewInstanceKey key)
	{
		super(key);
		// A new instance is linked to its parents by hand, so the lazy database lookup that would
		// replace those links must not run.
		this._haveLoadedFolio.set(true);
		this._haveLoadedSection.set(true);
	}
	
	/**
	 * Looks in the article table first, then the other-parts table. Returns null when neither has
	 * the id. An SQLException from either lookup propagates.
	 */
	public static FolioPart<?> queryForId(String id) throws SQLException
	{
		FolioPart<?> result = Article.getDao().queryForId(id);
		
		if (result == null) 
		{
			result = OtherFolioPart.getDao().queryForId(id);
			if (result == null)
			{
				result = null;
			}
		}
		
		return result;
	}
	
	/**
	 * Sets {@link #_section} depending on the incoming data, and not the
	 * architecture of this object.
	 * @param section The new section to set. If null, then association will be ignored.
	 */
	public void associateSection(Section section, boolean updateParts)
	{
		if (section != null)
		{
			
			boolean updateSectionNeeded = false;
			
			Section prevSection = null;
			
			// A null raw field means there is no section yet, so no lazy load is needed to decide
			// on an update.
			if(_section == null)
			{
				updateSectionNeeded = true;
			}
			else if (_getSection() != section) 
			{
				// The old section is kept only when updateParts is set, so that updateSectionParts
				// can remove this part from it.
				prevSection = (_getSection() != null && updateParts) ? _getSection() : null;
				updateSectionNeeded = true;
				
			}
			
			if(updateSectionNeeded)
			{
				_writeLock.lock();
				try
				{
					this._section = section;
					this._haveLoadedSection.set(true);
					
					this._persisted.set(false); // If we have manipulated a parent relationship, we have to unpersist
								 // as our parent id's changed
				}
				finally
				{
					_writeLock.unlock();
				}
			}
			
			// This runs even when the section did not change, so a missing entry in the section's
			// part map is added again.
			if( updateParts )
			{
				updateSectionParts( prevSection );
			}
			
		}
	}
	
	public void associateFolio(Folio folio)
	{
		if (folio != null)
		{
			boolean updateFolioNeeded = false;
			
			if(this._folio != null)
			{
				if(this._getFolio() != folio)
				{
					updateFolioNeeded = true;
					
					if(this._getFolio() != null )
					{
						// Remove this part from the old folio before the link is replaced, because
						// afterwards the old folio can no longer be reached from here.
						this._getFolio().removePart( this );
					}
				}
			}
			else
			{
				updateFolioNeeded = true;
			}
			
			if( updateFolioNeeded )
			{
				_writeLock.lock();
				try
				{
					this._folio = folio;
					this._haveLoadedFolio.set(true);
					
					this._persisted.set(false); // If we have manipulated a parent relationship, we have to unpersist
								 // as our parent id's changed
				}
				finally
				{
					_writeLock.unlock();
				}
			}
			
			// This runs whether or not the folio changed, so associating the same folio again puts
			// back a missing map entry.
			if(!this._getFolio().getPartsMap().containsValue(this))
			{
				this._getFolio().addPart( this );
			}
		}
	}
	
	@Override
	public boolean canUpdate() {
		// An update is offered only when state changes are allowed and the installed version
		// differs from the server version. For example, installed 3 and server 4 gives true.
		boolean requiredState = this.isNewStateChangingOperationAllowed();
		_readLock.lock();
		try
		{
			return requiredState && _installedVersion != _currentServerVersion;
		}
		finally
		{
			_readLock.unlock();
		}	
	}
	
	/**
	 * Each parent drops this part from its map before the link is cleared. The part is marked
	 * unpersisted if either link was set.
	 */
	public void orphan()
	{
		if(_getSection() != null)
		{
			_getSection().removePart( this );
			
			_writeLock.lock();
			try
			{
				this._section = null;
				
				this._persisted.set(false); // If we have manipulated a parent relationship, we have to unpersist
							 // as our parent id's changed
			}
			finally
			{
				_writeLock.unlock();
			}
		}
		
		if(_getFolio() != null)
		{
			_getFolio().removePart( this );
			
			_writeLock.lock();
			try
			{
				this._folio = null;
				
				this._persisted.set(false); // If we have manipulated a parent relationship, we have to unpersist
							 // as our parent id's changed
			}
			finally
			{
				_writeLock.unlock();
			}
		}
	}
	
	/**
	 * Content fields are applied first, then installation fields. Null descriptor fields keep the
	 * current values. The write lock covers both steps, so readers never see a half-applied
	 * update. Returns true if anything changed.
	 */
	public boolean updateInstallationWith(ModificationKey modificationKey, ArticleInstallationDescriptor descriptor)
	{
		if( !this.validateKey(modificationKey) )
		{
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}
		
		// Don't allow a null parameter
		if( descriptor == null )
		{
			throw new IllegalArgumentException("Input parameter can not be null");
		}
		
		boolean result = false;
		
		_writeLock.lock();
		try
		{	
			// Have to call parent update first
			result = updateWith( modificationKey, descriptor );
			
			if( descriptor.installedVersion != null &&
				this._installedVersion != descriptor.installedVersion.intValue())
			{
				this._installedVersion = descriptor.installedVersion;
				
				this._persisted.set(false);
					
				result = true;
			}
			
			if( descriptor.localStorageId != null &&
				this._localStorageId != descriptor.localStorageId )
			{
				this._localStorageId = descriptor.localStorageId;
				
				this._persisted.set(false);
					
				result = true;
			}
			
			if( descriptor.isInstalled != null &&
				this._isInstalled != descriptor.isInstalled )
			{
				this._isInstalled = descriptor.isInstalled;
					
				this._persisted.set(false);
				
				result = true;
			}
		}
		finally
		{
			_writeLock.unlock();
		}
			 
		return result;
	}
	
	public abstract boolean updateWith(ModificationKey modificationKey, ArticleDescriptor descriptor);
	public abstract ArticleInstallationDescriptor createArticleInstallationDescriptor(boolean includeInstallationDetails);
	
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
	
	public String getServerId()
	{
		_readLock.lock();
		try 
		{
			return _serverId;
		}
		finally
		{
			_readLock.unlock();
		}		
	}
	
	@Override
	public long getDownloadSize() {
		_readLock.lock();
		try 
		{
			return _downloadSize;
		}
		finally
		{
			_readLock.unlock();
		}
	}
	
	public long getUncompressedSize() {
		_readLock.lock();
		try 
		{
			return _uncompressedSize;
		}
		finally
		{
			_readLock.unlock();
		}
	}
	
	public String getMd5() {
		_readLock.lock();
		try 
		{
			return _md5;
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
	 * getAndSet inside the monitor means the database lookup runs at most once. A failed query is
	 * logged, the flag stays set, and the stub is kept without a retry.
	 */
	protected Folio _getFolio()
	{
		synchronized (_haveLoadedFolio) 
		{
			if( _haveLoadedFolio.getAndSet( true ) == false && _folio != null )
			{
				try 
				{
					_folio = Folio.getDao().queryForId( _folio.getLocalStorageId() );
				} 
				catch (SQLException e) 
				{
					DpsLog.e(DpsLogCategory.DOWNLOAD, e,
							"Database exception when getting folio, folioId = %s",
							_folio.getLocalStorageId());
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
	
	public Section getSection()
	{
		return _getSection();
	}
	
	protected Section _getSection()
	{
		// Same one-time lazy load as _getFolio, with its own flag and monitor.
		synchronized (_haveLoadedSection) 
		{
			if( _haveLoadedSection.getAndSet( true ) == false && _section != null )
			{
				try 
				{
					_section = Section.getDao().queryForId( _section.getLocalStorageId() );
				} 
				catch (SQLException e) 
				{
					DpsLog.e(DpsLogCategory.DOWNLOAD, e,
							"Database exception when getting section, sectionId = %s",
							_section.getLocalStorageId());
				}
			}
		}
		
		_readLock.lock();
		try 
		{
			return _section;
		}
		finally
		{
			_readLock.unlock();
		}
	}
	
	public DownloadPriority getDownloadPriority() {
		_readLock.lock();
		try 
		{
			return _downloadPriority;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	/**
	 * Permanently delete this folioPart from the SQLite database. 
	 * Also, delete all of the newly installed folioPart folio from SD
	 * card, if it exists.
	 * @throws SQLException in the event of a database error.
	 */
	public void delete() throws SQLException
	{
		// Create a variable to track the files that we must delete from
		// the system
		List<File> filesToDelete = new ArrayList<File>(2);
		
		// Only the paths are collected while holding the lock.
		_writeLock.lock();
		try 
		{
			// Delete the .download file
			if (_tempFile != null && _tempFile.exists())
			{
				filesToDelete.add(_tempFile);
			}
	
			// Delete the download folio itself
			if (_root != null && _root.exists())
			{
				filesToDelete.add(_root);
			}
			
			// Delete the database record
			try
			{
				// A database failure is logged and rethrown, and the files are then kept.
				this.unpersist();
			}
			catch (SQLException e)
			{
				DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to remove [%s] from the database", this);
				throw e;
			}
		}
		finally
		{
			_writeLock.unlock();
		}
		
		// Do the actual deletion (outside the lock as it may take awhile).
		for (File fileToDelete : filesToDelete)
		{
			_fileUtils.recursiveDelete(fileToDelete, null);
		}
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	@Override
	public int compareTo(FolioPart<?> another) 
	{
		// The other part's priority is compared against this one's, which reverses the natural
		// enum order. A null priority, or a null argument, counts as the highest priority. If both
		// priorities are null the result is 0.
		int result = 0;
    	
		// Assume that a null priority is a higher priority.
		if (another != null && another.getDownloadPriority() != null)
		{
	    	// Account for nulls
	    	if(_downloadPriority == null)
	    	{
	    		result = -1;
	    	}
	    	else
	    	{
	    		result = another.getDownloadPriority().compareTo(_downloadPriority);
	    	}
		}
		
		else // We check this way because null priority == highest priority.
		{
			result = _downloadPriority == null ? 0 : 1;
		}
	    
		return result;
	}
	
	@Override
	public boolean validateKey(ModificationKey modificationKey) {
		_readLock.lock();
		try
		{
			boolean result = false;
		
			// A key accepted by the owning section also allows this part to be modified.
			if(super.validateKey(modificationKey))
			{
				result = true;
			}
			else if(this._getSection() != null && this._getSection().validateKey(modificationKey))
			{
				result = true;
			}
		
			return result;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	/**
	 * Removes this part from the given previous section and adds it to the current section if missing.
	 */
	protected void updateSectionParts(Section section)
	{
		// The part is not removed when the old section is still the current one, so associating
		// the same section again does not drop it.
		if( section != null && !(section == _getSection()) )
		{
			section.removePart( this );
		}
		
		if( _getSection() != null && !_getSection().getPartsMap().containsValue(this))
		{
			_getSection().addPart( this );
		}
	}

	public boolean isReadyToBeParsed() {
		return _readyToBeParsed;
	}

	public void setReadyToBeParsed(boolean _readyToBeParsed) {
		this._readyToBeParsed = _readyToBeParsed;
	}
}
