/*
 * Pairs a log folder path with its log type; both are fixed at construction, and the no-argument
 * constructor leaves both null.
 */
package com.velralio.device.log.collector.data;

public class LogFolderPathDef {
    
    /** コレクタ参照のルートからのログの相対記録場所(固定値) */
	private  String directoryPath;

    /** ログタイプ(デバイスログ（CSV以外）、CSVのみ区別するため使用) */
	private  String logtype;
    
    public  String getDirectoryPath( ){
        return directoryPath;
    }
    public String getLogtype( ){
        return logtype;
    }
    
    public LogFolderPathDef( ) {
        super( );
    }
    
    public LogFolderPathDef(
             final String directoryPath
            , final String logtype  ) {
        super( );
        this.directoryPath = directoryPath;
        this.logtype = logtype;        
    }
}
