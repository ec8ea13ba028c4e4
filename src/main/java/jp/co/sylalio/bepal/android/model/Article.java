/*
 * Holds one article of a folio as an ORMLite row plus in-memory layout state: catalogue fields,
 * page counts and thumbnails are stored, while tiles, layout policies, the pending named anchor
 * and the parsed viewed-page set live only in memory. Reads take the inherited read lock and
 * writes the write lock; updateWith, unloadManifest and setScrollPosition collect their changes
 * under the lock and dispatch signals only after releasing it. Any write sets _persisted to false
 * so the next persist() stores the row. The static PersistenceManager must be injected before
 * getDao, and postConstruct must run before the scroll and anchor signals exist.
 */
package jp.co.sylalio.bepal.android.model;

import android.net.Uri;

import com.google.common.primitives.Ints;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Date;
import java.util.List;
import java.util.Queue;

import javax.inject.Inject;

import jp.co.sylalio.bepal.android.foliomodel.LayoutType;
import jp.co.sylalio.bepal.android.foliomodel.SupportedOrientations;
import jp.co.sylalio.bepal.android.foliomodel.TargetDimension;
import jp.co.sylalio.bepal.android.foliomodel.Tile;
import jp.co.sylalio.bepal.android.model.vo.ArticleDescriptor;
import jp.co.sylalio.bepal.android.model.vo.ArticleInstallationDescriptor;
import jp.co.sylalio.bepal.android.model.vo.DownloadPriority;
import jp.co.sylalio.bepal.android.persistence.PersistenceManager;
import jp.co.sylalio.bepal.android.signal.ChangeSignalMessage;
import jp.co.sylalio.bepal.android.signal.Signal;
import jp.co.sylalio.bepal.android.signal.SignalFactory;
import jp.co.sylalio.bepal.android.utils.ModificationKey;
import jp.co.sylalio.bepal.android.utils.Version;

/**
 * An article of a folio: a stack of pages (tiles) per orientation with its table-of-contents
 * metadata and the reader's position in it. The tiles come from the article's own Folio.xml once
 * it has been parsed; they are not stored.
 */
@DatabaseTable
public class Article extends FolioPart<Article>
{
	/** Reference to the DAO for articles */
	static Dao<Article, String> _dao = null;

	/**
	 * Filled in by static injection. getDao needs it to be set before the first call.
	 */
	@Inject
	static PersistenceManager _persistenceManager;

	/**
	 * Stored as a serialized object; a new article starts at the beginning.
	 */
	@DatabaseField(columnName = "articleScrollPosition", dataType = DataType.SERIALIZABLE)
	protected ScrollPosition _scrollPosition = ScrollPosition.BEGINNING;
	@DatabaseField(columnName = "orientations")
	protected SupportedOrientations _orientations;
	@DatabaseField(columnName = "title")
	protected String _title;
	@DatabaseField(columnName = "description", dataType = DataType.LONG_STRING)
	protected String _description;
	@DatabaseField(columnName = "author")
	protected String _author;
	@DatabaseField(columnName = "kicker")
	protected String _kicker;
	@DatabaseField(columnName = "hasPhoto")
	protected boolean _hasPhoto;
	@DatabaseField(columnName = "hasVideo")
	protected boolean _hasVideo;
	@DatabaseField(columnName = "hasAudio")
	protected boolean _hasAudio;
	@DatabaseField(columnName = "hasSlideshow")
	protected boolean _hasSlideshow;
	@DatabaseField(columnName = "isAdvertisement")
	protected boolean _isAdvertisement;
	@DatabaseField(columnName = "hideFromToc")
	protected boolean _hideFromToc;
	/**
	 * Starts at -1 so that an article without a page count from any descriptor reads as unknown.
	 */
	@DatabaseField(columnName = "portraitPages")
	protected int _portraitPages = -1;
	@DatabaseField(columnName = "landscapePages")
	protected int _landscapePages = -1;
	@DatabaseField(columnName = "portraitSmoothScrolling")
	protected boolean _portraitSmoothScrolling;
	@DatabaseField(columnName = "landscapeSmoothScrolling")
	protected boolean _landscapeSmoothScrolling;
	/**
	 * Null here means getTargetDimensions falls back to the folio's dimensions.
	 */
	@DatabaseField(columnName = "targetDimensions", dataType = DataType.SERIALIZABLE)
	protected TargetDimension _targetDimensions;
	@DatabaseField(columnName = "formatVersion", dataType = DataType.SERIALIZABLE)
	protected Version _formatVersion;
	@DatabaseField(columnName = "targetViewerVersion", dataType = DataType.SERIALIZABLE)
	protected Version _targetViewerVersion;
	@DatabaseField(columnName = "portraitThumbnail")
	protected String _portraitThumbnail;
	@DatabaseField(columnName = "landscapeThumbnail")
	protected String _landscapeThumbnail;
	/**
	 * May hold a path relative to the article root; getTocThumbnail resolves it.
	 */
	@DatabaseField(columnName = "tocThumbnail")
	protected String _tocThumbnail;
	@DatabaseField(columnName = "lastUpdated")
	protected Date _lastUpdated;
	@DatabaseField(columnName = "alwaysDisplayOverlays")
	protected boolean _alwaysDisplayOverlays;
	@DatabaseField(columnName = "enableZooming")
	protected boolean _enableZooming;
	/**
	 * The pages the reader has seen, as comma separated page indexes.
	 */
	@DatabaseField(columnName = "collectionData", dataType = DataType.LONG_STRING)
	protected String _collectionData;
	/**
	 * Starts at -1 until a descriptor gives the position; compareTo orders articles of equal
	 * priority by it.
	 */
	@DatabaseField(columnName = "index")
	protected int _index = -1;
	@DatabaseField(columnName = "isTrustedContent")
	protected boolean _isTrustedContent;

	// Read from the article's Folio.xml each time it is parsed
	private List<Tile> _portraitTiles = null;
	/**
	 * Like the portrait list, set only by applyDescriptor from a parsed manifest and cleared by
	 * unloadManifest.
	 */
	private List<Tile> _landscapeTiles = null;
	private LayoutType _portraitLayoutPolicy = null;
	private LayoutType _landscapeLayoutPolicy = null;
	/**
	 * Not a stored column, so every loaded article starts with false until a descriptor with tiles
	 * is applied.
	 */
	private boolean _isArticleManifestLoaded = false;

	/**
	 * Built lazily from _collectionData by getPagesViewed and guarded by the instance monitor, not
	 * by the read/write lock.
	 */
	private BitSet _pagesViewed = null;
	/**
	 * Guarded by the instance monitor; getAndResetNamedAnchor clears it after one read.
	 */
	private String _namedAnchor = null;

	/**
	 * Null until postConstruct creates it, also for instances built by ORMLite through the
	 * no-argument constructor.
	 */
	private SignalFactory.SignalImpl<ChangeSignalMessage<ScrollPosition>> _scrollPositionChangedSignal;
	private SignalFactory.SignalImpl<ChangeSignalMessage<String>> _namedAnchorChangedSignal;

	public static Dao<Article, String> getDao() throws SQLException
	{
		if (_dao == null)
		{
			// The DAO is kept in the static field, so every Article shares the one created on the
			// first call.
			_dao = _persistenceManager.createDao(Article.class);
		}

		return _dao;
	}

	/**
	 * Required by ORMLite
	 */
	Article()
	{
	}

	/**
	 * Creates a new article from the descriptor and associates it with its section in the folio.
	 */
	Article(ArticleDescriptor descriptor, Folio folio)
	{
		super(NEW_INSTANCE);

		// The folio is needed by the section lookup below.
		this._folio = folio;

		this._id = descriptor.id;
		this._serverId = descriptor.serverId;
		this._currentServerVersion = safeAssign(descriptor.serverVersion);
		this._downloadSize = safeAssign(descriptor.downloadSize);
		this._uncompressedSize = safeAssign(descriptor.uncompressedSize);
		this._md5 = descriptor.md5;
		// A descriptor without a priority leaves the field's initial value.
		if (descriptor.downloadPriority != null)
		{
			this._downloadPriority = descriptor.downloadPriority;
		}
		this._index = safeAssign(descriptor.index);
		this._root = descriptor.root;

		// The changes list is thrown away: a new instance has no listeners to tell.
		applyDescriptor(descriptor, new ArrayList<PropertyChange<Article>>());

		// A descriptor without a section is placed in the section the folio maps under the empty
		// string.
		this.associateSection(this._folio.getSections().get(descriptor.section != null ? descriptor.section : ""), true);
	}

	@Override
	public void postConstruct()
	{
		// Each loaded or new article registers in the Article cache before the base class finishes
		// its setup.
		addToCache(Article.class);
		super.postConstruct();
		_scrollPositionChangedSignal = _signalFactory.createSignal();
		_namedAnchorChangedSignal = _signalFactory.createSignal();
	}

	@Override
	protected Dao<Article, String> getInternalDao() throws SQLException
	{
		return getDao();
	}

	@Override
	public boolean updateWith(ModificationKey modificationKey, ArticleDescriptor descriptor)
	{
		if (!this.validateKey(modificationKey))
		{
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}
		// A descriptor with a null id is accepted and keeps this article's id.
		if (descriptor.id != null && !descriptor.id.equals(this._id))
		{
			throw new IllegalArgumentException("An Article cannot be updated with an ArticleDescriptor that has a different ID");
		}

		// The current section is read before the write lock is taken, and the comparison at 716
		// uses that snapshot.
		Section origSection = this._getSection();
		String origSectionStr = origSection == null ? "" : origSection.getName();
		Folio folio = this._getFolio();

		Section prevSection = null;
		List<PropertyChange<Article>> changes = new ArrayList<PropertyChange<Article>>();
		_writeLock.lock();
		try
		{
			// The calculated values are captured before any field changes so that
			// getCalculatedChanges can compare them afterwards.
			Queue<Object> calculatedProps = getCalculatedPropertyValues();

			_serverId = change(changes, "serverId", _serverId, descriptor.serverId);
			_currentServerVersion = change(changes, "currentServerVersion", _currentServerVersion, descriptor.serverVersion);
			_downloadSize = change(changes, "downloadSize", _downloadSize, descriptor.downloadSize);
			_uncompressedSize = change(changes, "uncompressedSize", _uncompressedSize, descriptor.uncompressedSize);
			_md5 = change(changes, "md5", _md5, descriptor.md5);
			_downloadPriority = change(changes, "downloadPriority", _downloadPriority, descriptor.downloadPriority);
			_index = change(changes, "index", _index, descriptor.index);
			_root = change(changes, "root", _root, descriptor.root);

			applyDescriptor(descriptor, changes);

			// The article moves only when the descriptor names a different section and the folio
			// is known; example: no current section reads as "", so a descriptor section "news"
			// moves it and a descriptor section "" does not.
			if (descriptor.section != null && !origSectionStr.equals(descriptor.section) && folio != null)
			{
				prevSection = origSection;
				Section targetSection = folio.getSections().get(descriptor.section);
				associateSection(targetSection, false);
				changes.add(new PropertyChange<Article>(this, "section", origSection, targetSection));
			}

			// The row is marked unsaved and the calculated changes are appended only when at least
			// one field changed.
			if (!changes.isEmpty())
			{
				_persisted.set(false);
				changes.addAll(getCalculatedChanges(calculatedProps));
			}
		}
		finally
		{
			_writeLock.unlock();
		}

		// Part maps and listeners are updated outside the lock.
		if (prevSection != null)
		{
			// The previous section's parts are refreshed only when the article actually moved.
			updateSectionParts(prevSection);
		}
		if (!changes.isEmpty())
		{
			_changedSignal.dispatch(changes);
		}
		// True exactly when at least one property change was recorded and dispatched.
		return !changes.isEmpty();
	}

	/**
	 * Copies the article fields of the descriptor that are set. A descriptor with tiles is a parsed
	 * article manifest: it replaces the layout of both orientations.
	 */
	private void applyDescriptor(ArticleDescriptor d, List<PropertyChange<Article>> changes)
	{
		_orientations = change(changes, "orientations", _orientations, d.orientations);
		_title = change(changes, "title", _title, d.title);
		_description = change(changes, "description", _description, d.description);
		_author = change(changes, "author", _author, d.author);
		_kicker = change(changes, "kicker", _kicker, d.kicker);
		_hasPhoto = change(changes, "hasPhoto", _hasPhoto, d.hasPhoto);
		_hasVideo = change(changes, "hasVideo", _hasVideo, d.hasVideo);
		_hasAudio = change(changes, "hasAudio", _hasAudio, d.hasAudio);
		_hasSlideshow = change(changes, "hasSlideshow", _hasSlideshow, d.hasSlideshow);
		_isAdvertisement = change(changes, "isAdvertisement", _isAdvertisement, d.isAdvertisement);
		_hideFromToc = change(changes, "hideFromToc", _hideFromToc, d.hideFromToc);
		_portraitPages = change(changes, "portraitPages", _portraitPages, d.portraitPages);
		_landscapePages = change(changes, "landscapePages", _landscapePages, d.landscapePages);
		_portraitSmoothScrolling = change(changes, "portraitSmoothScrolling", _portraitSmoothScrolling, d.isPortraitSmoothscrolling);
		_landscapeSmoothScrolling = change(changes, "landscapeSmoothScrolling", _landscapeSmoothScrolling, d.isLandscapeSmoothscrolling);
		_targetDimensions = change(changes, "targetDimensions", _targetDimensions, d.targetDimensions);
		_formatVersion = change(changes, "formatVersion", _formatVersion, d.formatVersion);
		_targetViewerVersion = change(changes, "targetViewerVersion", _targetViewerVersion, d.targetViewerVersion);
		_portraitThumbnail = change(changes, "portraitThumbnail", _portraitThumbnail, d.portraitThumbnail);
		_landscapeThumbnail = change(changes, "landscapeThumbnail", _landscapeThumbnail, d.landscapeThumbnail);
		_tocThumbnail = change(changes, "tocThumbnail", _tocThumbnail, d.tocThumbnail);
		_lastUpdated = change(changes, "lastUpdated", _lastUpdated, d.lastUpdated);
		_alwaysDisplayOverlays = change(changes, "alwaysDisplayOverlays", _alwaysDisplayOverlays, d.alwaysDisplayOverlays);
		_enableZooming = change(changes, "enableZooming", _enableZooming, d.enableZooming);
		_isTrustedContent = change(changes, "isTrustedContent", _isTrustedContent, d.isTrustedContent);

		// Either tile list being present replaces both, so a descriptor with only portrait tiles
		// sets the landscape tiles and both policies to what it carries, null included.
		if (d.portraitTiles != null || d.landscapeTiles != null)
		{
			_portraitTiles = d.portraitTiles;
			_landscapeTiles = d.landscapeTiles;
			_portraitLayoutPolicy = d.portraitLayoutPolicy;
			_landscapeLayoutPolicy = d.landscapeLayoutPolicy;
			// Set to true even when only one orientation has tiles.
			_isArticleManifestLoaded = change(changes, "isArticleManifestLoaded", _isArticleManifestLoaded, Boolean.TRUE);
		}
	}

	/**
	 * Drops the parsed layout and the reading position, for an article whose files are gone.
	 */
	void unloadManifest()
	{
		List<PropertyChange<Article>> changes = new ArrayList<PropertyChange<Article>>();
		_writeLock.lock();
		try
		{
			// Only the tile lists are cleared; the layout policies keep their values.
			_portraitTiles = null;
			_landscapeTiles = null;
			_isArticleManifestLoaded = change(changes, "isArticleManifestLoaded", _isArticleManifestLoaded, Boolean.FALSE);
			// Resetting the position marks the row unsaved but dispatches no scroll signal; only
			// the manifest flag change is sent.
			if (!ScrollPosition.BEGINNING.equals(_scrollPosition))
			{
				_scrollPosition = ScrollPosition.BEGINNING;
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
	}

	/**
	 * An article of a side-loaded folio is not stored, like its folio.
	 */
	@Override
	public void persist() throws SQLException
	{
		// An article with no folio is stored.
		Folio folio = this._getFolio();
		if (folio == null || !folio.isSideLoaded())
		{
			super.persist();
		}
	}

	@Override
	public ArticleInstallationDescriptor createArticleInstallationDescriptor(boolean includeInstallationDetails)
	{
		// The section is resolved before the read lock is taken.
		String partSection = this._getSection() != null ? this._getSection().getName() : null;
		_readLock.lock();
		try
		{
			// A descriptor needs an id, so an article without one cannot be described.
			if (_id == null)
			{
				throw new IllegalArgumentException("Invalid Article because its ID is null");
			}
			ArticleInstallationDescriptor result = new ArticleInstallationDescriptor();
			result.id = _id;
			result.serverId = _serverId;
			result.serverVersion = _currentServerVersion;
			result.index = _index;
			result.downloadSize = _downloadSize;
			result.uncompressedSize = _uncompressedSize;
			result.md5 = _md5;
			result.downloadPriority = _downloadPriority;
			result.section = partSection;
			result.orientations = _orientations;
			result.title = _title;
			result.description = _description;
			result.author = _author;
			result.kicker = _kicker;
			result.hasPhoto = _hasPhoto;
			result.hasVideo = _hasVideo;
			result.hasAudio = _hasAudio;
			result.hasSlideshow = _hasSlideshow;
			result.isAdvertisement = _isAdvertisement;
			result.hideFromToc = _hideFromToc;
			result.targetDimensions = _targetDimensions;
			result.lastUpdated = _lastUpdated;
			result.isTrustedContent = _isTrustedContent;

			// Without installation details the descriptor carries only catalogue fields, and root,
			// page counts, versions and install state stay at their defaults.
			if (includeInstallationDetails)
			{
				result.root = this._root;
				result.portraitPages = _portraitPages;
				result.landscapePages = _landscapePages;
				result.isPortraitSmoothscrolling = _portraitSmoothScrolling;
				result.isLandscapeSmoothscrolling = _landscapeSmoothScrolling;
				result.formatVersion = _formatVersion;
				result.targetViewerVersion = _targetViewerVersion;
				result.portraitThumbnail = _portraitThumbnail;
				result.landscapeThumbnail = _landscapeThumbnail;
				result.tocThumbnail = _tocThumbnail;
				result.alwaysDisplayOverlays = _alwaysDisplayOverlays;
				result.enableZooming = _enableZooming;
				result.installedVersion = this._installedVersion;
				result.isInstalled = this._isInstalled;
				result.localStorageId = this._localStorageId;
			}
			return result;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	/**
	 * The folio root plus the article id unless a root was given (a side-loaded article).
	 */
	@Override
	public File getRoot()
	{
		// Computed once and cached; example: a folio root of dir and id a1 give dir/a1, and the
		// row is marked unsaved so the derived root gets stored. With no folio the result stays
		// null.
		if (_root == null)
		{
			Folio folio = this._getFolio();
			if (folio != null)
			{
				_writeLock.lock();
				try
				{
					_root = new File(folio.getRoot(), this.getId());
					_persisted.set(false);
				}
				finally
				{
					_writeLock.unlock();
				}
			}
		}
		return _root;
	}

	public int getIndex()
	{
		_readLock.lock();
		try
		{
			return _index;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public String getTitle()
	{
		_readLock.lock();
		try
		{
			return _title;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public String getKicker()
	{
		_readLock.lock();
		try
		{
			return _kicker;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public String getAuthor()
	{
		_readLock.lock();
		try
		{
			return _author;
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

	/**
	 * The table-of-contents image as a file Uri, or null when the article has none.
	 */
	public Uri getTocThumbnail()
	{
		String path;
		_readLock.lock();
		try
		{
			path = _tocThumbnail;
		}
		finally
		{
			_readLock.unlock();
		}
		// An empty path is treated the same as no thumbnail.
		if (path == null || path.length() == 0)
		{
			return null;
		}
		File file = new File(path);
		// A relative path is resolved against the article root; an absolute one, or one with no
		// root available, is used as given.
		if (!file.isAbsolute() && getRoot() != null)
		{
			file = new File(getRoot(), path);
		}
		return Uri.fromFile(file);
	}

	public boolean hideFromToc()
	{
		_readLock.lock();
		try
		{
			return _hideFromToc;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public boolean isAdvertisement()
	{
		_readLock.lock();
		try
		{
			return _isAdvertisement;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public boolean isTrustedContent()
	{
		_readLock.lock();
		try
		{
			return _isTrustedContent;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	/**
	 * True once the article's Folio.xml has been parsed into tiles.
	 */
	public boolean isArticleManifestLoaded()
	{
		_readLock.lock();
		try
		{
			return _isArticleManifestLoaded;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	/**
	 * Null when the article has no portrait layout or its manifest is not loaded.
	 */
	public List<Tile> getPortraitTiles()
	{
		_readLock.lock();
		try
		{
			return _portraitTiles;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public List<Tile> getLandscapeTiles()
	{
		_readLock.lock();
		try
		{
			return _landscapeTiles;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	/**
	 * -1 when unknown.
	 */
	public int getPortraitPages()
	{
		_readLock.lock();
		try
		{
			return _portraitPages;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public int getLandscapePages()
	{
		_readLock.lock();
		try
		{
			return _landscapePages;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public LayoutType getPortraitLayoutPolicy()
	{
		_readLock.lock();
		try
		{
			return _portraitLayoutPolicy;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public LayoutType getLandscapeLayoutPolicy()
	{
		_readLock.lock();
		try
		{
			return _landscapeLayoutPolicy;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public boolean isPortraitSmoothscrolling()
	{
		_readLock.lock();
		try
		{
			return _portraitSmoothScrolling;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public boolean isLandscapeSmoothscrolling()
	{
		_readLock.lock();
		try
		{
			return _landscapeSmoothScrolling;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	/**
	 * The article's orientations; an article that names none takes its folio's.
	 */
	public SupportedOrientations getOrientations()
	{
		SupportedOrientations orientations;
		_readLock.lock();
		try
		{
			orientations = _orientations;
		}
		finally
		{
			_readLock.unlock();
		}
		// The folio is read outside the article lock; a null here with no folio stays null.
		if (orientations == null && _getFolio() != null)
		{
			orientations = _getFolio().getSupportedOrientations();
		}
		return orientations;
	}

	/**
	 * The article's target dimensions; an article that names none takes its folio's.
	 */
	public TargetDimension getTargetDimensions()
	{
		TargetDimension dimensions;
		_readLock.lock();
		try
		{
			dimensions = _targetDimensions;
		}
		finally
		{
			_readLock.unlock();
		}
		if (dimensions == null && _getFolio() != null)
		{
			dimensions = _getFolio().getTargetDimensions();
		}
		return dimensions;
	}

	public ScrollPosition getScrollPosition()
	{
		_readLock.lock();
		try
		{
			// A null stored value reads as the beginning, so callers never get null.
			return _scrollPosition != null ? _scrollPosition : ScrollPosition.BEGINNING;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	/**
	 * Moves the reading position inside the article. An unchanged position is only signalled when
	 * dispatchIfUnchanged is set (navigation that must reach the views again).
	 */
	public void setScrollPosition(ScrollPosition position, Object sender, boolean dispatchIfUnchanged)
	{
		ScrollPosition oldPosition;
		_writeLock.lock();
		try
		{
			// Read through the getter so a null field compares as BEGINNING and equals never runs
			// on null.
			oldPosition = getScrollPosition();
			if (!dispatchIfUnchanged && oldPosition.equals(position))
			{
				return;
			}
			_scrollPosition = position;
			// Marked unsaved even when the position is equal and only re-dispatched.
			_persisted.set(false);
		}
		finally
		{
			_writeLock.unlock();
		}
		// Sent after the lock is released, with the old position, so handlers can read this
		// article without contending for the lock.
		_scrollPositionChangedSignal.dispatch(new ChangeSignalMessage<ScrollPosition>(oldPosition, position, sender));
	}

	/**
	 * Null until postConstruct has run.
	 */
	public Signal<ChangeSignalMessage<ScrollPosition>> getScrollPositionChangedSignal()
	{
		return _scrollPositionChangedSignal;
	}

	/**
	 * Asks the HTML views of this article to jump to the anchor; the article is the sender.
	 */
	public void setNamedAnchor(String anchor)
	{
		String oldAnchor;
		// Guarded by the instance monitor rather than the read/write lock, matching
		// getAndResetNamedAnchor.
		synchronized (this)
		{
			oldAnchor = _namedAnchor;
			_namedAnchor = anchor;
		}
		// Dispatched even when the anchor is unchanged, so navigating to the same anchor again
		// still reaches the views.
		_namedAnchorChangedSignal.dispatch(new ChangeSignalMessage<String>(oldAnchor, anchor, this));
	}

	/**
	 * Returns the pending anchor and clears it, so it is applied once.
	 */
	public synchronized String getAndResetNamedAnchor()
	{
		String anchor = _namedAnchor;
		_namedAnchor = null;
		return anchor;
	}

	public Signal<ChangeSignalMessage<String>> getNamedAnchorChangedSignal()
	{
		return _namedAnchorChangedSignal;
	}

	/**
	 * The pages the reader has seen. The caller changes the set in place and then calls
	 * {@link #pagesViewedWasModified()}.
	 */
	public synchronized BitSet getPagesViewed()
	{
		// Parsed only on the first call; example: "0, 3,,7" sets bits 0, 3 and 7, since trim
		// handles the space and the empty entry fails parsing and is dropped.
		if (_pagesViewed == null)
		{
			_pagesViewed = new BitSet();
			if (_collectionData != null && _collectionData.length() > 0)
			{
				for (String page : _collectionData.split(","))
				{
					try
					{
						_pagesViewed.set(Integer.parseInt(page.trim()));
					}
					catch (NumberFormatException e)
					{
						// an unreadable entry is dropped
					}
				}
			}
		}
		return _pagesViewed;
	}

	/**
	 * Records the changed set of viewed pages so the next persist() stores it.
	 */
	public void pagesViewedWasModified()
	{
		// Example: bits {0, 3, 7} become "0,3,7"; an empty set gives "", which getPagesViewed
		// later reads as no pages.
		StringBuilder pages = new StringBuilder();
		BitSet pagesViewed = getPagesViewed();
		// Walks the set under the same monitor that getPagesViewed uses to create it.
		synchronized (this)
		{
			for (int page = pagesViewed.nextSetBit(0); page >= 0; page = pagesViewed.nextSetBit(page + 1))
			{
				if (pages.length() > 0)
				{
					pages.append(',');
				}
				pages.append(page);
			}
		}
		// The serialized text is stored under the write lock like the other persisted fields.
		_writeLock.lock();
		try
		{
			_collectionData = pages.toString();
			_persisted.set(false);
		}
		finally
		{
			_writeLock.unlock();
		}
	}

	/**
	 * Same priority: other parts first (see OtherFolioPart), then articles by index.
	 */
	@Override
	public int compareTo(FolioPart<?> another)
	{
		// Priority from the base class decides first; example: at equal priority, article index 2
		// against index 5 gives a negative result, and an article always follows an
		// OtherFolioPart; against other part types the tie stays 0.
		int result = super.compareTo(another);
		if (result == 0 && another instanceof OtherFolioPart)
		{
			result = 1;
		}
		else if (result == 0 && another instanceof Article)
		{
			result = Ints.compare(getIndex(), ((Article) another).getIndex());
		}
		return result;
	}

	@Override
	public String toString()
	{
		return "[Article " + this.getId() + "]";
	}
}
