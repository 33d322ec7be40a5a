/*
 * Extracts ZIP archives into a target folder, either from one stream or from every .zip file found
 * under a directory. openSomeZipFile lists the archives and passes each opened file to
 * openZipFile. openZipFile reads entries in order, checks each name with validateWindowsPath and
 * validateEntryPath before writing, and pauses after each block of about 500 KB written per entry.
 * A rejected name, an interrupt or a non-ZIP stream ends extraction with an exception, and files
 * already written stay in place.
 */
package com.velralio.device.log.collector.common.util;

import com.amazonaws.services.s3.model.S3ObjectInputStream;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;

public class ZipUtil {

    /** 読み取り遅延 (msec) */
    private static final int DELAY_PER_READ = 250; 
    /** 読み取り遅延を加える対象とするサイズ (bytes) */
    private static final long READ_SIZE_GROUP = 500 * 1024;
    /** 読み書き用のバッファサイズ */
    private static final int BUFFSIZE = 10240;

	/** ZIP形式ストリームの展開先フォルダを作成し、圧縮解凍処理を行う。
	 * @param targetFolder 格納先ルートのディレクトリ
	 * @param is ZIP形式ストリーム
	 * @throws IOException ストリーム取得または解凍に失敗
	 */
	public static void openZipFile(Path targetFolder, InputStream is) throws IOException, IllegalStateException {
        // Open the ZIP file
        try (ZipInputStream zipIs = new ZipInputStream(is)) {
            /** エントリ記憶用*/
            ZipEntry zipedEntry = null;
            String entryName = null;
            int readSize = -1;
            // Counts bytes written since the last pause within the current entry; it is reset for
            // each entry, so throttling never carries over from one file to the next.
            int cumulativeSize = 0;
            byte[] content = new byte[BUFFSIZE];
            // Enumerate each entry
            while ((zipedEntry = zipIs.getNextEntry()) != null) {
            	// A name that fails validateWindowsPath becomes null, and validateEntryPath
            	// returns null for it, so both checks end in the same IllegalStateException.
            	entryName = validateWindowsPath(zipedEntry.getName());
                Path destinationPath = validateEntryPath(targetFolder.toString(), entryName);
            	if (destinationPath == null) {
            		throw new IllegalStateException("File is outside extraction target directory.");
            	}
                
                // ファイル展開解凍処理
                Files.createDirectories(destinationPath.getParent());

                // A directory entry gets no file of its own; only the folders above it were
                // created just before.
                if (zipedEntry.isDirectory()) {
                    // ディレクトリエントリはスキップ
                	continue;
                }
                
                cumulativeSize = 0;
                try (
                  	FileOutputStream fos = new FileOutputStream(destinationPath.toString());
 					BufferedOutputStream dest = new BufferedOutputStream(fos, content.length); // 書き込み
                ) {
                   	readSize = -1;
                	// EOF(-1)まで読み込み、ファイルへ書き込む
                	while((readSize = zipIs.read(content, 0, BUFFSIZE)) != -1) {
                		dest.write(content, 0, readSize);
                		// Flushing after each chunk keeps the buffer from holding more than one
                		// read, so data already read reaches the file before any pause.
                		dest.flush();
                		//一定サイズ転送ごとに転送を遅延させる
                		cumulativeSize += readSize;
                		// Example: reads of 10240 bytes total 512000 after 50 chunks, which is not
                		// yet greater; the 51st makes 522240, so the thread sleeps 250 ms and
                		// keeps 10240 as the start of the next group.
                		if(cumulativeSize > READ_SIZE_GROUP) {
                			cumulativeSize = (int) (cumulativeSize - READ_SIZE_GROUP);
                			Thread.sleep(DELAY_PER_READ);                			
                		}
                	}
                }catch(InterruptedException e) {
                	// The entry is left unfinished, so the extraction fails and the interrupt is kept.
                	Thread.currentThread().interrupt();
                	// InterruptedIOException is an IOException, so callers handle an interrupt
                	// like any other extraction failure; the partly written file remains.
                	throw new InterruptedIOException("extraction interrupted. [" + entryName + "]");
                }
                
            }

            // ZipInputStreamのサイズ監視(0以外の時例外)
            if(zipIs.available() != 0) {
            	// ZipInputStream.available() is 0 once the last entry has been finished, but a
            	// stream in which no entry was ever found still reports 1 and is treated as not a
            	// ZIP. For an S3 stream, abort drops the connection so that closing it does not
            	// read the rest of the object.
            	if (is instanceof S3ObjectInputStream) {
            		((S3ObjectInputStream) is).abort();
            	}
               // 解凍失敗とみなす
               throw new IOException("this file's file type is not ZIP!! ");
            }
        }

	}
  
	
	/** 指定フォルダ以下のZipファイルに対して、圧縮解凍処理を行う。指定があればzipファイルの削除も行う。
	 * @param targetDir zipファイルが存在するディレクトリ
	 * @param destDir 展開先ディレクトリ
	 * @param deleteAfterDecompress 展開後にzipファイルを削除する場合true
	 * @throws IOException ストリーム取得に失敗
	 */
	public static void openSomeZipFile(File targetDir, Path destDir, boolean deleteAfterDecompress)
	                                                throws FileNotFoundException, IOException, IllegalStateException {

        //指定ディレクトリ配下を走査し、Zipファイル一覧を入手
        String[] extensions = { "zip" };
		// The search is recursive and matches names ending in .zip; if no archives are found,
		// nothing happens.
		Collection<File> zipsList = FileUtils.listFiles(targetDir, extensions, true);
		
        for (File zipsItem : zipsList) {
	   		// Every archive extracts into the same destDir, so entries with equal names overwrite
	   		// each other in archive order; the stream is closed before the delete below.
	   		try (InputStream zipStream = new FileInputStream(zipsItem)) {
				// Zipファイルの展開
    			openZipFile(destDir, zipStream);
        	}
			
			// The archive is deleted only after openZipFile returns normally; a failure throws out
			// of the loop, which keeps that archive and skips the rest.
			if(deleteAfterDecompress) {
				// 展開に使用したZipファイルを削除
				Files.delete(zipsItem.toPath());
				//ターゲットディレクトリは削除しない
			}
        }
	}

	
	/**
	 * zipの解凍位置チェックを行う。
	 * エントリの展開先が基準ディレクトリ配下に収まるかを判定する。
	 * 
	 * @param baseDirectory 展開先の基準ディレクトリ
	 * @param entryName エントリ名
	 * @return 作成対象のパス、問題があった場合はnull
	 * @throws IOException 正規パスの取得失敗
	 */
	private static Path validateEntryPath(String baseDirectory, String entryName) throws IOException {
		if (entryName == null) {
			return null;
		}
	    // Canonical forms resolve .. segments, so the name ../x under base /data/out becomes
	    // /data/x and is refused.
	    File f = new File(baseDirectory, entryName);
	    String canonicalPath = f.getCanonicalPath();

	    File base = new File(baseDirectory);
	    String canonicalBase = base.getCanonicalPath();

	    // Appending the separator stops a sibling such as /data/outside from passing as a child of
	    // /data/out; on success the path returned for writing is base plus name, not the canonical
	    // form.
	    if (canonicalPath.equals(canonicalBase) || canonicalPath.startsWith(canonicalBase + File.separator)) {
	    	return Paths.get(baseDirectory, entryName);
		}
	    
	    return null;
	}
	
	/**
	 * Windows用アーカイブパス判定
	 * チェック範囲は下記の通り。
	 * ・エントリ名の指定違法文字（二重引用符(")、アスタリスク(*)、大なり/小なり(<>)、パイプ(|)、疑問符(?))
	 * ・エントリ名の末尾がドット(.)もしくは半角スペースで終わるもの
	 * ・エントリ名の先頭が半角スペースで始まるもの
	 * 
	 * @param path エントリ名
	 * @return 検証したエントリ名（問題があった場合はnull）
	 */
	public static String validateWindowsPath(String path) {
		
		if(path == null || path.isEmpty()){
			return null;
		}

		//”(利用不可)
		//*(利用不可)
		//<>|(利用不可)
		//?(利用不可)
		boolean badEnd = path.endsWith(".") || path.endsWith(" ");// 末尾の「.」、末尾の半角スペースNG
		boolean badStart = path.startsWith(" ");// 先頭の半角スペースNG
		// The whole path is checked as one string, so the dot and space rules apply only to its
		// first and last characters. Example: "logs/a.txt " is refused for its trailing space,
		// while "logs./a.txt" passes.
		boolean badChar = path.matches(".*[*?\"<>|].*");
		if(badEnd || badStart || badChar) {
			return null;
		}else {
			return path;
		}
	}

}
