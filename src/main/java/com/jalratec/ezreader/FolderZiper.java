/*
 * Packs a directory tree into a zip archive and extracts an archive into a directory. zipFolder
 * opens the output and walks the tree through addFolderToZip and addToZip, which call each other
 * for nested folders and stream each file into its own entry. unzip builds a canonical base with
 * getBasePath, rejects any entry that resolves outside it, and copies file entries out through
 * write.
 */
package com.jalratec.ezreader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class FolderZiper {


	public static void zipFolder(String srcFolder, String destZipFile) throws IOException {
		ZipOutputStream zip = null;
		FileOutputStream fileWriter = null;
		try {
			fileWriter = new FileOutputStream(destZipFile);
			zip = new ZipOutputStream(fileWriter);
		} catch (Exception e) {
			e.printStackTrace();
			// Failing to open the output is reported to the caller.
			throw e;
		}
		// Entry names start with a slash and the source folder's own name: zipping /sd/books
		// holding a.txt and sub/b.txt gives /books/a.txt and /books/sub/b.txt, and empty folders
		// add no entry.
		addFolderToZip("", srcFolder, zip);
		try {
			zip.flush();
			zip.close();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	private static void addToZip(String path, String srcFile, ZipOutputStream zip) throws IOException {
		File folder = new File(srcFile);
		if (folder.isDirectory()) {
			addFolderToZip(path, srcFile, zip);
		} else {
			byte[] buf = new byte[1024];
			int len;
			FileInputStream in = null;
			try {
				in = new FileInputStream(srcFile);
				// putNextEntry closes the previous entry, so no closeEntry call is needed between
				// files.
				zip.putNextEntry(new ZipEntry(path + "/" + folder.getName()));
				while ((len = in.read(buf)) > 0) {
					zip.write(buf, 0, len);
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {

						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Adds each child of srcFolder; a missing or unreadable folder gives a null list from
	 * folder.list(), and the NullPointerException reaches the caller.
	 */
	private static void addFolderToZip(String path, String srcFolder, ZipOutputStream zip) throws IOException {
		File folder = new File(srcFolder);
		String fileList[] = folder.list();
		int i = 0;
		try {
			while (true) {
				// An empty folder fails at index 0 at once and adds nothing.
				String childName = fileList[i];
				String childPath = path + "/" + folder.getName();
				String childSrcFile = srcFolder + "/" + childName;
				addToZip(childPath, childSrcFile, zip);
				i++;
			}
		} catch (ArrayIndexOutOfBoundsException ex) {
			// the loop ends here once the file list is exhausted
		}
	}

	public static void unzip(String descDir, String zipFile) throws IOException {
		ZipFile zf = null;
		InputStream in = null;
		try {
			File file = new File(zipFile);
			zf = new ZipFile(file);
			Enumeration<? extends ZipEntry> zipEnum = zf.entries();
			ZipEntry entry;
			File fileEntry;
			String basePath = getBasePath(descDir);

			while (zipEnum.hasMoreElements()) {
				entry = zipEnum.nextElement();
				// A name written by zipFolder such as /books/a.txt joins as base//books/a.txt,
				// which File normalizes to a path inside the base.
				fileEntry = new File(basePath + entry.getName());
				String entryPath = fileEntry.getCanonicalPath();
				// With base /sd/out/, an entry ../x.txt resolves to /sd/x.txt and stops the
				// extraction, leaving earlier entries written; the second test admits an entry
				// that resolves to the base itself.
				if (!entryPath.startsWith(basePath) && !(entryPath + File.separator).equals(basePath)) {
					throw new IOException("Entry is outside of the target dir: " + entry.getName());
				}

				if (entry.isDirectory()) {
					// 如果是文件夹，就创建个文件夹
					fileEntry.mkdirs();

				} else {
					in = zf.getInputStream(entry);
					// zipFolder writes no directory entries, so each file's parent folders are
					// made here.
					fileEntry.getParentFile().mkdirs();
					write(in, fileEntry);
				}
			}
		} catch (IOException ioe) {
			throw ioe;
		} finally {
			// in holds only the last file entry's stream, which write has already closed; close
			// failures are printed and not rethrown.
			try {
				if (zf != null) {
					zf.close();
				}
				if (in != null) {
					in.close();
				}
			} catch (IOException ex) {
				System.out.println("Problems during cleaning up the I/O.");
			}
		}
	}

	private static String getBasePath(String descDir) throws IOException {
		String basePath = new File(descDir).getCanonicalPath();
		// descDir is a directory with or without a trailing separator. The separator is appended,
		// so a sibling whose name starts with the directory's name fails the prefix check.
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return basePath;
	}

	public static void write(InputStream inputStream, File destFile) throws IOException {
		BufferedInputStream b_in = new BufferedInputStream(inputStream);
		FileOutputStream outputStream = new FileOutputStream(destFile);
		BufferedOutputStream b_out = new BufferedOutputStream(outputStream);

		try {
			int newdata;
			// Bytes are copied one at a time, and the buffers keep this from reaching the file for
			// every byte.
			while ((newdata = b_in.read()) != -1) {
				b_out.write(newdata);
			}
		} finally {
			// Closing b_out flushes its buffer first; closing b_in also closes the caller's
			// stream.
			b_out.close();
			outputStream.close();
			b_in.close();
		}
	}
}
