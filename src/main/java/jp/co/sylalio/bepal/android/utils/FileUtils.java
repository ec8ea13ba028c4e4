package jp.co.sylalio.bepal.android.utils;

import android.net.Uri;
import android.os.StatFs;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.text.Normalizer;

import javax.inject.Inject;
import javax.inject.Singleton;

import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;

/**
 * Groups file and path operations behind an injectable singleton.
 */
@Singleton
public class FileUtils
{
    /**
     * Order matters: NFD is tried before NFC, and the first form whose path exists wins.
     */
    private final static Normalizer.Form[] UNICODE_NORMALIZATION_FORMS =
            new Normalizer.Form[]{ Normalizer.Form.NFD, Normalizer.Form.NFC };

    private ExternalIntentHandler _externalIntentHandler;

    @Inject
    public FileUtils(ExternalIntentHandler externalIntentHandler)
    {
        _externalIntentHandler = externalIntentHandler;
    }

    /**
     * Delete the provided base file. If the provided file is a directory, its
     * children are deleted recursively first. A file is only deleted if it
     * satisfies the filter (or the filter is {@code null}) and, for a
     * directory, all of its children were successfully deleted.
     *
     * @param fromFile file to delete
     * @param filter filename filter implementation
     * @return {@code false} if any attempted deletion failed, {@code true}
     *         otherwise.
     */
    public boolean recursiveDelete(File fromFile, FileFilter filter)
    {
        // A file the filter rejects is left in place and counts as success. Its parent directory
        // then fails to delete because it is not empty.
        boolean success;

        if (fromFile == null)
        {
            // A null file is rejected up front rather than failing inside isDirectory.
            throw new NullPointerException();
        }

        // Assume success until a deletion fails
        success = true;

        if (fromFile.isDirectory() == true)
        {
            // listFiles returns null on an I/O error. That case is treated as having no children.
            File[] children = fromFile.listFiles();

            if (children != null)
            {
                // Get the number of children
                int length = children.length;

                // Delete every child
                for (int i = 0; i < length; i++)
                {
                    // The recursive call comes first so every child is attempted even after an
                    // earlier failure. Swapping the operands would skip the remaining children.
                    success = recursiveDelete(children[i], filter) && success;
                }
            }
        }

        // Unless all children were successfully deleted, the directory will not
        // be deleted.
        if (success == true && (filter == null || filter.accept(fromFile) == true))
        {
            // The success of deleting the fromFile will determine whether
            // we are successful or not
            success = fromFile.delete();
        }

        return success;
    }

    public File createTempFile(String prefix, String suffix, File directory)
            throws IOException
    {
        return File.createTempFile(prefix, suffix, directory);
    }

    public File createFile(String pathname)
    {
        return new File(pathname);
    }

    public File createFile(File dir, String name)
    {
        return new File(dir, name);
    }

    public File appendPathToFile(File sourceFile, String path)
    {
        // For example, "/data/f" and "HTMLResources" give "/data/f/HTMLResources". The path is
        // appended as given.
        return createFile(sourceFile.getAbsolutePath() + File.separatorChar + path);
    }

    public StatFs createStatFs(String path)
    {
        return new StatFs(path);
    }

    public boolean pathExists(String pathname)
    {
        File file = new File(pathname);
        return file.exists();
    }

    /**
     * Returns the provided path if it exists. Otherwise the path is normalized
     * into the NFD and then the NFC unicode form, and the first normalized
     * path that exists on the file system is returned.
     *
     * @param path may contain unicode characters
     * @return a normalized path that exists on the file system, or the
     *         provided path
     */
    public String normalizeUnicodeInFilePath(String path)
    {
    	String normalizedPath;

    	normalizedPath = path;

        // An existing path is returned unchanged; normalization is tried only when the lookup
        // fails.
        if (pathExists(normalizedPath) == false)
        {
            // Check if the path is in an unnormalized form
            for (Normalizer.Form form : UNICODE_NORMALIZATION_FORMS)
            {
                // Forms the path already satisfies are skipped. Each candidate is normalized from
                // the original path, e.g. "é" as e plus U+0301 (NFD) versus the single U+00E9
                // (NFC).
                if (Normalizer.isNormalized(normalizedPath, form) == false)
                {
                    String testPath = Normalizer.normalize(path, form);

                    if (pathExists(testPath))
                    {
                        normalizedPath = testPath;
                        break;
                    }
                }
            }
        }

        // The original path is returned when no normalized form exists on disk.
        return normalizedPath;
    }

    /**
	 * Opens a link that starts with <code>HTMLResources</code> as a file in the
	 * <code>HTMLResources</code> folder below the provided file.
	 *
	 * @param link link starting with <code>HTMLResources</code>
	 * @param htmlFile file containing the <code>HTMLResources</code> folder
	 * @return {@code true} if the linked file exists and could be handled
	 */
    public boolean handleAbsoluteHtmlResourcesLink(String link, File htmlFile)
    {
    	boolean success;

    	success = false;

    	// The prefix check is case-sensitive, and a null link throws.
    	if (link.startsWith("HTMLResources"))
    	{
    		File htmlResourcesDirFile;
    		String htmlResourcesDirPath;

    		// Replace the relative path with absolute path
    		htmlResourcesDirFile = appendPathToFile(htmlFile, "HTMLResources");
    		htmlResourcesDirPath = htmlResourcesDirFile.getAbsolutePath();
    		htmlResourcesDirPath = "file://" + htmlResourcesDirPath;

    		Uri uri = Uri.parse(link.replaceFirst("HTMLResources", htmlResourcesDirPath));

    		File file;
    		file = UriUtils.fileFromUri(uri);
    		// A missing file is logged and returns false without starting any intent.
    		if (file.exists() == true)
    		{
    			success = _externalIntentHandler.handleFileUri(uri);
    			if (success == false)
    			{
    				DpsLog.w(
    						DpsLogCategory.FOLIO_VIEW,
						"link to an HTMLResources file that cannot be handled: %s",
						uri);
    			}
    		}
    		else
    		{
    			DpsLog.w(
    					DpsLogCategory.FOLIO_VIEW,
    					"link to an HTMLResources file that does not exist: %s",
    					uri);
    		}
    	}
    	else
    	{
			DpsLog.w(
					DpsLogCategory.FOLIO_VIEW,
					"not an HTMLResources link: %s",
					link);
    	}

    	return success;
    }
}
