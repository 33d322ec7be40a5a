/*
 * Holds one device model's FTP connection settings together with the log folders to collect from
 * it. No setters exist: the no-argument constructor keeps the defaults below, and the full
 * constructor replaces every field at once.
 */
package com.velralio.device.log.collector.data;

import java.util.ArrayList;
import java.util.List;

public class FtpDeviceDef {
	String modelname = "";

    /** FTPポート番号 */
    private  int port = 55621;
    
    /** FTP接続ユーザー */
    private  String userName = null;
    
    /** FTP接続パスワード */
    private  String userPass = null;
    
    /** 接続タイムアウト */
    private  int conncetionTimeout = 30000;
    
    /** データタイムアウト */
    private  int dataTimeout = 1000;
    
    /** コレクタ参照のルートからのログの相対記録場所(固定値) */
    private List<LogFolderPathDef> paths = new ArrayList<>();   
    
    public String getModelname( ){
        return modelname;
    }
    public  int getPort( ){
        return port;
    }
    public  String getUserName( ){
        return userName;
    }
    public  String getUserPass( ){
        return userPass;
    }
    public  int getConncetionTimeout( ){
        return conncetionTimeout;
    }
    public  int getDataTimeout( ){
        return dataTimeout;
    }
    /**
     * Returns the stored list itself, and the full constructor keeps the caller's list as given,
     * so a change made through either reference shows up in both.
     */
    public List<LogFolderPathDef> getPaths( ){
        return paths;
    }
    
    public FtpDeviceDef( ) {
        super( );
    }
    
    public FtpDeviceDef(
           final String modelname
            , final int port
            , final String userName
            , final String userPass
            , final int conncetionTimeout
            , final int dataTimeout
            , final List<LogFolderPathDef> paths  ) {
        super( );
        this.modelname = modelname;
        this.port = port;
        this.userName = userName;
        this.userPass = userPass;
        this.conncetionTimeout = conncetionTimeout;
        this.dataTimeout = dataTimeout;
        this.paths = paths;        
    }
}
