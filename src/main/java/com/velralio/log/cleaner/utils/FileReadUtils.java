/*
 * Reads whole text files from the local disk or a Hadoop FileSystem, either as one string with
 * line breaks removed or into a tab-separated key/value map. It also moves job output directories
 * into a destination tree. mergeDirs moves three named children of the source. Where a target
 * already exists, it descends level by level with a queue and moves only entries whose target is
 * absent.
 */
package com.velralio.log.cleaner.utils;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.file.Paths;
import java.util.Deque;
import java.util.LinkedList;
import java.util.Map;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileReadUtils {

	private static final Logger logger = LoggerFactory.getLogger(FileReadUtils.class);

	/**
	 * 读取本地文件
	 * @param uri
	 * @return
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static String localFileRead(URI uri) throws FileNotFoundException, IOException {
		BufferedReader br = null;
		StringBuilder jsonConfigStr = new StringBuilder();
		try {
			// Only the URI path is used, so the scheme and host are ignored. FileReader decodes
			// with the platform default charset.
			br = new BufferedReader(new FileReader(uri.getPath()));
			String line;
			while (null != (line = br.readLine())) {
				jsonConfigStr.append(line);
			}
		} finally {
			if (br != null) {
				br.close();
			}
		}
		return jsonConfigStr.toString();
	}

	/**
	 * 读取分布式文件站读取
	 * @param fs
	 * @param uri
	 * @return
	 * @throws IOException
	 */
	public static String distributeFileRead(FileSystem fs, URI uri) throws IOException {
		BufferedReader br = null;
		FSDataInputStream fileStream = null;
		DataInputStream readStream = null;
		StringBuilder jsonConfigStr = new StringBuilder();
		String line = null;
		try {
			fileStream = fs.open(new Path(uri.getPath()));
			readStream = new DataInputStream(fileStream);
			// No charset is given here, so the platform default applies, unlike the map reader,
			// which uses UTF-8.
			br = new BufferedReader(new InputStreamReader(readStream));
			while (null != (line = br.readLine())) {
				// Line breaks are dropped, so a multi-line file comes back as a single line.
				jsonConfigStr.append(line);
			}
		} finally {
			if (br != null) {
				br.close();
			}
			if (readStream != null) {
				readStream.close();
			}
			if (fileStream != null) {
				fileStream.close();
			}
		}
		return jsonConfigStr.toString();
	}
	
	/**
	 * 读取分布式文件站读取
	 * @param fs
	 * @param uri
	 * @throws IOException
	 */
	public static void distributeFileRead(FileSystem fs, URI uri,Map<String,String> hotelProvinceMap) throws IOException {
		BufferedReader br = null;
		FSDataInputStream fileStream = null;
		DataInputStream readStream = null;
		String line = null;
		try {
			fileStream = fs.open(new Path(uri.getPath()));
			readStream = new DataInputStream(fileStream);
			br = new BufferedReader(new InputStreamReader(readStream, "UTF-8"));
			while (null != (line = br.readLine())) {
				// Each line must be a key, a tab, then a value. The limit of 2 keeps further tabs
				// inside the value, a line without a tab throws ArrayIndexOutOfBoundsException,
				// and a repeated key keeps its last value.
				String[]keyValues=line.split("\t", 2);
				hotelProvinceMap.put(keyValues[0], keyValues[1]);
			}
		} finally {
			if (br != null) {
				br.close();
			}
			if (readStream != null) {
				readStream.close();
			}
			if (fileStream != null) {
				fileStream.close();
			}
		}
	}
	
	public static void mergeDirs(FileSystem fs, String srcDir, String dstDir) throws IOException {
		Path srcPath = new Path(srcDir);
		mergeDirs(fs, srcPath, dstDir);
	}

	public static void mergeDirs(FileSystem fs, Path srcPath, String dstPath) throws IOException {
		logger.debug("moving the orc files.");
		logger.debug("the source path:{}", srcPath);
		logger.debug("the destination path:{}", dstPath);
		try {
			Deque<String> dealingPathQueue = new LinkedList<String>();
			logger.debug("the searching parent directory:{}", srcPath);
			for (FileStatus fileStatus : fs.listStatus(srcPath)) {
				logger.debug("the searching directory:{}", fileStatus.getPath());
				String dirName = fileStatus.getPath().getName();
				logger.debug("the searching directory name:{}", dirName);
				// Only these three children of srcPath are handled, and any others stay in place.
				// When the target is absent, the whole directory is moved with a single rename.
				if ("hotel_revenue_search_log_hotel_list_data".equals(dirName)
						|| "hotel_revenue_search_log_base_userinfo_data".equals(dirName)
						|| "hotel_revenue_search_log_hotel_details_data".equals(dirName)) {
					Path tablePath = new Path(Paths.get(dstPath, dirName).toString());
					logger.debug("the destination directory path:{}", tablePath);
					if (!fs.exists(tablePath)) {
						fs.rename(fileStatus.getPath(), tablePath);
					} else {
						logger.debug("queue the directory name:{}", dirName);
						dealingPathQueue.add(dirName);
					}
				}
			}
			// Breadth-first walk over relative paths. Each queued path, such as "name/sub", exists
			// on both sides. Its children missing at the destination are renamed into it, existing
			// child directories are queued, and existing files stay in the source.
			while (dealingPathQueue.size() > 0) {
				String parentDir = dealingPathQueue.poll();
				logger.debug("the parent directory:{}", parentDir);
				for (FileStatus fileStatus : fs.listStatus(new Path(Paths.get(srcPath.toString(), parentDir).toString()))) {
					logger.debug("the moving directory:{}", fileStatus.getPath());
					String dirName = fileStatus.getPath().getName();
					String dstFilePath = Paths.get(parentDir, dirName).toString();
					Path tablePath = new Path(Paths.get(dstPath, dstFilePath).toString());
					if (!fs.exists(tablePath)) {
						logger.debug("move {} to {}", fileStatus.getPath(), tablePath);
						fs.rename(fileStatus.getPath(), tablePath);
					} else {
						if (fs.isDirectory(tablePath)) {
							dealingPathQueue.add(dstFilePath);
						}
					}
				}
			}
		} catch (IOException ex) {
			// The caller gets the failure, so a partial move is not taken for a merged output.
			logger.debug("merge the output to the hive table fail.{}", ex);
			throw ex;
		}
	}
}
