/*
 * Holds one device model's HTTP connection settings: port, two timeouts, a retry count with its
 * interval, and a single log folder. Fields are set only by construction. The no-argument form
 * keeps the defaults, including a folder entry whose path and type are both null.
 */
package com.velralio.device.log.collector.data;

public class HttpDeviceDef {
	/**
	 * Package-private, so other classes in this package can read or assign modelname directly.
	 */
	String modelname = "";

    /** ポート番号 */
    private  int port = 80;
    
    /** 接続タイムアウト */
    private  int conncetionTimeout = 20000;
    
    /** データタイムアウト */
    private  int dataTimeout = 300000;
    
    /** リトライ回数 */
    private  int retryCount = 3;

    /** リトライ間隔 */
    private  int retryInterval = 300000;

    /** コレクタ参照のルートからのログの相対記録場所(固定値) */
    private LogFolderPathDef paths = new LogFolderPathDef();
    
    public String getModelname( ){
        return modelname;
    }
    public  int getPort( ){
        return port;
    }
    public  int getConncetionTimeout( ){
        return conncetionTimeout;
    }
    public  int getDataTimeout( ){
        return dataTimeout;
    }
    
    public  int getRetryCount() {
        return retryCount;
    }
    public  int getRetryInterval() {
        return retryInterval;
    }
    
    public LogFolderPathDef getPaths( ){
        return paths;
    }
    
    public HttpDeviceDef( ) {
        super( );
    }
    
    public HttpDeviceDef(
           final String modelname
            , final int port
            , final int conncetionTimeout
            , final int dataTimeout
            , final int retryCount
            , final int retryInterval 
            , final LogFolderPathDef paths ) {
        super( );
        this.modelname = modelname;
        this.port = port;
        this.conncetionTimeout = conncetionTimeout;
        this.dataTimeout = dataTimeout;
        this.retryCount = retryCount;
        this.retryInterval = retryInterval;
        this.paths = paths;        
    }
}
