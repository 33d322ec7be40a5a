/*
 * Static helpers for making uniquely named files, reading a file fully into memory, copying a
 * stream into a file with directories opened to all users, gathering regular files under a
 * directory tree, and loading properties. They share no state apart from two stateless filters
 * used by the recursive search.
 */
package com.velralio.device.log.notification.file;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUtil {
	private static Logger logger = LoggerFactory.getLogger(FileUtil.class);

	/**
	 * Matches names built by createRandomFile: the millisecond clock in decimal digits, an
	 * underscore, then the 36-character hyphenated UUID string.
	 */
	public static final String RANDOM_FILE_NAME_FORMAT = "[0-9]+_[0-9a-fA-F-]{36}";
	public static File createRandomFile(File parent){
		long time = System.currentTimeMillis();
		String uuid = UUID.randomUUID().toString();
		return new File(parent, String.format("%d_%s", time, uuid));
	}

	public static byte[] readBinaryFile(String path) throws IOException{
		File file = new File(path);

		// length() reports 0 for a missing file; the FileInputStream below then throws
		// FileNotFoundException.
		logger.debug("read bin from " + path + " size:" +file.length());

		InputStream input = null;
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		try{
			input = new BufferedInputStream(new FileInputStream(file));
			final int DEFAULT_BUFFER_SIZE = 1024 * 4;
			byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
			int n = 0;
			// Copies in 4 KiB chunks until read returns -1, so the whole file ends up held in
			// memory.
			while(-1 != (n = input.read(buffer))) {
				byteStream.write(buffer, 0, n);
			}

		}finally{
			if(input != null)
			{
				input.close();
			}
		}

		return byteStream.toByteArray();
	}

	public static void writeBinaryFile(File file, InputStream stream) throws IOException{
		logger.debug("write bin to " + file.getAbsolutePath() + " from stream size: " + stream.available());

		File parent = file.getParentFile();
		// Parents created here, and the written file below, get read and write for all users, not
		// only the owner; an existing parent keeps its permissions.
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
			parent.setReadable(true, false);
			parent.setWritable(true, false);
			parent.setExecutable(true, false);
		}

		// FileOutputStream replaces any existing content, and closing the inner buffered stream
		// also closes the caller's stream.
		try (BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(file)) ) {
			try (BufferedInputStream input =  new BufferedInputStream(stream)) {
				final int DEFAULT_BUFFER_SIZE = 1024 * 4;
				byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
				int n = 0;
				while(-1 != (n = input.read(buffer))) {
					output.write(buffer, 0, n);
				}
			}
		}
		file.setReadable(true, false);
		file.setWritable(true, false);
	}

	public static void searchFilesRecursively(List<File> result, File directory){
		// Adds this directory's regular files to the caller's list, then recurses into each
		// subdirectory; a non-directory argument adds nothing and a null listing is skipped.
		if(directory.isDirectory()){
			File[] files = directory.listFiles(fileFilter);
			if(files != null) result.addAll(Arrays.asList(files));
			
			File[] directories = directory.listFiles(directoryFilter);
			if(directories == null) return;
			for(File childDir: directories){
				searchFilesRecursively(result, childDir);
			}
		}
	}
	
	private static FileFilter directoryFilter = new FileFilter(){
		@Override
		public boolean accept(File pathname) {
			return pathname.isDirectory();
		}
	};

	private static FileFilter fileFilter = new FileFilter(){
		@Override
		public boolean accept(File pathname) {
			return pathname.isFile();
		}
	};


	public static Properties readPropertiesFile(String path) throws IOException{
		Properties properties = new Properties();
		try(InputStream inputStream = new FileInputStream(path)){
			properties.load(inputStream);
		}
		return properties;
	}

}
