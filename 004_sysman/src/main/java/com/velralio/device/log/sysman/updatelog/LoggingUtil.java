/*
 * Records the outcome of an update as a JSON file on disk. A caller either passes the result code,
 * target version, message and exception to the four-argument logging method, or stores them first
 * through the setters and then calls the no-argument form, which reads those fields. The result is
 * packed into an UpdateResultForm, stamped with the clock's epoch second, serialized through
 * JsonUtil and written to a file named after that second, under the data top directory.
 */
package com.velralio.device.log.sysman.updatelog;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.velralio.device.log.sysman.common.util.AppLogger;
import com.velralio.device.log.sysman.common.util.JsonUtil;
import com.velralio.device.log.sysman.data.AppData;
import com.velralio.device.log.sysman.data.InquilyCode;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Clock;
import java.time.Instant;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * アップデート結果を保存するユーティリティ
 */
@Component 
public class LoggingUtil {
    private static AppLogger logger = new AppLogger(LoggingUtil.class);

    /**
     * Separator placed between the message, the exception message and the stack trace in the log
     * text; it is fixed to CRLF whatever the platform.
     */
    private static final String CR = "\r\n";

    @Autowired
    JsonUtil json;

    @Autowired
    AppData appData;

    /**
     * Subfolder, relative to appData's data top directory, where result files are written; it is
     * joined to that directory with Paths.get in loggingImpl.
     */
    @Value("${path.update.log.folder}")
    private String UPDATE_LOG_FOLDER_PATH = "";

    private String       message;
    private Exception    reasonException;
    private InquilyCode  reason;
    private String       toBeVersion;
    /**
     * Source of the file timestamp; setMyClock can replace it, so a fixed clock gives a
     * predictable file name.
     */
    private Clock        myClock        = Clock.systemUTC();

    /**
     * アップデートの結果を記録します.
     *
     * @param code 結果要因インスタンス
     * @param toBeVersion アップデート後のバージョン
     * @param message メッセージ文字列
     * @param reasonException 失敗要因例外
     */
    public void logging( final InquilyCode code , final String toBeVersion , final String message , final Exception reasonException ){
        UpdateResultForm jsonObject = new UpdateResultForm();
        // Only this one code marks the result as a success; any other code records false. code
        // must not be null, because getCode is called on it next.
        jsonObject.setSuccess( code==InquilyCode.UPDATE_SUCCESS_SYSMAN_SUCCESS );
        jsonObject.setToBeVersion(toBeVersion);
        jsonObject.setInquiryCode(code.getCode());
        jsonObject.setLog( getLogComponent( message , reasonException ) );
        loggingImpl( jsonObject );

    }
    public void logging( ){
        // Uses whatever the setters last stored, so these fields are state shared between the
        // calls that set them and this one; any field never set is passed on as null.
        logging( reason , toBeVersion , message , reasonException );

    }

    /**
     * エラーログ文字列を作成します.
     * @param message メッセージ
     * @param reasonException 例外
     * @return エラーログ文字列
     */
    private String getLogComponent( final String message , final Exception reasonException ){
        // Without an exception the message is returned alone, possibly null. With one, the result
        // is the message, CRLF, the exception message (empty when it is null), CRLF, then the full
        // printed stack trace.
        if( reasonException != null ){

            String errmsg = reasonException.getMessage();
            if( errmsg == null ) errmsg = "" ;
            return message + CR  + errmsg + CR + toStringFromStackTrace(reasonException);

        }
        return message;
    }

    public String getLogComponent( ){
        return getLogComponent( message , reasonException );
    }


    /**
     * アップデートの情報をJSON形式でログに記録します.
     * @param jsonObject JSON形式に変換されるオブジェクト
     */
    private void loggingImpl( final UpdateResultForm jsonObject ){
        // Seconds, not milliseconds: with a clock at epoch second 1000 the form gets timestamp
        // "1000" and the file is dc_update_1000.log. Two calls in the same second open the same
        // file, and the later write replaces the earlier content.
        Long timestamp = Instant.now( myClock ).getEpochSecond();
        String timestampStr = String.valueOf( timestamp );
        jsonObject.setTimestamp( timestampStr );
        String jsonData = null ;
        try {
            jsonData = json.toString(jsonObject);
        } catch (JsonProcessingException e) {
            logger.error( "[E006-13] Json toString error. logging is failed." , e );
            // Nothing is written when serialization fails; the error is only logged.
            return ;
        }

        // フォルダがなければ作成する
        Path logFolderPath = Paths.get( appData.getDataTopDirectory() ,  UPDATE_LOG_FOLDER_PATH );
        try {
            // A failure here is only logged at info level and the method goes on; the write below
            // reports any error that follows from it.
            Files.createDirectories( logFolderPath );
        } catch (IOException e) {
            String errmsg = e.getMessage();
            logger.info("ensureLogFolder: failed. " + ( errmsg == null ? "null" : errmsg ) );
        }

        // ログファイルにアップデートの状態を記録
        Path logFilePath = logFolderPath.resolve( "dc_update_" + timestampStr + ".log");
        // Writes the JSON as UTF-8; try-with-resources closes the writer even when the write
        // throws.
        try( BufferedWriter bw = Files.newBufferedWriter( logFilePath , StandardCharsets.UTF_8 );){
            bw.write( jsonData );
            bw.flush();
        }catch( IOException e ){
            logger.error( "[E006-01] download log file create error. logging is failed." , e );
            return ;
        }
    }

    /**
     * Captures the printStackTrace output, including any causes, in a string instead of sending it
     * to stderr.
     */
    private static String toStringFromStackTrace( final Exception e ){
        StringWriter sw = new StringWriter();
        PrintWriter  pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    public void setMessage( final String message ) {
        this.message = message;
    }
    public void setReasonException( final Exception reasonException ) {
        this.reasonException = reasonException;
    }
    public void setReason( final InquilyCode reason ) {
        this.reason = reason;
    }
    public void setToBeVersion(final String toBeVersion) {
        this.toBeVersion = toBeVersion;
    }
    public void setMyClock( final Clock myClock ) {
        this.myClock = myClock;
    }
}
