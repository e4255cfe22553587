/*
 * Extracts a tar stream entry by entry and stops with an IOException at any entry whose resolved
 * path falls outside the target folder; entries that are neither directories nor regular files are
 * passed over.
 */
package com.ralrelin.mathscriptlite;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

/**
 * Writes each directory and regular file of a tar stream under a folder, as FileDownloader.Unzip
 * does for a .zip.
 */
public class TAR {
	static void readTar(InputStream in, String dirpath) throws IOException
	{
		TarArchiveInputStream tar = new TarArchiveInputStream(in);
		String destPath = new File(dirpath).getCanonicalPath();
		byte data[] = new byte[1000];
		TarArchiveEntry entry;
		while ((entry = tar.getNextEntry()) != null)
		{
			File outFile = new File(dirpath + "/" + entry.getName());
			String outPath = outFile.getCanonicalPath();
			// Canonical paths resolve "..", so an entry named "../x" resolves beside the folder
			// rather than under it and fails this test.
			if (!outPath.equals(destPath) && !outPath.startsWith(destPath + File.separator))
				throw new IOException("Archive entry is outside of the target directory: " + entry.getName());
			if (entry.isDirectory())
			{
				outFile.mkdirs();
			}
			else if (entry.isFile())
			{
				outFile.getParentFile().mkdirs();
				FileOutputStream fos = new FileOutputStream(outFile);
				int count;
				// read returns -1 at the end of the current entry, not of the archive, so each
				// file gets only its own bytes.
				while ((count = tar.read(data)) != -1)
					fos.write(data, 0, count);
				fos.close();
			}
		}
		tar.close();
	}
}
