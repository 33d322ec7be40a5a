package com.velralio.device.log.downloader.common.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import lombok.NonNull;

public class CmdUtils {
	private static AppLogger logger = new AppLogger(CmdUtils.class);

	/*
	 * コマンド実行処理
	 * 正常終了時は標準出力、異常終了時は終了コードを返す
	 */
	public static String cmdExecString(@NonNull String cmd, boolean withEnter)throws IOException
	{
		int exitCode = 0;
		String result = new String();
		StringBuffer sb = new StringBuffer();

		logger.debug("cmd = [" + cmd + "] execute");
		Runtime runtime = Runtime.getRuntime();
		Process process = runtime.exec(cmd);
		/**********************
		**　標準出力を取得
		**/
		try (
			InputStream inputStream = process.getInputStream();
			InputStreamReader inputReader = new InputStreamReader( inputStream );
			BufferedReader br = new BufferedReader( inputReader ) ) {
			String vString;
			while ( ( vString = br.readLine() ) != null ) {
				sb.append( false == withEnter ? vString : vString + "\n" );
			}
		}catch(IOException e){
			throw e;
		}
		result = sb.toString();

		/**********************
		**　プロセス終了待ち
		**/
		try{
			process.waitFor();
		}catch(InterruptedException ex)
		{
			ex.printStackTrace();
		}

		/**********************
		**リターンコード取得
		**/
		exitCode = process.exitValue();
		if( 0 != exitCode )
		{
			logger.debug("cmd " + cmd + " exec error.(" + exitCode + ")");
			result = Integer.toString(exitCode);

			/**********************
			**　エラー出力を表示
			**/
			try (
				   InputStream errorStream = process.getErrorStream();
				   InputStreamReader ir = new InputStreamReader(errorStream);
				   BufferedReader errorBuffered = new BufferedReader(ir)
				   ){
				String err = new String();
				while((err = errorBuffered.readLine()) != null)
				{
					logger.debug(err);
				}
			}catch( IOException ex ) {
				throw ex;
			}
		}
		return(result);
	}
}
