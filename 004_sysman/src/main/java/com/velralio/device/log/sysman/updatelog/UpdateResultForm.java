/*
 * Holds one update result in five fields for JSON serialization: a success flag, the inquiry code
 * string, the target version, the timestamp and the log text. LoggingUtil fills it through the
 * no-argument constructor and the setters, while the five-argument constructor sets every field at
 * once.
 */
package com.velralio.device.log.sysman.updatelog;

/**
 * アップデート結果テンプレート
 */
public class UpdateResultForm  {

    /**
     * Defaults to false, so a form whose flag is never set reads as a failure.
     */
    private boolean  success        = false;
    private String   inquiryCode    = null;
    private String   toBeVersion    = null;
    /**
     * Epoch seconds as a decimal string, set by LoggingUtil just before serialization.
     */
    private String   timestamp      = null;
    /**
     * The message, optionally followed by the exception text and stack trace, joined with CRLF.
     */
    private String   log            = null;

    public boolean isSuccess	     ( ) { return success;     }
    public String  getInquiryCode    ( ) { return inquiryCode; }
    public String  getToBeVersion    ( ) { return toBeVersion; }
    public String  getTimestamp      ( ) { return timestamp;   }
    public String  getLog            ( ) { return log;         }

    public void    setSuccess        (final boolean success)        { this.success     = success     ; }
    public void    setInquiryCode    (final String  inquiryCode)    { this.inquiryCode = inquiryCode ; }
    public void    setToBeVersion    (final String  toBeVersion)    { this.toBeVersion = toBeVersion ; }
    public void    setTimestamp      (final String  timestamp)      { this.timestamp   = timestamp   ; }
    public void    setLog            (final String  log)            { this.log         = log         ; }

    public UpdateResultForm() {
    	
    };
    public UpdateResultForm(
            final boolean success,
            final String  inquiryCode,
            final String  toBeVersion,
            final String  timestamp,
            final String  log) {

        this.success     = success;
        this.inquiryCode = inquiryCode;
        this.toBeVersion = toBeVersion;
        this.timestamp   = timestamp;
        this.log         = log;
    }
}
