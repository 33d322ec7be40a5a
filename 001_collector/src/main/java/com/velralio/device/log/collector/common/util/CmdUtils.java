package com.velralio.device.log.collector.common.util;

import com.velralio.device.log.collector.webui.controller.AppLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import lombok.NonNull;

public class CmdUtils {
	private static AppLogger logger = new AppLogger(RegUtils.class);
	
	/**
	 * cmd実行を行う(実行結果をStringで返す)
	 * @param cmd 実行するコマンド(ref:cmd /?)
	 * @param withEnter 出力の各行に改行を付けるかどうか
	 * @return 実行結果文字列(異常終了時は終了コード)
	 * @throws IOException 
	 */
	public static String cmdExecString(@NonNull String cmd, boolean withEnter) throws IOException {
		
		int rr = 0;
		String rv = new String();
		StringBuffer sb = new StringBuffer();
		
		logger.debug("cmd = [" + cmd + "] execute");
		
		Runtime rt = Runtime.getRuntime();
		Process p = rt.exec(cmd);
		
		InputStream is = p.getInputStream() ;
		
		try(	
				InputStreamReader isr = new InputStreamReader(is);
				BufferedReader br = new BufferedReader(isr);
		) {
			String r;
			while((r = br.readLine()) != null) {
				sb.append((false == withEnter) ? r : r + "\n");					
			}
		}
		
		rv = sb.toString();
		
		try {
			p.waitFor();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		rr = p.exitValue();
		if (0 != rr) {
			logger.debug("cmd " + cmd + " exec error.(" + rr + ")");
			rv = Integer.toString(rr);
			InputStream eis = p.getErrorStream() ;
			
			try(
					InputStreamReader eisr = new InputStreamReader(eis);
					BufferedReader ebr = new BufferedReader(eisr);
			) {
				String r;

				while ((r = ebr.readLine()) != null) {		
					logger.debug(r);
			  }
			}
		}
		
		return rv;
	}

	/**
	 * cmd実行を行う(出力は捨て、終了を待つ)
	 * @param cmd 実行するコマンド(空白で区切る)
	 * @return 終了コード
	 */
	public static int cmdExec(@NonNull String cmd) throws IOException, InterruptedException {
		logger.debug("cmd = [" + cmd + "] execute");
		StringTokenizer st = new StringTokenizer(cmd);
		List<String> cmdList = new ArrayList<>();
		while (st.hasMoreTokens()) {
			cmdList.add(st.nextToken());
		}
		Process p = new ProcessBuilder(cmdList).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		return p.waitFor();
	}
}
