/*
 * Stand-in for the Siemens phone's file API, which no registry serves. It does the real file
 * work with java.io. All names are mapped under one folder, named by the system property
 * siemens.files (the working directory when it is unset): a drive such as "0:/" becomes a
 * sub-folder "0", and '\' is read as '/'.
 */
package com.siemens.mp.io;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class File {

	private static final Map<Integer, RandomAccessFile> OPEN = new HashMap<>();
	private static int nextDescriptor = 0;

	static java.io.File real(String name) {
		// One-argument calls: the emulator's MIDlet class loader rewrites these alone.
		String root = System.getProperty("siemens.files");
		if (root == null) root = System.getProperty("user.dir");
		name = name.replace('\\', '/');
		if (name.length() > 1 && name.charAt(1) == ':')
			name = name.charAt(0) + "/" + name.substring(2);
		return new java.io.File(root, name);
	}

	private static RandomAccessFile get(int fd) throws IOException {
		RandomAccessFile file = OPEN.get(fd);
		if (file == null) throw new IOException("Bad descriptor " + fd);
		return file;
	}

	/** Opens a file for reading and writing, creating it when missing; returns its descriptor. */
	public synchronized int open(String fileName) throws IOException {
		java.io.File file = real(fileName);
		file.getParentFile().mkdirs();
		OPEN.put(nextDescriptor, new RandomAccessFile(file, "rw"));
		return nextDescriptor++;
	}

	public synchronized int close(int fd) throws IOException {
		RandomAccessFile file = OPEN.remove(fd);
		if (file == null) return -1;
		file.close();
		return 0;
	}

	/** Returns the count read, or 0 or less at the end of the file. */
	public synchronized int read(int fd, byte[] buf, int offset, int numBytes) throws IOException {
		return get(fd).read(buf, offset, numBytes);
	}

	public synchronized int write(int fd, byte[] buf, int offset, int numBytes) throws IOException {
		get(fd).write(buf, offset, numBytes);
		return numBytes;
	}

	public synchronized int length(int fd) throws IOException {
		return (int) get(fd).length();
	}

	public synchronized int seek(int fd, int seekpos) throws IOException {
		get(fd).seek(seekpos);
		return seekpos;
	}

	/** 0 when the file or folder is there, -1 when not. */
	public static int exists(String fileName) {
		return real(fileName).exists() ? 0 : -1;
	}

	public static int copy(String source, String dest) throws IOException {
		Files.copy(real(source).toPath(), real(dest).toPath());
		return 0;
	}

	public static int delete(String fileName) throws IOException {
		return real(fileName).delete() ? 0 : -1;
	}

	public static int rename(String source, String dest) throws IOException {
		return real(source).renameTo(real(dest)) ? 0 : -1;
	}

	public static boolean isDirectory(String pathName) throws IOException {
		return real(pathName).isDirectory();
	}

	/** The names in a folder, or null when it is not one. */
	public static String[] list(String pathName) throws IOException {
		return real(pathName).list();
	}

	public static int spaceAvailable() throws IOException {
		java.io.File root = real("");
		root.mkdirs();
		return (int) Math.min(root.getUsableSpace(), Integer.MAX_VALUE);
	}
}
