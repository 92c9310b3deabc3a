package com.jalratec.ezreader;

import java.io.File;
import java.io.IOException;

// SKELETON: to be written (issue 9)
public class UmdReader {
	public UmdReader(File file) {
	}

	public void read() throws IOException {
		throw new IOException("not written");
	}

	public boolean isUMDTextBook() {
		return false;
	}

	public void convertToTxt(String txtFile) {
	}
}
