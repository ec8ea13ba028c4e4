package jp.co.sylalio.bepal.android.instantviewing;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

import javax.inject.Inject;
import javax.inject.Singleton;

import jp.co.sylalio.bepal.android.configuration.SettingsService;
import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.folioview.model.FolioViewModel;
import jp.co.sylalio.bepal.android.model.Folio;
import jp.co.sylalio.bepal.android.utils.HttpUtils;
import jp.co.sylalio.bepal.android.utils.UriUtils;
import jp.co.sylalio.bepal.android.utils.concurrent.BackgroundExecutor;
import jp.co.sylalio.bepal.android.utils.concurrent.ThreadUtils;
import jp.co.sylalio.bepal.android.utils.factories.StreamFactory;

/**
 * One shared instance. The constructor is empty and every dependency is set by field injection
 * afterwards, so no field can be used inside the constructor.
 */
@Singleton
public class InstantViewingUtils {

	@Inject
	HttpUtils _httpUtils;

    @Inject
    StreamFactory _streamFactory;

    @Inject
    ThreadUtils _threadUtils;

    @Inject
    FolioViewModel _folioModel;

    @Inject
    BackgroundExecutor _backgroundExecutor;

    @Inject
    SettingsService _settingsService;

	private static String AcceptTypesXml = "application/vnd.adobe.article+xml;types='raster'";

	@Inject
	public InstantViewingUtils(){}
	
	/**
	 * Download the manifest file for instant viewing
	 * 
	 * Endpoint scheme:
	 *      {ExplodedContentService}/articles/{unique_id};version={business_version}/resources/article
	 *      Accept: application/vnd.adobe.article+xml;types='raster'
	 *      
	 * @return {@link ContentProviderLocationReponse} containing parsed information
	 * 			Use {@link ContentProviderLocationReponse#isInstantViewable()} to determine success
	 * @throws IOException 
	 */
	public ContentProviderLocationReponse downloadManifest(String dpsFolioId, String startingVersion, String localPath) throws IOException {
		
		// This is returned unchanged, so not instant viewable, when the endpoint setting is empty,
		// no connection is created, or the response is unsuccessful. IO failures propagate
		// instead.
		ContentProviderLocationReponse response = new ContentProviderLocationReponse();
		
		File localFile = (localPath != null) ? new File(localPath) : null;
		// Delete first because blockSaveAsset appends. Without this, a second download would add
		// the new manifest after the old one.
		if (localFile != null && localFile.exists()) localFile.delete();
				
		InputStream blockAssetInStream = null;

		HttpURLConnection httpConnection = null;
	
		try {
			String entityUrl = _settingsService.getString("Endpoints/ExplodedContentService");
			if (entityUrl != null && entityUrl.length() > 0) {

				entityUrl = UriUtils.combinePathParts(entityUrl, "articles/");
				// If entityUrl ends in ".../articles/", id "abc" and version "7" give
				// ".../articles/abc;version=7/resources/article".
				String requestUrl = entityUrl + dpsFolioId + ";version=" + startingVersion + "/resources/article";

				httpConnection = _httpUtils.createConnection(requestUrl, null);
				if (httpConnection != null) {
					httpConnection.setRequestProperty("Accept", AcceptTypesXml);
					httpConnection.connect();
					if (HttpUtils.isHttpSuccessful(httpConnection.getResponseCode())) {					
						// With a null localPath the body is never read, and success depends only
						// on the response code.
						if (localFile != null) {
							blockAssetInStream = httpConnection.getInputStream();
							blockSaveAsset(blockAssetInStream, localFile);
						}	
						response.setInstantViewable(true);
						response.setFolioLocation(requestUrl);
					}
				}
			
			}
		} finally {
			if (blockAssetInStream != null)
				blockAssetInStream.close();
			if (httpConnection != null)
				httpConnection.disconnect();
		}
		
		return response;
	}
	
	/**
	 * Returns null when no connection is created or the response is unsuccessful; the whole body
	 * is held in memory. Read failures propagate, while a failure to close the stream is only
	 * logged.
	 */
	public byte[] getArticleAssetForByteArray(String assetRemoteUri) throws IOException {
		HttpURLConnection httpConnection = null;
		
		InputStream assetInStream = null;
		ByteArrayOutputStream outbyteStream  = null;
		
		try {
			httpConnection = _httpUtils.createConnection(assetRemoteUri, null);
			if (httpConnection != null) {
				httpConnection.connect();
				final int responseCode = httpConnection.getResponseCode();
				if (HttpUtils.isHttpSuccessful(responseCode)) {		
					assetInStream = httpConnection.getInputStream();
					if (assetInStream != null) {
						int bytesRead = -1;
						outbyteStream = new ByteArrayOutputStream();
						byte[] buffer = new byte[102400];
						while((bytesRead = assetInStream.read(buffer)) != -1) {
							outbyteStream.write(buffer, 0, bytesRead);
						}
					}
				}			
			}
		} finally {
			if (assetInStream != null) {
				try {
					assetInStream.close();
				} catch(IOException ex) {
					DpsLog.e(DpsLogCategory.INSTANTVIEWING, ex, "getArticleAssetForByteArray failed");
				}
			}
			if (httpConnection != null) 
				httpConnection.disconnect();
		}
		
		// Once the stream is opened, an empty body gives a zero-length array, not null.
		return (outbyteStream != null) ? outbyteStream.toByteArray() : null;
	}

	/**
	 * Common method to retrieve the full remote URL path of an asset from the current folio. 
	 * Used for purely ODD operations.
	 * 
	 * Returns null if there is no current folio. 
	 * 
	 * @param assetPathPartial
	 */
	public String getOnDemandDownloadUriAsset(String assetPathPartial) {

		Folio folioModel;
		if (_folioModel != null && 
			(folioModel = _folioModel.getCurrentFolio()) != null) {
			return folioModel.getInstantViewingPath(assetPathPartial);
		}
		return null;
	}
	
	/**
	 * This specific utility method is responsible for handling the instant viewing check and
	 * URI scheme checking, returning either the original URI (if local files exist or the
	 * scheme isn't "file") or the remote entity. 
	 * 
	 *  The input and return is {@link Uri}
	 *   
	 * @param assetUri
	 * @return the remote URI, or the original one
	 */
	public Uri getRemoteUriIfNecessary(Uri assetUri) {
		// Requires a current folio, because getCurrentFolio() is dereferenced with no null check.
		// Only "file" URIs whose file is missing are redirected.
		if (_folioModel.getCurrentFolio().isInstantViewable()
				&& "file".equalsIgnoreCase(assetUri.getScheme())) {
			final String originalLocalPathString = assetUri.getPath();
			// Does the file exist? If not then we will grab the remote path
			final File localFile = new File(originalLocalPathString);
			if (!localFile.exists()) {
				// The local path itself serves as the partial path for the remote lookup. If there
				// is no current folio, the original URI is kept.
				final String assetPath = getOnDemandDownloadUriAsset(originalLocalPathString);
				assetUri = (assetPath != null) ? Uri.parse(assetPath) : assetUri;
			}
		}
		return assetUri;
	}
	
	/**
	 * This is the method responsible for handling ODD of raster images.
	 * 
	 * The retrieved content is also saved off to the local store in the background, 
	 * as a pseudo cache of instant viewing assets. 
	 * 
	 * THIS METHOD CANNOT BE RUN FROM THE MAIN THREAD, IN WHICH CASE IT RETURNS NULL.
	 * 
	 * @param assetPathPartial
	 */
	public byte[] onDemandDownloadRasterAsset(String assetPathPartial) {
		
		byte[] rasterContent = null;
		
		// Cannot do this in the main thread
		if (_threadUtils.isMainThread()) {
			DpsLog.e(DpsLogCategory.INSTANTVIEWING, "onDemandDownloadRasterAsset: Cannot be called from Main thread!");
			return null;
		}
		
		// The same path names both the remote asset and the local cache file.
		final File localFile = new File(assetPathPartial);
		if (_folioModel != null && 
		_folioModel.getCurrentFolio() != null) {
			
			String urlForRaster;
			if ((urlForRaster = getOnDemandDownloadUriAsset(assetPathPartial)) != null) {
				try {
					rasterContent = getArticleAssetForByteArray(urlForRaster);
					if (rasterContent != null) {
						// The caller gets the bytes at once. The cache file is written later on
						// the background executor, so it may not exist yet when this returns.
						final byte[] fileBuffPreviewCapture = rasterContent;
						_backgroundExecutor.execute(new Runnable() {

							@Override
							public void run() {
								try {
									saveAsset(fileBuffPreviewCapture, localFile);
								} catch (IOException e) {
									DpsLog.e(DpsLogCategory.INSTANTVIEWING, 
									"onDemandDownloadRasterAsset: saveAsset failed %s", e);
									// Some exception occurred, so remove partial file
									if (localFile.exists())
										localFile.delete();
								}
							}							
						});
					}
				} catch (IOException ex) {
					// The failure is logged and swallowed, so the caller gets null.
					DpsLog.e(DpsLogCategory.INSTANTVIEWING, ex, "onDemandDownloadRasterAsset failed");
					// Some exception occurred, so remove partial file
					if (localFile.exists())
						localFile.delete();
				}
			}
		}
		return rasterContent;
	}

    /**
     * Returns -1 when there is no URL, no connection, or an unsuccessful response. It also returns
     * -1 after an IO failure, which is logged rather than thrown and deletes the partial file.
     * An existing local file counts as already downloaded, so nothing is fetched and 0 is returned.
     */
    public long backgroundDownloadAsset(Folio folioModel, String assetPathPartial) {

        HttpURLConnection httpConnection = null;
        InputStream blockAssetInStream = null;
        long totalBytesReceived = -1;

        boolean notLocalYet = false;
        final File localFile = new File(assetPathPartial);
        if (localFile.exists()) notLocalYet = true;
        if (notLocalYet) return 0;
        final String urlForAsset = folioModel.getInstantViewingPath(assetPathPartial);
        if (urlForAsset != null) {
            try {
                httpConnection = _httpUtils.createConnection(urlForAsset, null);
                if (httpConnection != null) {
                    httpConnection.connect();
                    final int responseCode = httpConnection.getResponseCode();
                    if (HttpUtils.isHttpSuccessful(responseCode)) {
                        blockAssetInStream = httpConnection.getInputStream();
                        totalBytesReceived = blockSaveAsset(blockAssetInStream, localFile);
                        totalBytesReceived = (notLocalYet) ? 0 : totalBytesReceived;
                    }
                }
            } catch (IOException ex) {
                DpsLog.e(DpsLogCategory.INSTANTVIEWING, ex, "backgroundDownloadAsset failed");
                // Some exception occurred, so remove partial file
                if (localFile.exists())
                    localFile.delete();
            } finally {
                if (blockAssetInStream != null) {
                    try {
                        blockAssetInStream.close();
                    } catch(IOException ex) {
                        DpsLog.e(DpsLogCategory.INSTANTVIEWING, ex);
                    }
                }
                if (httpConnection != null)
                    httpConnection.disconnect();
            }
        }

        return totalBytesReceived;
    }


	/**
	 * Returns 0 when the local file already exists or either remote argument is null. An existing
	 * file counts as already downloaded. On an IO failure the partial file is deleted and the
	 * exception rethrown.
	 */
	public long partDownloadAsset(String localAssetPath, String startingRemoteUrl, String remotePartPath) throws IOException {

		long actualBytesReceived = 0;
		// Only download the part if it isn't stored locally yet
		final File localFile = new File(localAssetPath);
		if (!localFile.exists() && startingRemoteUrl != null && remotePartPath != null) {				
			String requestUrl = startingRemoteUrl + "/" + urlEncodeParts(remotePartPath, 0);
			HttpURLConnection httpConnection = null;
			InputStream partInStream = null;
			try {
				httpConnection = _httpUtils.createConnection(requestUrl, null);
				if (httpConnection != null) {
					httpConnection.connect();
					final int responseCode = httpConnection.getResponseCode();
					if (HttpUtils.isHttpSuccessful(responseCode)) {
						partInStream = httpConnection.getInputStream();
						actualBytesReceived = blockSaveAsset(partInStream, localFile);
					}
				}
			} catch (IOException ex) {
				DpsLog.e(DpsLogCategory.INSTANTVIEWING, ex, "partDownloadAsset failed");
				// Some exception occurred, so remove partial file
				if (localFile.exists())
					localFile.delete();
				throw ex;
			} finally {
				if (partInStream != null) {
					try {
						partInStream.close();
					} catch(IOException ex) {
						DpsLog.e(DpsLogCategory.INSTANTVIEWING, ex);
					}
				}
				if (httpConnection != null)
					httpConnection.disconnect();
			}
		}
		return actualBytesReceived;
	}

	/**
	 * Each segment is encoded on its own so '/' stays a separator. Segments before startIdx are
	 * dropped, a negative start counts as 0, and a start past the end gives "". Trailing empty
	 * segments vanish in split, so "a/b/" becomes "a/b". For example, "a b/c+d" from 0 gives
	 * "a%20b/c%2Bd".
	 */
	public String urlEncodeParts(String filePartPath, int startIdx) {
		
		if (startIdx < 0)
			startIdx = 0;
				
		String[] parts = filePartPath.split("/");
		StringBuilder encodedPartBuilder = new StringBuilder();
		if (startIdx < parts.length) {
			encodedPartBuilder.append(urlEncode(parts[startIdx]));
			for (int i = startIdx + 1; i < parts.length; i++) {
				encodedPartBuilder.append("/")
				.append(urlEncode(parts[i]));
			}
		}
		return encodedPartBuilder.toString();
	}

	private String urlEncode(String part) {

		try {
			String encodedPart = URLEncoder.encode(part, "UTF-8");
			// Replace '+' (for space) with %20
			encodedPart = encodedPart.replaceAll("\\+", "%20");					
			return encodedPart;
		} catch(UnsupportedEncodingException ex) {
			//Ignore, UTF-8 is always supported; fall back to the unencoded part
		}
		return part;
	}

	/**
	 * Overwrites the file because append is false. Returns -1 for a null array or a file with no
	 * parent directory, and otherwise the file length after closing.
	 */
	protected long saveAsset(byte[] blockAsset, File localFile)  throws IOException {

		long savedFileSize = -1;
		OutputStream outStream = null;
		try {
			if (blockAsset != null) {
				File parentPath = localFile.getParentFile();
				if (parentPath != null) {		
					parentPath.mkdirs();
					// Grab buffer and save it
					localFile.createNewFile();

					outStream = _streamFactory.createFileOutputStream(localFile, false);
					outStream.write(blockAsset);					
				}
			}
		} finally {
			if (outStream != null) {
				outStream.flush();
				outStream.close();
				savedFileSize = localFile.length();
			}
		}
		return savedFileSize;
	}

	/**
	 * Appends to localFile, so the caller must delete it first to get fresh content. Returns the
	 * whole file length after closing, not the bytes read in this call: a 1000-byte file plus 500
	 * bytes read gives 1500. Returns -1 for a null stream or a file with no parent directory.
	 */
	protected long blockSaveAsset(InputStream blockAssetInStream, File localFile) throws IOException {
		long savedFileSize = -1;
		OutputStream outStream = null;
		try {		
			if (blockAssetInStream != null) {
				File parentPath = localFile.getParentFile();
				if (parentPath != null) {		
					parentPath.mkdirs();
					// Grab buffer and save it
					localFile.createNewFile();
					// Open in APPEND mode, so each block gets tacked on to the file
					outStream = _streamFactory.createFileOutputStream(localFile, true);						
					int nBytes = 0;
					byte[] buffer = new byte[102400];
					do {
						nBytes = blockAssetInStream.read(buffer);
						// The loop ends on the first read that returns 0 or -1.
						if (nBytes > 0)
							outStream.write(buffer, 0, nBytes);
					} while (nBytes > 0);
				}
			}
		} finally {
			if (outStream != null) {
				outStream.flush();
				outStream.close();
				savedFileSize = localFile.length();
			}
		}
		return savedFileSize;
	}
	
}
