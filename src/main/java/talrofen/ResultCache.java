/*
 * Builds file paths for a document's cached artifacts and checks whether those files can be read
 * yet. Every name method joins a folder from the service locator's application config with a name
 * made from the document's tag, its ID and a fixed suffix. Each name then passes through
 * combineWithin, which rejects names that resolve outside that folder. openFileIfAvailable and
 * fileIsAvailable test such paths, retrying or probing a read, because a file may exist before its
 * writer has finished.
 */
package talrofen;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Path;
import java.nio.file.Paths;

/** Responsible for determining if various files are available in the tmpcache */
class ResultCache
{

    /**
     * Read on every name call rather than at construction, so the locator's applicationConfig may
     * still be unset when this object is built.
     */
    ServiceLocator serviceLocator;

	public ResultCache(ServiceLocator serviceLocator) {
        this.serviceLocator = serviceLocator;
	}

    /** If the file is available, return an InputStream otherwise null.  This ensures that the file is in a state where it is readable. */
    public InputStream openFileIfAvailable(String fileName)
    {
        // Allows three attempts in all, and each failed attempt waits 100 ms, so a caller gives up
        // after roughly 300 ms.
        int recoverCount = 3;
        if(!new File(fileName).exists())
        {
            // even the empty 0 length file is not there
            return null;
        }
        while(recoverCount > 0)
        {
            try {
                FileInputStream fis = new FileInputStream(fileName);
                // Length is checked after opening, so a file still at zero bytes counts as a
                // failed attempt; its stream is closed before retrying so no handle stays open
                // across the loop.
                if(new File(fileName).length() == 0)
                {
                    // a 0 length file is probably still being written to
                    recoverCount--;
                    try {
                        fis.close();
                    } catch (IOException ignored) {
                    }
                    sleep(); // wait a moment;
                    continue;
                }
                // openned and not empty
                return fis;
            }
            catch (FileNotFoundException e) {
                recoverCount--;
                sleep(); // wait a moment;
            }
        }
        // Reached after three empty or unopenable attempts; any non-null result is an open stream
        // that the caller must close.
        return null;
    }

    private void sleep() {
        try {
            // An interruption ends the wait early without being rethrown, so the retry loop simply
            // goes on to its next attempt.
            Thread.sleep(100);
        } catch (InterruptedException ignored) {
        }
    }

    public boolean fileIsAvailable(String fileName)
    {
        if(!new File(fileName).exists())
        {
            return false;
        }
        try {
            //File.exists() returns true even when the original source person has an open write lock and we cannot read.  To make sure about readable, we confirm that we can open the file for read access also.
            RandomAccessFile test = new RandomAccessFile(fileName, "r");
            try {
                // Reading one byte shows the file can be opened for reading; on an empty file read
                // returns -1 and the method still reports true.
                test.read();
            } finally {
                try {
                    test.close();
                } catch (IOException ignored) {
                }
            }
            return true;
        } catch (FileNotFoundException ignored) {
        } catch (IOException ignored) {
        }
        return false;
    }

    /** Combines the folder and name as Utils.combine does, requiring the result to lie inside the folder. */
    private static String combineWithin(String folder, String name)
    {
        String result = Utils.combine(folder, name);
        Path base = Paths.get(Utils.combine(folder, "")).normalize();
        Path target = Paths.get(result).normalize();
        // Both paths are absolute and normalized, so '..' segments are resolved before comparing.
        // With folder /tmp/cache, the name ../x gives /tmp/x and is rejected, and an empty name
        // gives the folder itself and is rejected too; Path.startsWith compares whole name
        // elements, so /tmp/cache2/x does not pass.
        if(!target.startsWith(base) || target.equals(base))
        {
            throw new IllegalArgumentException("Invalid file name: " + name);
        }
        return result;
    }

    public String getTempSourceDocumentFileName(Document document)
    {
        // Unlike the marker and page names below, both source copies use the bare document ID
        // without the tag, so they differ only by folder.
        String result = combineWithin(serviceLocator.applicationConfig.getTempcacheFolder(), document.documentID);
        return result;
    }

    public String getSourceDocumentFileName(Document document)
    {
        String result = combineWithin(serviceLocator.applicationConfig.getDocumentFolder(), document.documentID);
        return result;
    }

    public String getSourceDocumentUploadedMarkerFileName(Document document)
    {
        String result = combineWithin(serviceLocator.applicationConfig.getTempcacheFolder(), document.uniqueIdentifierTag + document.documentID + "_SourceUploadedMarker.txt");
        return result;
    }

    public String getEstimatedPageCountFileName(Document document)
    {
        String result = combineWithin(serviceLocator.applicationConfig.getTempcacheFolder(), document.uniqueIdentifierTag + document.documentID + "_EstimatedPageCount.txt");
        return result;
	}

	public String getActualPageCountFileName(Document document)
	{
		String result = combineWithin(serviceLocator.applicationConfig.getTempcacheFolder(), document.uniqueIdentifierTag + document.documentID + "_ActualPageCount.txt");
		return result;
	}

    public String getIntermediatePageFileNameTemplate(Document document, String extension)
    {
        String result = combineWithin(serviceLocator.applicationConfig.getTempcacheFolder(), document.uniqueIdentifierTag + document.documentID + "_Intermediate." + extension);
        return result;
    }

    public String getIntermediatePageFileName(Page page, String extension)
    {
        // Page numbers in names are one-based: zeroBasedPageNumber 0 with extension png gives
        // tag+ID_Intermediate_1.png.
        String result = combineWithin(serviceLocator.applicationConfig.getTempcacheFolder(), page.document.uniqueIdentifierTag + page.document.documentID + "_Intermediate_" + (page.zeroBasedPageNumber + 1) +  "." + extension);
        return result;
    }

    public String getAlternateIntermediatePageFileName(Page page, String extension)
    {
        String result = combineWithin(serviceLocator.applicationConfig.getTempcacheFolder(), page.document.uniqueIdentifierTag + page.document.documentID + "_Alternate_" + (page.zeroBasedPageNumber + 1) +  "." + extension);
        return result;
    }

    public String getIntermediatePageGenerationMarkerFileName(Document document, String extension)
    {
        // The extension sits in the middle of the name, so each output format keeps its own
        // generation marker.
        String result = combineWithin(serviceLocator.applicationConfig.getTempcacheFolder(), document.uniqueIdentifierTag + document.documentID + "_" + extension + "_IntermediateGenerationMarker.txt");
        return result;
    }

    public String getPageAttributesFileName(Page page, String ext)
    {
        String result = combineWithin(serviceLocator.applicationConfig.getTempcacheFolder(), page.document.uniqueIdentifierTag + page.document.documentID + "_PageAttributes_" + ext + "_" + (page.zeroBasedPageNumber + 1) +  ".txt");
        return result;
    }

    public String getScaledPageFileName(Page page, double scale, String extension)
    {
        // The scale is appended in Java's double-to-string form, so 1 gives _1.0 and 0.5 gives
        // _0.5; callers must pass the same numeric value to reach the same file.
        String result = combineWithin(serviceLocator.applicationConfig.getTempcacheFolder(), page.document.uniqueIdentifierTag + page.document.documentID + "_ScaledPage_" + (page.zeroBasedPageNumber + 1) + "_" + scale +  "." + extension);
        return result;
    }

    public String getTileFileName(Page page, double scale, int x, int y, int width, int height, String requestedFileType)
    {
        // Every request parameter is part of the name, so each distinct region, scale and type
        // gets its own file; page 0, scale 1.0, region 0,0,256,256 as png gives
        // tag+ID_Tile_1_1.0_0_0_256_256.png.
        String result =
        		combineWithin(
        				serviceLocator.applicationConfig.getTempcacheFolder(), 
        				page.document.uniqueIdentifierTag 
        				+ page.document.documentID 
        				+ "_Tile_" + (page.zeroBasedPageNumber + 1) 
        				+ "_" + scale + "_" + x + "_" + y + "_" + width + "_" + height +  "." + requestedFileType);
        return result;
    }
    
    public String getDocumentContentTypeFileName(Document document)
    {
        String result = combineWithin(serviceLocator.applicationConfig.getTempcacheFolder(), document.uniqueIdentifierTag + document.documentID + "_DocumentContentType.txt");
        return result;
    }

	public String getDocumentPageCountContentTypeFileName(Document document)
	{
		String result = combineWithin(serviceLocator.applicationConfig.getTempcacheFolder(), document.uniqueIdentifierTag + document.documentID + "_DocumentPageCount_ContentType.txt");
		return result;
	}

    /** Name of the Enterprise3 lock file for this document in the tmpcache. */
	public String getEnterprise3LockFile(Document document) {
		return combineWithin(serviceLocator.applicationConfig.getTempcacheFolder(), document.uniqueIdentifierTag + document.documentID + "_Enterprise3Lock.txt");
	}
}
