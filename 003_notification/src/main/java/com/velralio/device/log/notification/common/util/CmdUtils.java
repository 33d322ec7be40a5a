/*
 * Runs an external program and returns its standard output as one string, or the exit code as text
 * when the program ends with a non-zero code. The string overload splits a command line into
 * arguments and hands them to the array overload. That overload starts the process and reads
 * standard output while a second thread drains standard error. It then waits for both before
 * reading the exit code.
 */
package com.velralio.device.log.notification.common.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import lombok.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CmdUtils {

	private static Logger logger = LoggerFactory.getLogger(RegUtils.class);

	/*
	 * コマンド処理
	 * @param コマンド
	 * @param 改行コードを付加するか
	 * @return 実行結果 or 終了コード
	 */
	public static String cmdExecString(@NonNull String cmd, boolean withEnter) {
		// Splits at whitespace with no quote handling, so "reg query K /v V" becomes five
		// arguments.
		StringTokenizer st = new StringTokenizer(cmd);
		String[] cmdArray = new String[st.countTokens()];
		for (int i = 0; st.hasMoreTokens(); i++) {
			cmdArray[i] = st.nextToken();
		}
		return cmdExecString(cmdArray, withEnter);
	}

	/*
	 * コマンド処理(引数を個別に渡す)
	 * @param コマンドと引数
	 * @param 改行コードを付加するか
	 * @return 実行結果 or 終了コード
	 */
	static String cmdExecString(@NonNull String[] cmdArray, boolean withEnter) {

		String cmd = String.join(" ", cmdArray);
		int exitCode = 0;
		String result = new String();
		try {
			logger.debug("cmd = [" + cmd + "] execute");
			Runtime rt = Runtime.getRuntime();
			Process p = rt.exec(cmdArray);
			// エラー出力は別スレッドで読み続ける(パイプが一杯になると子プロセスが止まり、標準出力も終わらない)
			List<String> errorLines = new ArrayList<>();
			Thread errorReader = new Thread(() -> {
				try (BufferedReader ebr = new BufferedReader(new InputStreamReader(p.getErrorStream()))) {
					String er;
					while ((er = ebr.readLine()) != null) {
						errorLines.add(er);
					}
				} catch (IOException e) {
					logger.debug("cmd " + cmd + " error stream read error.");
				}
			});
			errorReader.start();

			String r; //実行結果受け取り
			try (InputStream is = p.getInputStream();
					InputStreamReader isr = new InputStreamReader(is);
					BufferedReader br = new BufferedReader(isr)) {
				while ((r = br.readLine()) != null) {
					// With withEnter false, output lines "a" and "b" give "ab"; with true they
					// give "a\nb\n".
					result = result + (false == withEnter ? r : (r + "\n"));
				}
			}

			// バッチの終了を待つ
			try {
				p.waitFor();
				// Joining the reader thread before the loop below lets this thread read errorLines
				// only after every line has been added.
				errorReader.join();
			} catch (InterruptedException e2) {
				// 割り込みは呼び出し元へ伝え、終了していないプロセスの終了コードは読まない
				Thread.currentThread().interrupt();
				// This exception is an IOException, so the catch at the end of this method takes
				// it and the output read so far is returned.
				throw new InterruptedIOException("cmd " + cmd + " interrupted.");
			}

			exitCode = p.exitValue(); 	//cmd側の処理結果成功失敗を取得 0:成功
			if (exitCode != 0) {
				logger.debug("cmd " + cmd + " exec error.(" + exitCode + ")");
				result = Integer.toString(exitCode);				//エラーコードを渡す

				//デバッグ用
				for (String er : errorLines) {
					logger.debug(er);
				}

			}
		} catch (IOException ex) {
			// On a start or read failure the result is whatever was read before it, or the empty
			// string if nothing was.
			ex.printStackTrace();
		}

		return result;
	}
}
