package com.velralio.device.log.notification.common.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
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
		// Splits on whitespace only, so an argument containing spaces (such as a quoted registry
		// key) becomes several tokens and its quote characters are passed through unchanged.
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
		int rr = 0;
		String rv = new String();
		try {
			logger.debug("cmd = [" + cmd + "] execute");
			Runtime rt = Runtime.getRuntime();
			Process p = rt.exec(cmdArray);
			InputStream is = p.getInputStream();
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);

			String r; //実行結果受け取り
			while ((r = br.readLine()) != null) {
				// Without withEnter the line breaks are dropped and lines are joined with no
				// separator.
				rv = rv + (false == withEnter ? r : (r + "\n"));
			}
			br.close();

			// バッチの終了を待つ
			try {
				// Standard output is read to the end before waiting, so the process cannot block
				// on a full output pipe before exit.
				p.waitFor();
			} catch (InterruptedException e2) {
				e2.printStackTrace();
			}

			rr = p.exitValue(); 	//cmd側の処理結果成功失敗を取得 0:成功
			if (rr != 0) {
				logger.debug("cmd " + cmd + " exec error.(" + rr + ")");
				// On a nonzero exit the collected output is replaced by the exit code as text, for
				// example "1", which is what callers compare against.
				rv = Integer.toString(rr);				//エラーコードを渡す

				is = p.getErrorStream();
				isr = new InputStreamReader(is);
				br = new BufferedReader(isr);

				//デバッグ用
				while ((r = br.readLine()) != null) {
					logger.debug(r);
				}

				br.close();

			}
		} catch (IOException ex) {
			// On IOException the result is whatever was read so far, often the empty string, and
			// never null.
			ex.printStackTrace();
		}

		return rv;
	}
}
