/*
 * Runs external commands and either returns their standard output as text or discards all output
 * and returns the exit status. The String overload splits the command line on whitespace and hands
 * the pieces to the array overload. The array overload reads standard output on the calling thread
 * while a second thread reads standard error, then waits for both before reading the exit code. On
 * a nonzero exit the returned text becomes the exit code, and the buffered error lines are logged
 * at debug level.
 */
package com.velralio.device.log.collector.common.util;

import com.velralio.device.log.collector.webui.controller.AppLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;

import lombok.NonNull;

public class CmdUtils {
	private static AppLogger logger = new AppLogger(RegUtils.class);
	
	/**
	 * cmd実行を行う(実行結果をStringで返す)
	 * @param cmd 実行するコマンド(空白で区切る。ref:cmd /?)
	 * @param withEnter 出力の各行に改行を付けるかどうか
	 * @return 実行結果文字列(異常終了時は終了コード)
	 * @throws IOException 
	 */
	public static String cmdExecString(@NonNull String cmd, boolean withEnter) throws IOException {
		// Trimming first avoids an empty leading token, so "  dir   /b " becomes ["dir", "/b"]; an
		// argument that itself contains spaces is split too and needs the array overload.
		return cmdExecString(cmd.trim().split("\\s+"), withEnter);
	}

	/**
	 * cmd実行を行う(実行結果をStringで返す)
	 * @param cmd 実行するコマンドと引数(各要素を1つの引数として渡す)
	 * @param withEnter 出力の各行に改行を付けるかどうか
	 * @return 実行結果文字列(異常終了時は終了コード)
	 * @throws IOException 
	 */
	public static String cmdExecString(@NonNull String[] cmd, boolean withEnter) throws IOException {
		
		int exitCode = 0;
		String result = new String();
		StringBuffer sb = new StringBuffer();
		String cmdLine = String.join(" ", cmd);
		
		logger.debug("cmd = [" + cmdLine + "] execute");
		
		Runtime rt = Runtime.getRuntime();
		// Each array element is passed as one argument, with no shell parsing.
		Process p = rt.exec(cmd);
		
		// 標準エラーは別スレッドで読み続ける(パイプが一杯になると子プロセスが止まり、標準出力も終わらない)
		List<String> errorLines = new ArrayList<>();
		Thread errorReader = new Thread(() -> {
			try(
					InputStreamReader eisr = new InputStreamReader(p.getErrorStream());
					BufferedReader ebr = new BufferedReader(eisr);
			) {
				String r;

				while ((r = ebr.readLine()) != null) {		
					errorLines.add(r);
			  }
			} catch (IOException e) {
				logger.debug("cmd " + cmdLine + " error stream read error.");
			}
		});
		errorReader.start();
		
		InputStream is = p.getInputStream() ;
		
		try(	
				InputStreamReader isr = new InputStreamReader(is);
				BufferedReader br = new BufferedReader(isr);
		) {
			String r;
			while((r = br.readLine()) != null) {
				// Without withEnter the lines run together: "a" and "b" give "ab"; with it they
				// give "a\nb\n".
				sb.append((false == withEnter) ? r : r + "\n");					
			}
		}
		
		result = sb.toString();
		
		try {
			p.waitFor();
			// The error list is not synchronized, and join makes the reader thread's additions
			// visible here before the list is logged below.
			errorReader.join();
		} catch (InterruptedException e) {
			// 割り込みは呼び出し元へ伝え、終了していないプロセスの終了コードは読まない
			Thread.currentThread().interrupt();
			throw new InterruptedIOException("cmd " + cmdLine + " interrupted.");
		}
		
		exitCode = p.exitValue();
		if (0 != exitCode) {
			logger.debug("cmd " + cmdLine + " exec error.(" + exitCode + ")");
			// The collected output is dropped, so exit code 2 returns "2".
			result = Integer.toString(exitCode);
			for (String r : errorLines) {
				logger.debug(r);
			}
		}
		
		return result;
	}

	/**
	 * cmd実行を行う(出力は捨て、終了を待つ)
	 * @param cmd 実行するコマンドと引数(各要素を1つの引数として渡す)
	 * @return 終了コード
	 */
	public static int cmdExec(@NonNull String[] cmd) throws IOException, InterruptedException {
		logger.debug("cmd = [" + String.join(" ", cmd) + "] execute");
		// Merging standard error into the discarded output means neither pipe can fill and stall
		// the child.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		return p.waitFor();
	}
}
