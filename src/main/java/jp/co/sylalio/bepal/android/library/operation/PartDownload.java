/*
 * Installs one folio part on the device. In the progressive path it fetches the part's zip archive
 * over HTTP into a temp file, continuing from the bytes already there, checks the file's MD5
 * against the value stored on the part, unpacks it into the part root, marks the part installed
 * and deletes the temp file. For instant-viewable folios, except the HTMLResources part, it
 * fetches only the Folio.xml manifest and the thumbnail assets that manifest lists. It falls back
 * to the progressive path when the server reports the article as not instant viewable.
 * establishConnection and download share the byte counter, the content length and the range flag.
 * Progress lives in the superclass and is created lazily under its lock. Injection and
 * postConstruct must run before doWork.
 */
package jp.co.sylalio.bepal.android.library.operation;

import static jp.co.sylalio.bepal.android.ViewerExceptionCode.BAD_RESPONSE;
import static jp.co.sylalio.bepal.android.ViewerExceptionCode.EXTRACTION_EXCEPTION;
import static jp.co.sylalio.bepal.android.ViewerExceptionCode.INTERNAL_FILESYSTEM_EXCEPTION;
import static jp.co.sylalio.bepal.android.ViewerExceptionCode.INVALID_MD5;
import static jp.co.sylalio.bepal.android.ViewerExceptionCode.NETWORK_UNAVAILABLE;
import static jp.co.sylalio.bepal.android.ViewerExceptionCode.SD_FILESYSTEM_ERROR;
import static jp.co.sylalio.bepal.android.ViewerExceptionCode.UNEXPECTED_CONTENT_TYPE;
import static jp.co.sylalio.bepal.android.debug.log.DpsLogCategory.DATABASE;
import static jp.co.sylalio.bepal.android.debug.log.DpsLogCategory.DOWNLOAD;
import static jp.co.sylalio.bepal.android.debug.log.DpsLogCategory.INSTANTVIEWING;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.Formatter;
import java.util.concurrent.CancellationException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import javax.inject.Inject;

import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.distribution.DistributionService;
import jp.co.sylalio.bepal.android.foliomodel.Tile;
import jp.co.sylalio.bepal.android.foliomodel.parser.FolioXmlReader;
import jp.co.sylalio.bepal.android.folioview.cache.ArticleCacheUtilities;
import jp.co.sylalio.bepal.android.folioview.controller.NavigationController;
import jp.co.sylalio.bepal.android.instantviewing.ContentProviderLocationReponse;
import jp.co.sylalio.bepal.android.instantviewing.InstantViewingUtils;
import jp.co.sylalio.bepal.android.library.operation.exceptions.DistributionException;
import jp.co.sylalio.bepal.android.library.operation.exceptions.PartDownloadException;
import jp.co.sylalio.bepal.android.model.Content;
import jp.co.sylalio.bepal.android.model.FolioPart;
import jp.co.sylalio.bepal.android.model.vo.ArticleDescriptor;
import jp.co.sylalio.bepal.android.persistence.PostConstruct;
import jp.co.sylalio.bepal.android.utils.FileUtils;
import jp.co.sylalio.bepal.android.utils.HttpUtils;
import jp.co.sylalio.bepal.android.utils.concurrent.BackgroundExecutor;
import jp.co.sylalio.bepal.android.utils.factories.StreamFactory;

/**
 * Operation that downloads, validates and extracts a {@link FolioPart}. When the
 * part's folio is instant viewable, the part's manifest and thumbnails are loaded
 * instead, falling back to the progressive download if that is not possible.
 * <p>The download can be paused, resumed and cancelled, and resumes from the
 * existing temp file when the server supports range requests.
 */
public class PartDownload extends Operation<PartDownload.Progress>
		implements PostConstruct
{
	// <-- MEMBERS ----------------------
	@Inject NavigationController _navigationController;
	/**
	 * Set by the injection adapter, so these fields stay null until members injection has run.
	 * They are package-private so that adapter can assign them.
	 */
	@Inject BackgroundExecutor _executor;
	@Inject DistributionService _distributionService;
	@Inject InstantViewingUtils _instantViewingUtils;
	@Inject StreamFactory _streamFactory;
	@Inject FileUtils _fileUtils;
	@Inject ArticleCacheUtilities _articleCacheUtilities;
	@Inject FolioXmlReader _folioXmlReader;
	protected FolioPart<?> _part = null;
	/**
	 * Starts true so the first request asks for an offset. establishConnection updates it from
	 * every response, and once it is false the next connection restarts from byte 0.
	 */
	private boolean _serverSupportsRange = true;
	/**
	 * Content length of the latest response. A value of 0 means no response has been seen yet, and
	 * the gate in doProgressiveDownload treats that as "keep downloading".
	 */
	private long _contentLength = 0;
	/**
	 * Number of bytes in the temp file. It is the offset sent with the next connection request,
	 * and it grows by each buffer written.
	 */
	private long _bytesDownloaded = 0;
	/**
	 * Starting at -1 makes the first progress update always pass the 250 ms throttle.
	 */
	private long _lastProgressTime = -1;
	/**
	 * 10 KiB buffer, used alike for network reads, MD5 hashing and zip extraction.
	 */
	private static final int DOWNLOAD_BUFFER = 10 * 1024;
	/**
	 * Creates a download operation for the given part.
	 * @param part - the {@link FolioPart} to download.
	 */
	// ---------------------- MEMBERS -->
	public PartDownload(FolioPart<?> part)
	{
		super(true);
		_part = part;
		_isCancelable = true;
		_isPausable = true;
		_isDeterminate = true;
		_isFailureTerminal = true;
	} // PartDownload()

	@Override public void postConstruct()
	{
		super.postConstruct();
		// Needs _part, which only the constructor sets, and runs after the superclass's own
		// postConstruct.
		this.setOwner(_part);
	} // postConstruct


	/**
	 * Forwards progress at most every 250 ms, except for the final update.
	 */
	@Override protected void updateProgress(PartDownload.Progress progress)
	{
		long now = System.currentTimeMillis();
		// Throttle example: with the last update forwarded at t=1000, an update at t=1200 is
		// dropped and one at t=1300 is forwarded. A dropped update is never replayed. A final
		// update, where extracted bytes equal the total, always passes.
		if (progress.isFinal() || now - _lastProgressTime > 250)
		{
			_lastProgressTime = now;
			super.updateProgress(progress);
		} // if
	} // updateProgress


	/**
	 * Accessor returns the {@link FolioPart} associated with this operation.
	 */
	public FolioPart<?> getPart()
	{
		return _part;
	} // getPart


	@Override public void doWork() throws Throwable
	{
		// Guards against a null part handed to the constructor.
		if (_part == null)
			throw new IllegalStateException("setPart was never called for PartDownload");

		DpsLog.v(DOWNLOAD, "%s Size: %s bytes", (Object) _part.getId(), (Object) _part.getDownloadSize());

		// Records the server version as installed before any work starts. cleanUp, and a failed
		// instant-viewing attempt, set it back to -1.
		_part.setInstalledVersion(_key, _part.getCurrentServerVersion());

		try
		{
			// A failure to persist is only logged, and the download still goes ahead.
			_part.persist();
		} // try
		catch (SQLException e)
		{
			DpsLog.e(DATABASE, e, "Unable to persist part.");
		} // catch


		boolean isInstantViewable = getPart().getFolio().isInstantViewable();
		// The HTMLResources part of an instant-viewable folio is always fetched in full.
		if (isInstantViewable && _part.getId().contentEquals("HTMLResources"))
		{
			DpsLog.d(INSTANTVIEWING, "HTMLResources. Progressive download HTMLResources");
			isInstantViewable = false;
		}
		if (isInstantViewable)
		{
			// doInstantViewing returns false only when the server says the article is not instant
			// viewable. Any other failure there is rethrown, so no fallback happens in that case.
			if (!doInstantViewing())
			{
				DpsLog.e(INSTANTVIEWING, "Article cannot instant view, falling back to progressive. Article = %s", _part.getServerId());
				doProgressiveDownload();
			}
		}
		else
		{
			doProgressiveDownload();
		}
	} // doWork()

	private void doProgressiveDownload() throws Throwable
	{
		long t = System.currentTimeMillis();
		// An existing temp file means an earlier attempt left data behind, so its length becomes
		// the resume offset.
		if (_part.getTempFile(_key).exists())
			_bytesDownloaded = (int) _part.getTempFile(_key).length();

		// Skips the network when the temp file already holds the full part. For example, with a
		// download size of 5000 and a 5000-byte temp file, control goes straight to validation.
		// With a download size of -1 (unknown), only the content length check decides.
		if ((_contentLength == 0 || _bytesDownloaded < _contentLength)
				&& (_part.getDownloadSize() == -1
				|| _bytesDownloaded < _part.getDownloadSize()))
		{
			// Download only what is still missing; a 416 (Range Not Satisfiable) response is ignored.
			try
			{
				download();
			} // try
			catch (DistributionException e)
			{
				// A 416 response means the requested range lies past the end of the file. The loop
				// falls through and validate then decides whether the temp file is complete.
				if (e.getResponseCode() != 416)
					throw e;
			} // catch
		} // if

		DpsLog.v(DOWNLOAD, "%s Down: %sms", (Object) _part.getId(), (Object) (System.currentTimeMillis() - t));
		t = System.currentTimeMillis();
		try
		{
			// If the MD5 algorithm is unavailable, the problem is only logged and extraction
			// proceeds without any check.
			validate();
		} // try
		catch (NoSuchAlgorithmException e)
		{
			DpsLog.w(DOWNLOAD, e);
		} // catch NoSuchAlgorithmException

		DpsLog.v(DOWNLOAD, "%s Val: %sms", (Object) _part.getId(), (Object) (System.currentTimeMillis() - t));
		t = System.currentTimeMillis();
		extract();
		DpsLog.v(DOWNLOAD, "%s Extr: %sms", (Object) _part.getId(), (Object) (System.currentTimeMillis() - t));
		t = System.currentTimeMillis();
		long partDownloadSize = _part.getDownloadSize();
		Progress readyProgress = new PartDownload.Progress(_part);
		// Setting all three counters to the download size makes this update final, so it always
		// gets past the throttle.
		readyProgress._bytesDownloaded = readyProgress._bytesValidated = readyProgress._bytesExtracted = partDownloadSize;
		updateProgress(readyProgress);
		// The part is marked installed before the temp file is deleted. A failure to delete is
		// only logged by deleteTempFiles.
		_part.setInstalled(_key, true);
		deleteTempFiles();
	}


	/**
	 * Retrieves the current download progress
	 * @return {@link Progress} object describing the current state of the download.
	 */
	@Override public Progress getProgress()
	{
		// Creates the progress lazily under the superclass lock, seeded from the temp file's
		// length. It can still return null if resetProgress cannot resolve the temp file.
		synchronized (_progressLock)
		{
			if(super.getProgress() == null)
			{
				resetProgress();
				Progress progress = super.getProgress();
				if (progress != null)
					progress._content = _part;
			}
			return super.getProgress();
		}
	} // getProgress()


	@Override protected void cleanUp()
	{
		// After a failure the temp file and the recorded version are kept. In every other state,
		// such as a cancel from download, the version is reset to -1 and the temp file is deleted.
		if (!getState().equals(OperationState.FAILED))
		{
			_part.setInstalledVersion(_key, -1);
			deleteTempFiles();
		} // if
	} // cleanUp



	private HttpURLConnection establishConnection() throws DistributionException, IOException
	{
		// Without range support the server cannot start mid-file, so the request asks for byte 0.
		if(!_serverSupportsRange)
			_bytesDownloaded = 0;

		HttpURLConnection connection = _distributionService.getConnectionForPartDownload(_part, _bytesDownloaded);
		connection.connect();
		int responseCode = connection.getResponseCode();

		// The response code travels inside the exception, which is how doProgressiveDownload
		// recognizes and ignores a 416.
		if (!HttpUtils.isHttpSuccessful(responseCode))
			throw new DistributionException(BAD_RESPONSE, "Failed to download " +
				_part, null, connection.getURL(), responseCode);

		String contentType = connection.getContentType();
		// The response is accepted if its content type contains either the article-zip or the
		// folio-zip type. Anything else is rejected.
		if(!contentType.contains("application/vnd.adobe.article+zip"))
		{
			if(!contentType.contains("application/vnd.adobe.folio+zip"))
				throw new DistributionException(UNEXPECTED_CONTENT_TYPE, "Failed to download " +
					_part + " because contentType was: " + connection.getContentType(), null, connection.getURL(), responseCode);
		} // if

		_contentLength = connection.getContentLength();

		// Range support is decided from the response code alone. When it is missing, the counter
		// is reset so that download rewrites the temp file from the start.
		_serverSupportsRange = HttpUtils.canSupportRange(responseCode);
		if (!_serverSupportsRange)
			if(_bytesDownloaded != 0)
				_bytesDownloaded = 0;

		return connection;
	}


	private void download()
		throws DistributionException, PartDownloadException
	{
		InputStream input = null;
		OutputStream output = null;
		HttpURLConnection connection = null;
		try
		{
			try
			{
				connection = establishConnection();
				input = connection.getInputStream();
			} // try
			catch (IOException exception)
			{
				throw new PartDownloadException(NETWORK_UNAVAILABLE,
					"There was a problem establishing a connection to the server for download of "
					+ _part,
					exception);
			} // catch

			try
			{
				// Appends when resuming and truncates when starting from zero. The choice depends
				// on the counter as establishConnection left it.
				if (_bytesDownloaded > 0)
					output = _streamFactory.createFileOutputStream(_part.getTempFile(_key), true);
				else
					output = _streamFactory.createFileOutputStream(_part.getTempFile(_key), false);
			} // try
			catch (IOException exception)
			{
				throw new PartDownloadException(INTERNAL_FILESYSTEM_EXCEPTION,
					"There was a problem opening the temp file for download of " + _part, exception);
			} // catch

			int bytesRead = 0;
			byte[] buffer = new byte[DOWNLOAD_BUFFER];

			while (true)
			{
				try
				{
					bytesRead = input.read(buffer);
				} // try
				catch (IOException exception)
				{
					throw new PartDownloadException(NETWORK_UNAVAILABLE, "Failed during download of " + _part, exception);
				} // catch


				// At the end of the stream, report the download as complete unless the operation was stopped.
				if (bytesRead == -1)
				{
					// At the end of the stream, progress jumps to the total unless the operation
					// was cancelled or suspended.
					if (null != getProgress() &&
						getProgress()._bytesDownloaded < getProgress()._totalBytes &&
						!isCancelled() && !isSuspended())
					{
						updateProgress(getProgress().update(getProgress()._totalBytes, null, null));
					} // if
					break;
				} // if

				try
				{
					output.write(buffer, 0, bytesRead);
				} // try
				catch (IOException exception)
				{
					throw new PartDownloadException(INTERNAL_FILESYSTEM_EXCEPTION,
						"Failed during writing of downloaded content from " + _part, exception);
				} // catch

				// The counter must grow before progress is reported, because progress takes its
				// downloaded value from it.
				_bytesDownloaded += bytesRead;

				// A fresh Progress is built only when none exists yet.
				updateProgress(((getProgress() != null) ? getProgress() : new PartDownload.Progress(_part))
					.update(_bytesDownloaded, null, null));

				synchronized (this)
				{
					// After every buffer the loop checks for pause, cancel or suspend, so an
					// interruption takes effect within about 10 KiB.
					if (wasInterrupted())
					{
						try
						{
							input.close();
							connection.disconnect();
							// The next connection will restart at byte 0, so the temp file is
							// reopened for overwrite. Otherwise the resumed data would be appended
							// after the stale bytes.
							if (!_serverSupportsRange)
							{
								output.close();
								output = null;
								output = _streamFactory.createFileOutputStream(_part.getTempFile(_key), false);
							} // if
						} // try
						catch (IOException exception)
						{
							// ignore
						} // catch

						if (isPaused())
						{
							try
							{
								// Blocks until the operation is resumed. The loop then continues
								// on a new connection, which asks for the current offset and keeps
								// writing to the same output stream.
								waitForResume();
								input = null;
								connection = null;

								try
								{
									connection = establishConnection();
									input = connection.getInputStream();
								} // try
								catch (IOException exception)
								{
									throw new PartDownloadException(NETWORK_UNAVAILABLE,
										"There was a problem establishing a connection to the server for download of "
										+ _part,
										exception);
								} // catch
							} // try
							catch (InterruptedException e)
							{
								// An interrupt during the wait ends the download: on cancel, temp
								// data is removed and a CancellationException is thrown, and
								// otherwise a SuspensionException is thrown.
								if (isCancelled())
								{
									cleanUp();
									throw new CancellationException();
								} // if
								else
								{
									throw new SuspensionException();
								} // else
							} // catch
						} // if
						else
						{
							// An interruption that is not a pause is settled the same way as an
							// interrupted wait.
							if (isCancelled())
							{
								cleanUp();
								throw new CancellationException();
							} // if
							else
							{
								throw new SuspensionException();
							} // else
						} // else
					} // if
				} // synchronized
			} // while
		} // try
		finally
		{
			// The stream and connection fields are closed on every exit path. close errors are
			// ignored so they cannot hide the exception that caused the exit.
			if (output != null)
			{
				try
				{
					output.close();
				} // try
				catch (IOException exception)
				{
					// ignore
				} // catch
			} // if
			if (input != null)
			{
				try
				{
					input.close();
				} // try
				catch (IOException exception)
				{
					// ignore
				} // catch
			} // if
			if (connection != null)
			{
				connection.disconnect();
			} // if
		} // finally
	} // download()


	private void validate() throws NoSuchAlgorithmException, PartDownloadException, InterruptedException
	{
		MessageDigest digest = _streamFactory.getMD5Digest();
		InputStream input = null;
		try
		{
			try
			{
				File localFile = _part.getTempFile(_key);
				input = _streamFactory.createFileInputStream(localFile);
				byte[] buffer = new byte[DOWNLOAD_BUFFER];
				int bytesRead = 0;
				// Hashes the whole temp file buffer by buffer and checks for interruption after
				// each one, so validating a large part can still be paused or cancelled.
				while ((bytesRead = input.read(buffer)) > 0)
				{
					digest.update(buffer, 0, bytesRead);
					checkForInterruption();
				} //while
			} // try
			catch (IOException exception)
			{
				throw new PartDownloadException(INTERNAL_FILESYSTEM_EXCEPTION,
					"There was a problem accessing the local temp file for " + _part,
					exception);
			} // catch
		} // try
		finally
		{
			// Runs even when hashing fails, so validation progress is reported as complete either
			// way.
			if (getProgress()._bytesValidated < getProgress()._totalBytes)
			{
				updateProgress(getProgress().update(null, getProgress()._totalBytes, null));
			} // if

			if (input != null)
			{
				try
				{
					input.close();
				} // try
				catch (IOException exception)
				{
					// ignore
				} // catch
			} // if
		} // finally

		byte[] md5;

		md5 = digest.digest();
		digest.reset();

		// Each byte becomes two lowercase hex digits: 0x0a gives "0a" and -1 gives "ff". A 16-byte
		// MD5 therefore becomes a 32-character string, and the comparison with the stored value is
		// case-sensitive.
		StringBuilder hex = new StringBuilder(md5.length * 2);
		Formatter formatter = new Formatter(hex);
		for (byte b : md5)
		{
			formatter.format("%02x", b);
		} // for

		String actual = hex.toString();
		formatter.close();

		// The MD5 check is skipped for staging folios.
		if (!_part.getFolio().isStage() && !actual.equals(_part.getMd5()))
		{
			try
			{
				// A corrupt temp file is deleted so the next attempt downloads the part from
				// scratch rather than resuming onto bad data.
				_part.getTempFile(_key).delete();
			} // try
			catch (IOException exception)
			{
				// ignore;
			} // catch
			throw new PartDownloadException(INVALID_MD5, "MD5 check failed for " + _part.getId());
		} // if
	} // validate()


	/**
	 * Downloads the article manifest and its thumbnails for instant viewing.
	 * @return false if the article is not instant viewable.
	 * @throws Throwable any failure while downloading or reading the manifest.
	 */
	private boolean doInstantViewing() throws Throwable
	{
		File partRoot = getPart().getRoot();
		File manifest = null;
		boolean manifestViewable;
		// The manifest is written straight into the part root as Folio.xml, the same name extract
		// gives special handling.
		String manifestPath = partRoot.getAbsolutePath() + File.separator + "Folio.xml";
		String serverId = getPart().getServerId();
		String version = String.valueOf(getPart().getCurrentServerVersion());

		DpsLog.d(INSTANTVIEWING, "**Low Res download article = %s", serverId);

		try
		{
			ContentProviderLocationReponse locationResponse = _instantViewingUtils.downloadManifest(serverId, version, manifestPath);

			// This is the only path that returns false, which lets doWork fall back to the
			// progressive download.
			if (!locationResponse.getInstantViewable())
				return false;

			manifest = new File(manifestPath);
			InputStream in = _streamFactory.createFileInputStream(manifest);

			boolean isRightBinding = getPart().getFolio().isRightBinding();
			_articleCacheUtilities.postProcessManifestFile(manifest, partRoot, isRightBinding);
			ArticleDescriptor articleDescriptor = _folioXmlReader.readArticleFolioXml(in, partRoot, isRightBinding);

			if (articleDescriptor.tocThumbnail != null)
			{
				Uri thumbUri = Uri.parse(articleDescriptor.tocThumbnail);
				// Keeps the path relative to the part root. For example, with root "/data/p", the
				// thumbnail "/data/p/img/t.jpg" splits into "" and "img/t.jpg", giving
				// "img/t.jpg". A thumbnail outside the root yields null and is skipped.
				String thumbnailPath = articleDescriptor.tocThumbnail.split(getPart().getRoot().getAbsolutePath() + "/").length > 1 ? articleDescriptor.tocThumbnail.split(getPart().getRoot().getAbsolutePath() + "/")[1] : null;
				if (locationResponse.getAssetBase() != null && thumbnailPath != null)
				{
					_instantViewingUtils.partDownloadAsset(thumbUri.getPath(), locationResponse.getAssetBase(), thumbnailPath);
				}
			}

			if (articleDescriptor.portraitTiles != null)
			{
				for (Tile portTile : articleDescriptor.portraitTiles)
				{
					// Checked once per tile, so a pause or cancel takes effect between thumbnail
					// downloads.
					checkForInterruption();

					if (portTile.browseThumbnail != null && portTile.browseThumbnail.uri != null)
					{
						String assetPath = portTile.browseThumbnail.uri.getPath();
						String imgPath = assetPath.split(getPart().getRoot().getAbsolutePath() + "/").length > 1 ? assetPath.split(getPart().getRoot().getAbsolutePath() + "/")[1] : null;
						if (locationResponse.getAssetBase() != null && imgPath != null)
						{
							_instantViewingUtils.partDownloadAsset(assetPath, locationResponse.getAssetBase(), imgPath);
						}
					} // if
				} // for
			} // if

			if (articleDescriptor.landscapeTiles != null)
			{
				for (Tile landTile : articleDescriptor.landscapeTiles)
				{
					checkForInterruption();

					if (landTile.browseThumbnail != null && landTile.browseThumbnail.uri != null)
					{
						String assetPath = landTile.browseThumbnail.uri.getPath();
						String imgPath = assetPath.split(getPart().getRoot().getAbsolutePath() + "/").length > 1 ? assetPath.split(getPart().getRoot().getAbsolutePath() + "/")[1] : null;
						if (locationResponse.getAssetBase() != null && imgPath != null)
						{
							_instantViewingUtils.partDownloadAsset(assetPath, locationResponse.getAssetBase(), imgPath);
						}
					} // if
				} // for
			} // if

			// Reached only after the manifest and every listed thumbnail were handled without
			// error.
			getPart().setReadyToBeParsed(true);

			manifestViewable = true;
		} // try
		catch (Throwable throwable)
		{
			// On any failure the ready flag is cleared, the installed version is set back to -1, a
			// partial manifest is deleted, and the error is rethrown to doWork.
			DpsLog.e(INSTANTVIEWING, throwable, "Instant viewing part download failure. Article = %s", _part.getServerId());
			getPart().setReadyToBeParsed(false);
			_part.setInstalledVersion(_key, -1);

			if (manifest == null)
				manifest = new File(manifestPath);

			if(manifest.exists())
				manifest.delete();

			throw throwable;
		} //catch

		return manifestViewable;
	} // doInstantViewing


	private void extract() throws PartDownloadException, InterruptedException
	{
		ZipInputStream zipStream = null;
		OutputStream output = null;
		StreamFactory.MonitoredInputStream monitoredStream = null;
		try
		{
			try
			{
				File articleTempFile = _part.getTempFile(_key);
				monitoredStream = _streamFactory.createMonitoredFileInputStream(articleTempFile, DOWNLOAD_BUFFER);
				zipStream = _streamFactory.createZipInputStream(monitoredStream);

				byte[] buffer = new byte[DOWNLOAD_BUFFER];
				File partFile;

				ZipEntry entry;

				// Entries are written in archive order, each below the part root at the path the
				// entry names.
				while ((entry = zipStream.getNextEntry()) != null)
				{
					String entryName = entry.getName();
					boolean isFolioXml = entryName.equalsIgnoreCase("Folio.xml");

					checkForInterruption();
					partFile = _fileUtils.createFile(_part.getRoot().getAbsolutePath() + File.separator + entryName);
					// Rejects entries whose resolved path escapes the part root, such as "../x".
					if (!isInsideDirectory(partFile, _part.getRoot()))
						throw new PartDownloadException(EXTRACTION_EXCEPTION,
							"Entry " + entryName + " of " + _part + " lies outside the part folder.");

					if (!entry.isDirectory())
					{
						// Parent directories are created and any earlier copy is deleted before
						// the file is rewritten.
						partFile.getParentFile().mkdirs();
						partFile.delete();

						try
						{
							output = _streamFactory.createFileOutputStream(partFile, false, DOWNLOAD_BUFFER);
						} // try
						catch (IOException exception)
						{
							throw new PartDownloadException(
								SD_FILESYSTEM_ERROR, "Problem writing " + _part + " to SD storage location.", exception);
						} // catch

						int bytesRead = 0;
						checkForInterruption();
						while ((bytesRead = zipStream.read(buffer)) != -1)
						{
							try
							{
								output.write(buffer, 0, bytesRead);
							} // try
							catch (IOException exception)
							{
								throw new PartDownloadException(SD_FILESYSTEM_ERROR, "There was a problem writing " + _part + " to SD storage.", exception);
							} // catch
							checkForInterruption();
						} // while

						if (isFolioXml)
						{
							// Folio.xml is closed right away; a failure to close it is ignored.
							try
							{
								output.close();
								output = null;
							} // try
							catch (IOException exception)
							{
							} // catch
						} // if
						// Closes every other entry's stream once its data is written.
						if (output != null)
							output.close();
					} // if
					else if (!partFile.exists())
					{
						// Directory entries only create the folder if it is missing.
						partFile.mkdirs();
					} // else if

					zipStream.closeEntry();
				} // while
				// Closed explicitly so close errors become PartDownloadExceptions. The finally
				// block closes again and ignores errors.
				zipStream.close();
				monitoredStream.close();
			} // try
			catch (ZipException zipException)
			{
				throw new PartDownloadException(
					EXTRACTION_EXCEPTION, "There was a problem extracting " + _part,
					zipException);
			} // catch
			catch (IOException exception)
			{
				throw new PartDownloadException(SD_FILESYSTEM_ERROR,
					"There was a problem extracting " + _part,
					exception);
			} // catch
		} // try
		finally
		{
			if (zipStream != null)
			{
				try
				{
					zipStream.close();
				} // try
				catch (IOException exception)
				{
					// ignore
				} // catch
			} // if

			if (output != null)
			{
				try
				{
					output.close();
				} // try
				catch (IOException exception)
				{
					// ignore
				} // catch
			} // if

			if(null != monitoredStream)
			{
				try
				{
					monitoredStream.close();
				} // try
				catch (IOException ioException) {} // catch
			} // if

			// Runs even when extraction fails, so extraction progress is reported as complete
			// either way.
			if (getProgress()._bytesExtracted < getProgress()._totalBytes)
			{
				updateProgress(getProgress().update(null, null, getProgress()._totalBytes));
			} // if
		} // finally
	} // extract()


	private static boolean isInsideDirectory(File file, File directory) throws IOException
	{
		// Canonical paths resolve ".." and symbolic links before the comparison.
		String base = directory.getCanonicalPath();
		String path = file.getCanonicalPath();
		// The trailing separator stops a sibling from matching. With base "/data/p", "/data/p2/x"
		// is rejected while "/data/p/x" passes.
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.equals(base) || path.startsWith(prefix);
	} // isInsideDirectory()


	private void deleteTempFiles()
	{
		try
		{
			// The IOException comes from resolving the temp file path. It is only logged, so
			// cleanup never fails the operation.
			_part.getTempFile(_key).delete();
		} // try
		catch (IOException exception)
		{
			DpsLog.e(DOWNLOAD, exception);
		} // catch
	} // deleteTempFiles()


	private void resetProgress()
	{
		File tempFile = null;
		try
		{
			tempFile = _part.getTempFile(_key);
		} // try
		catch (IOException exception)
		{
			DpsLog.e(DOWNLOAD, "There was a problem reading the temp progress file for this foliodownload: [%s]", this, exception);
		} // catch
		if(null != tempFile)
		{
			PartDownload.Progress partDownloadProgress = new PartDownload.Progress(_part);
			// A missing temp file has length 0, so progress then starts from nothing. Validation
			// and extraction always restart at 0, because both passes rerun over the whole file.
			partDownloadProgress._bytesDownloaded = tempFile.length();
			partDownloadProgress._bytesValidated = 0;
			partDownloadProgress._bytesExtracted = 0;
			setProgress(partDownloadProgress);
		} // if
	} // resetProgress()


	/**
	 * Download progress of a part. Download, validation and extraction progress
	 * are tracked independently.
	 */
	public static class Progress
	{
		/**
		 * The three counters move independently, and each runs from 0 up to _totalBytes.
		 */
		protected long _bytesDownloaded = 0;
		protected long _bytesValidated = 0;
		protected long _bytesExtracted = 0;
		protected long _totalBytes;
		protected Content<?> _content;

		public Progress(Content<?> content)
		{
			// The total is read once from the content's download size and is not refreshed later.
			_totalBytes = content.getDownloadSize();
			_content = content;
		} // constructor


		protected Progress(long totalBytes, Content<?> content)
		{
			_totalBytes = totalBytes;
			_content = content;
		} // constructor


		/**
		 * Returns the content associated with this progress object.
		 */
		public Content<?> getContent()
		{
			return _content;
		}

		/**
		 * Accessor for total number of bytes in the download.
		 * @return {@link long}
		 */
		public long getTotalBytes()
		{
			return _totalBytes;
		} // getTotalBytes


		/**
		 * Accessor for bytes downloaded so far.
		 * @return {@link long}
		 */
		public long getBytesDownloaded()
		{
			return _bytesDownloaded;
		} // getBytesDownloaded


		/**
		 * Accessor for bytes validated so far.
		 * @return {@link long}
		 */
		public long getBytesValidated()
		{
			return _bytesValidated;
		} // getBytesValidated


		/**
		 * Accessor for bytes extracted so far.
		 * @return {@link long}
		 */
		public long getBytesExtracted()
		{
			return _bytesExtracted;
		} // getBytesExtracted


		/**
		 * Is this the final progress update.
		 * @return boolean indicator of things having finished.
		 */
		public boolean isFinal()
		{
			// Only extraction decides finality. For example, with a total of 5000, an update
			// becomes final once 5000 bytes count as extracted, and a total of 0 makes a new
			// Progress final at once.
			return (_totalBytes == _bytesExtracted);
		} // isFinal


		/**
		 * Updates several values at once. A null argument leaves the corresponding value unchanged.
		 * @param downloaded - update the amount downloaded.
		 * @param validated - update the amount validated.
		 * @param extracted - update the amount extracted.
		 * @return {@link Progress} - updated progress object.
		 */
		public Progress update(Long downloaded, Long validated, Long extracted)
		{
			// Allow values to be null in order to update as needed
			_bytesDownloaded = (downloaded != null) ? downloaded.longValue() : _bytesDownloaded;
			_bytesValidated = (validated != null) ? validated.longValue() : _bytesValidated;
			_bytesExtracted = (extracted != null) ? extracted.longValue() : _bytesExtracted;

			return this;
		} // update


		@Override public Progress clone()
		{
			// The total is read again from the content rather than copied, so a clone of a
			// Progress built with an explicit total takes the content's download size.
			Progress clone = new Progress(_content);
			clone._bytesDownloaded = this._bytesDownloaded;
			clone._bytesValidated = this._bytesValidated;
			clone._bytesExtracted = this._bytesExtracted;

			return clone;
		} // clone
	} // class Progress
} // class PartDownload
