/*
 * Extracts zip archives from a stream or from every .zip file under a folder into a target folder,
 * with a pause after each roughly 500 KiB written. Each entry name goes first through
 * validateWindowsPath and then validateEntryPath; a null from either stops extraction with
 * IllegalStateException. openSomeZipFile runs openZipFile once per archive found, all into the
 * same destination.
 */
package com.velralio.device.log.sysman.common.util;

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

  /**
   * After each 500 KiB (512000 bytes) written, the copy sleeps 250 ms; with 10 KiB reads the 51st
   * read takes the count to 522240, which triggers a sleep and leaves 10240 toward the next group.
   */
  private static final int DELAY_PER_READ = 250;
  private static final long READ_SIZE_GROUP = 500 * 1024;
  private static final int BUFFSIZE = 10 * 1024;

  public static void openZipFile(Path targetFolder, InputStream is)
          throws IOException, IllegalStateException {

    try (ZipInputStream zipIs = new ZipInputStream(is);) {
      ZipEntry zipedEntry = null;
      while ((zipedEntry = zipIs.getNextEntry()) != null) {
        // A rejected name turns into null here, so it fails the check below with the same
        // "outside" message as a path that escapes the folder.
        String entryName = validateWindowsPath(zipedEntry.getName());
        Path destinationPath = validateEntryPath(targetFolder.toString(), entryName);
        if (destinationPath == null) {
          throw new IllegalStateException("File is outside extraction target directory.");
        }
        // For a directory entry such as "a/", the parent created is the target folder itself, so
        // an empty directory entry produces no folder; folders appear only as parents of files.
        Files.createDirectories(destinationPath.getParent());

        // ディレクトリの場合
        if (zipedEntry.isDirectory()) {
          continue;
        }
        
        // 展開処理
        byte[] content = new byte[BUFFSIZE];
        int readSize = -1;
        int cumulativeSize = 0;

        try (FileOutputStream fos = new FileOutputStream(destinationPath.toString());
                BufferedOutputStream dest = new BufferedOutputStream(fos, content.length);) {
          while ((readSize = zipIs.read(content, 0, BUFFSIZE)) != -1) {
            dest.write(content, 0, readSize);
            dest.flush();
            cumulativeSize += readSize;
            if (cumulativeSize > READ_SIZE_GROUP) {
              // The excess over the group size is kept rather than reset to zero, so the next
              // pause comes after exactly another 512000 bytes.
              cumulativeSize = (int) (cumulativeSize - READ_SIZE_GROUP);
              Thread.sleep(DELAY_PER_READ);

            }
          }
        } catch (InterruptedException e) {
          // The entry is left unfinished, so the extraction fails and the interrupt is kept.
          Thread.currentThread().interrupt();
          throw new InterruptedIOException("extraction interrupted. [" + entryName + "]");
        }
      }

      // zip以外のファイルが渡されたときの処理
      if (zipIs.available() != 0) {
        // S3からのストリームの場合は接続を中断する
        if (is instanceof S3ObjectInputStream) {
          ((S3ObjectInputStream) is).abort();
        }
        throw new IOException("this file's file type is not ZIP!! ");
      }
    }
  }

  public static void openSomeZipFile(File targetDir, Path destDir, boolean deleteAfterDecompress)
          throws FileNotFoundException, IOException, IllegalStateException {

    String[] extensions = {"zip"};

    // The true flag makes the search recursive, so zips in subfolders are extracted too, and files
    // with the same entry name overwrite one another in destDir.
    Collection<File> zipsList = FileUtils.listFiles(targetDir, extensions, true);
    for (File zipsItem : zipsList) {
      try (FileInputStream fis = new FileInputStream(zipsItem);) {
        openZipFile(destDir, fis);
      }
      // 解凍後にZipファイルを削除
      if (deleteAfterDecompress) {
        // Deletion happens only after a zip extracts without error; an exception ends the loop and
        // leaves that zip and any not yet handled.
        Files.delete(zipsItem.toPath());
      }
    }
  }

  private static Path validateEntryPath(String baseDirectory, String entryName) throws IOException {
    if (entryName == null) {
      return null;
    }

    File f = new File(baseDirectory, entryName);
    String canonicalPath = f.getCanonicalPath();

    File base = new File(baseDirectory);
    String canonicalBase = base.getCanonicalPath();

    // 展開先がベースディレクトリ配下にあるかを確認する
    if (canonicalPath.equals(canonicalBase)
            || canonicalPath.startsWith(canonicalBase + File.separator)) {
      return Paths.get(baseDirectory, entryName);
    }
    return null;
  }

  public static String validateWindowsPath(String path) {
    if (path == null || path.isEmpty()) {
      return null;
    }

    boolean badEnd = path.endsWith(".") || path.endsWith(" ");
    boolean badStart = path.startsWith(" ");
    // A path ending in "." or " ", starting with " ", or containing any of * ? " < > | is refused,
    // e.g. "dir/file." returns null.
    boolean badChar = path.matches(".*[*?\"<>|].*");

    if (badEnd || badStart || badChar) {
      return null;
    }
    return path;
  }
}
