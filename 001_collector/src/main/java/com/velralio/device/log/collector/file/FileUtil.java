/*
 * Helpers for the collector's file handling: naming unique temporary files, writing a stream to
 * disk with open permissions, loading properties files, and re-encoding a log file's bytes to
 * UTF-8. convertCharsetToUTF8 reads the whole file into memory. It returns the bytes unchanged
 * when the name starts with one of the skip prefixes or when no source charset is given, and
 * otherwise decodes and re-encodes them through charsetChange. All methods are static, and the
 * only shared state is the logger and the prefix table.
 */
package com.velralio.device.log.collector.file;

import com.velralio.device.log.collector.webui.controller.AppLogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.UUID;

/**
 * ファイル周りの技術的補助機能を提供します。<br>
 *
 * Charset変換は２段階に実行する<br>
 * 1段目:バイトを変換元のCharsetでJavaのStringにデコード<br>
 * 2段目:１段目でデコードしたString型の値を、変換先のCharsetでString.getBytes()によりバイト表現にエンコード<br>
 *
 */
public class FileUtil {
    private static AppLogger logger = new AppLogger(FileUtil.class);

    /**
     * Charset変換しないプレフィクスリスト<br>
     */
    private static final String[] OUT_OF_RANGE_CHANGE_CHARSET =  {"ANR_","ANM_","MIBS_","MIBA_"};

    /** 一時ファイルの名前フォーマット */
    public static final String RANDOM_FILE_NAME_FORMAT="[0-9]+_[0-9a-fA-F-]{36}";


    /**
     * ユニークな一時ファイルを作成します。
     * @param folder 一時フォルダ
     *
     * @return 作成された一時ファイル
     */
    public static File createRandomFile(File folder) {
        // Only builds a path; nothing is created on disk. The name is the epoch milliseconds, an
        // underscore and a 36-character hyphenated UUID, which is the shape
        // RANDOM_FILE_NAME_FORMAT matches.
        long time = System.currentTimeMillis();
        String uuid = UUID.randomUUID().toString();
        return new File(folder, String.format("%d_%s", time, uuid));
    }

    /**
     * バイナリファイル書き出しを行います。
     *
     * @param target 出力ファイル
     * @param rawFileStream 出力データ
     *
     * @throws IOException IO例外
     */
    public static void writeBinaryFile(File target, InputStream rawFileStream)
    throws IOException {

        // available() counts only the bytes readable without blocking, so the logged size can be
        // smaller than what is finally written.
        logger.debug("write bin to " + target.getAbsolutePath() + " from stream size: " + rawFileStream.available());

        File parent = target.getParentFile();
        if (parent == null) {
            // A target with no parent, such as a bare relative name, is rejected before any stream
            // is opened.
            throw new IOException("[E005-08] can not create new file's parent folder.");
        }

        BufferedOutputStream bos = null;
        BufferedInputStream  bis = null;
        try {
            if (!parent.exists()) {
                // Missing folders are created and opened for read, write and execute by every
                // user, because ownerOnly is false.
                parent.mkdirs();
                parent.setReadable(true, false);
                parent.setWritable(true, false);
                parent.setExecutable(true, false);
            }
            bos = new BufferedOutputStream(new FileOutputStream(target));
            bis = new BufferedInputStream(rawFileStream);
            final int DEFAULT_BUFFER_SIZE = 1024 * 4;
            byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
            int n = 0;
            while (-1 != (n = bis.read(buffer))) {
                bos.write(buffer, 0, n);
            }
        } catch (SecurityException e) {
            // A SecurityException from the folder or file calls is reported as an IOException, the
            // one checked type callers handle.
            throw new IOException(e);
        } finally {
            // The nested finally closes the input even if closing the output throws. Closing bos
            // also flushes its last buffered bytes to the file.
            try {
                if (bos != null) {
                    bos.close();
                }
            } finally {
                if (bis != null) {
                    bis.close();
                }
            }
        }
        // Permissions are widened only after the copy and both closes have succeeded.
        target.setReadable(true, false);
        target.setWritable(true, false);
    }

    /**
     * プロパティファイルを読込みます。
     * @param path ファイルのフルパス
     * @return 読み込んだProperties
     * @throws IOException IO Error
     */
    public static Properties readPropertiesFile(String path) throws IOException {
        Properties rv = new Properties();
        try (InputStream is = new FileInputStream(path)) {
            rv.load(is);
        }

        return rv;
    }

    /**
     * Charset変換します。
     * @param data 変換される文字列
     * @param origCharSet 変換元のCharSet
     * @param destCharSet 変換先のCharSet
     * @return 変換後の文字列
     * @throws UnsupportedEncodingException UnsupportedEncodingException 発生
     */
    public static final byte[] charsetChange(byte[] data, String origCharSet, String destCharSet) throws UnsupportedEncodingException {
            // The first step decodes with the source charset. The String constructor replaces
            // malformed input instead of throwing, so bad bytes change the output rather than
            // failing the call.
            String tmpData = new String(data, origCharSet);

            return tmpData.getBytes(destCharSet);
    }

    /**
     * ファイルのエンコード変換処理(UTF-8用）を行います。
     *
     * @param fileName 判定に用いるファイル名
     * @param orgFile 変換元ファイル
     * @param targetCharSet 変換元のCharset
     * @return 変換後のデータのストリーム
     * @throws UnsupportedEncodingException UnsupportedEncodingException 発生
     * @throws IOException 入出力例外
     */
    public static InputStream convertCharsetToUTF8(String fileName
            , File orgFile
            , String targetCharSet) throws UnsupportedEncodingException, IOException {

        // Names starting with ANR_, ANM_, MIBS_ or MIBA_ skip conversion. MIBS and MIBA are the
        // log types that the SNMP name creator sets.
        if (isContainPrefix(fileName, OUT_OF_RANGE_CHANGE_CHARSET)) {
            // 該当するプレフィクスはそのまま返す
            return new ByteArrayInputStream(Files.readAllBytes(orgFile.toPath()));
        }

        if((targetCharSet == null) || (targetCharSet.equals(""))) {
            // fileEncodingの指定がない場合は、処理を行う必要がない
            return new ByteArrayInputStream(Files.readAllBytes(orgFile.toPath()));
        }
        logger.debug("start convert to UTF-8 from [" + targetCharSet + "]");
        // 指定されたcharsetのバイトをStringとして読み込み、UTF-8のバイトに変換する
        // CharSet変換の事前準備
        byte[] preByte = Files.readAllBytes(orgFile.toPath());

        byte[] data = charsetChange(preByte
                                  , targetCharSet
                                  , StandardCharsets.UTF_8.name());
        return new ByteArrayInputStream(data);
    }

    /**
     * Matching is case-sensitive and stops at the first hit. An empty prefix list gives false.
     */
    public static boolean isContainPrefix(final String fileName, final String[] prefixList) {
        for (String prefix : prefixList) {
            if (fileName.startsWith(prefix)){
                return true;
            }
        }
        return false;
    }

}
