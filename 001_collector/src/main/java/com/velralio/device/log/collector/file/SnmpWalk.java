/*
 * Runs the snmpwalk tool from AppData's external folder, using SNMP version 1 and the given
 * community. One execute returns a single walk's standard output as text. The other runs one walk
 * per OID, appends each output to a UUID-named temp file in the working folder, copies that file
 * to the destination with FileUtil.writeBinaryFile and deletes it. The shell-style format strings
 * only build the text printed by log and used as the exception message; the process itself gets
 * its argument list from snmpwalkCommand.
 */
package com.velralio.device.log.collector.file;

import com.velralio.device.log.collector.data.AppData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Windows環境でSNMPログを取得します。
 *
 */
public class SnmpWalk {
    private static final String SNMP_COMMAND_FORMAT_ADD=AppData.FOLDER_EXT_RELATIVE_PATH + "snmpwalk -v 1 -c %s -O nqe -L n %s %s >> %s";
    private static final String SNMP_COMMAND_FORMAT_NON_FILE=AppData.FOLDER_EXT_RELATIVE_PATH + "snmpwalk -v 1 -c %s -O nqe -L n %s %s";

    /**
     * SNMPログを取得します。<br>
     *
     * @param communityName コミュニティー名
     * @param ip 装置IP
     * @param oid OID
     * @return コマンド実行後の標準出力
     * @throws IOException IO例外
     */
    public static final String execute(String communityName, String ip, String oid) throws IOException {
        String cmd = null;
        try {
            // The formatted command is kept in cmd so that a failure's IOException names the
            // command that was running.
            cmd= String.format(SNMP_COMMAND_FORMAT_NON_FILE, communityName, ip, oid);
            log(cmd);

            Process p = new ProcessBuilder(snmpwalkCommand(communityName, ip, oid)).start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream is = p.getInputStream()) {
                byte[] buffer = new byte[4096];
                int n;
                // Output is read to end of stream before waitFor, so the child never blocks on a
                // full pipe waiting for this reader.
                while ((n = is.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
            p.waitFor();
            // The output is decoded with the platform default charset.
            return new String(out.toByteArray(), Charset.defaultCharset());
        } catch (Exception e) {
            // Any failure, including an interrupt during waitFor, is rethrown as an IOException
            // with the command text as its message.
            throw new IOException(cmd, e);
        }
    }

    /**
     * SNMPログを順次取得し、結合して保存します。<br>
     * @param communityName コミュニティー名
     * @param ip 装置IP
     * @param oids 複数OID群
     * @param outputDirectory SNMPログの保存先
     * @param destFileName SNMPログのファイル名
     * @param workingDirectory テンポラリフォルダ
     *
     * @throws IOException IO例外
     */
    public static final void execute(String communityName, String ip, List<String> oids, String outputDirectory, String destFileName, String workingDirectory) throws IOException {
        File destFile = new File(outputDirectory, destFileName);
        File tempFile = new File(workingDirectory, String.format("%s", UUID.randomUUID().toString()));

        String cmd = null;
        // SNMPデータをファイルに保存
        try {
            // oidごとにコマンドを実行し、一時ファイルに追記する
            for (String oid : oids) {
                cmd= String.format(SNMP_COMMAND_FORMAT_ADD, communityName, ip, oid
                                 , "\""+tempFile.getAbsolutePath()+"\""
                                   );
                log(cmd);
                // Redirect.appendTo creates the temp file on the first OID and appends later ones,
                // so the file holds each OID's output in list order.
                Process p = new ProcessBuilder(snmpwalkCommand(communityName, ip, oid))
                        .redirectOutput(ProcessBuilder.Redirect.appendTo(tempFile))
                        .start();
                // Each walk finishes before the next starts, which keeps outputs from interleaving
                // in the file.
                p.waitFor();
            }
        } catch (Exception e) {
            throw new IOException(cmd, e);
        }

        // SNMPファイルを取得
        try (FileInputStream fis = new FileInputStream(tempFile)) {
            // writeBinaryFile creates the destination folder if it is missing. With an empty OID
            // list no temp file exists, so opening it fails and an IOException with a null message
            // is thrown.
            FileUtil.writeBinaryFile(destFile, fis);
        } catch (IOException e) {
            throw new IOException(cmd, e);
        } finally {
            // The temp file is removed whether or not the copy succeeded.
            tempFile.delete();
        }
    }

    /** snmpwalkの起動引数 */
    private static List<String> snmpwalkCommand(String communityName, String ip, String oid) {
        // Each value is a separate process argument, so a community name or OID containing spaces
        // is passed as given, with no shell parsing.
        return Arrays.asList(AppData.FOLDER_EXT_RELATIVE_PATH + "snmpwalk"
                , "-v", "1", "-c", communityName, "-O", "nqe", "-L", "n", ip, oid);
    }

    /** ログ出力 */
    private static void log(String msg) {
        String timestamp = LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);
        // Printed to standard output with a local ISO timestamp, not through AppLogger.
        System.out.println(timestamp + " <runcmd> " + msg);
    }
}
