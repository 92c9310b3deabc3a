package com.jalratec.ezreader;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.zip.InflaterInputStream;

/**
 * Reads a UMD book: the magic 89 9B 9A DE, then '#' sections (type, flag, length, data) and '$'
 * sections (check number, length, data) up to the end section, '#' type 12. A '$' section whose
 * check number a '#' section 0x81-0x87 announced is that section's data; every other one is a
 * zlib block of the UTF-16LE text.
 */
public class UmdReader {
	/**
	 * The magic bytes 89 9B 9A DE, taken least significant byte first.
	 */
	private static final int MAGIC = 0xDE9A9B89;

	private File mFile;
	private int mBookType = 0;
	private byte[] mText;

	public UmdReader(File file) {
		mFile = file;
	}

	/**
	 * Throws when the magic is missing, a section is unknown or too long, a block does not
	 * inflate, or the file ends before the end section; the book then counts as no text book.
	 */
	public void read() throws IOException {
		DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(mFile)));
		try {
			if (IntergerUtil.getInt(bytes(in, 4)) != MAGIC)
				throw new IOException("not a UMD file");
			int type = 0, bookType = 0;
			HashSet<Integer> checks = new HashSet<Integer>();
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			// A file that ends before section 12 makes a read throw EOFException, so the loop
			// cannot spin at end of file.
			while (type != 12) {
				int tag = in.readUnsignedByte();
				if (tag == '#') {
					type = IntergerUtil.getShort(bytes(in, 2));
					in.readUnsignedByte(); // flag
					// The length byte counts the 5 header bytes, which are '#', two type bytes,
					// flag and itself. A value under 5 gives a negative size, which bytes rejects.
					byte[] data = bytes(in, in.readUnsignedByte() - 5);
					// Section 1 holds the book type in its first byte. Sections 0x81-0x87 end in
					// the check number of the '$' section that carries their data.
					if (type == 1 && data.length > 0)
						bookType = data[0];
					else if (type >= 0x81 && type <= 0x87 && data.length >= 4)
						checks.add(IntergerUtil.getInt(Arrays.copyOfRange(data, data.length - 4, data.length)));
				} else if (tag == '$') {
					int check = IntergerUtil.getInt(bytes(in, 4));
					// The length counts the 9 header bytes, which are '$', the 4-byte check number
					// and the 4-byte length itself.
					byte[] data = bytes(in, IntergerUtil.getInt(bytes(in, 4)) - 9);
					// Pictures are not read, so only a text book inflates its blocks.
					if (bookType == 1 && !checks.contains(check))
						inflate(data, text);
				} else {
					throw new IOException("unknown UMD section " + tag);
				}
			}
			// mText and mBookType are set only after the whole file has parsed, so a throw leaves
			// the earlier values.
			mText = text.toByteArray();
			mBookType = bookType;
		} finally {
			in.close();
		}
	}

	public boolean isUMDTextBook() {
		return mBookType == 1;
	}

	/**
	 * Writes the text as UTF-16LE after its byte-order mark, with each paragraph end U+2029 turned
	 * into U+000A, the line break BookPageFactory looks for.
	 */
	public void convertToTxt(String txtFile) {
		// Steps over UTF-16LE code units, where U+2029 is the byte pair 29 20. An odd last byte is
		// left as is. mText must be set by a successful read, and it is changed in place.
		for (int i = 0; i + 1 < mText.length; i += 2) {
			if (mText[i] == 0x29 && mText[i + 1] == 0x20) {
				mText[i] = 0x0A;
				mText[i + 1] = 0x00;
			}
		}
		try {
			FileOutputStream out = new FileOutputStream(txtFile);
			try {
				out.write(new byte[] { (byte) 0xFF, (byte) 0xFE });
				out.write(mText);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private byte[] bytes(DataInputStream in, int n) throws IOException {
		// No section can be longer than the whole file, so a corrupt length fails here before a
		// huge array is allocated.
		if (n < 0 || n > mFile.length())
			throw new IOException("bad UMD section length");
		byte[] b = new byte[n];
		in.readFully(b);
		return b;
	}

	/**
	 * Each block is its own zlib stream, appended to out in file order.
	 */
	private static void inflate(byte[] data, ByteArrayOutputStream out) throws IOException {
		InflaterInputStream in = new InflaterInputStream(new ByteArrayInputStream(data));
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) != -1)
			out.write(buf, 0, n);
	}
}
