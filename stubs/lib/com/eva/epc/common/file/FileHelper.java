/*
 * Replacement for the maker's Android framework (com.eva.*, not served by any registry): file
 * names, reading, deleting and MD5.
 */
package com.eva.epc.common.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;

public class FileHelper {

	/** The extension without the dot, or null when there is none. */
	public static String getFileExName(String fileName) {
		if (fileName == null)
			return null;
		int dot = fileName.lastIndexOf('.');
		return dot < 0 || dot == fileName.length() - 1 ? null : fileName.substring(dot + 1);
	}

	public static String getFileNameWithoutExt(String fileName) {
		if (fileName == null)
			return null;
		int dot = fileName.lastIndexOf('.');
		return dot < 0 ? fileName : fileName.substring(0, dot);
	}

	public static byte[] readFileWithBytes(File file) throws Exception {
		return Files.readAllBytes(file.toPath());
	}

	public static byte[] readFileWithBytes(String path) throws Exception {
		return readFileWithBytes(new File(path));
	}

	public static boolean deleteFile(String path) {
		return path != null && new File(path).delete();
	}

	/** Lower-case hex MD5 of the bytes. */
	public static String getFileMD5(byte[] data) throws Exception {
		return hex(MessageDigest.getInstance("MD5").digest(data));
	}

	/** Lower-case hex MD5 of a file's content, read in pieces. */
	public static String getFileMD5(File file) throws Exception {
		MessageDigest md = MessageDigest.getInstance("MD5");
		try (InputStream in = new FileInputStream(file)) {
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0; )
				md.update(buf, 0, n);
		}
		return hex(md.digest());
	}

	private static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes)
			sb.append(String.format("%02x", b));
		return sb.toString();
	}
}
