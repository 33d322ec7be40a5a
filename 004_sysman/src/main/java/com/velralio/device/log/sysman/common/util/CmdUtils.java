/*
 * Runs an external command and returns its standard output as one string. On a nonzero exit code
 * it returns the exit code as text instead. The command line is first split by splitCommandLine,
 * using the Windows quoting rules, and passed to Runtime.exec as an argument array. A second
 * thread drains standard error while the caller's thread reads standard output. After the process
 * ends, the stderr thread is joined, and its lines are logged only when the command failed. An
 * interrupt while waiting is passed on as InterruptedIOException, with the thread's interrupt flag
 * set again.
 */
package com.velralio.device.log.sysman.common.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;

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
		// Passes an array, so quoted arguments with spaces such as "Internet Settings" reach the
		// process as one argument; exec(String) would split them at every space.
		Process process = runtime.exec(splitCommandLine(cmd));
		/**********************
		**　エラー出力は別スレッドで読み続ける
		**  (パイプが一杯になると子プロセスが止まり、標準出力も終わらないため)
		**/
		List<String> errorLines = new ArrayList<>();
		Thread errorReader = new Thread(() -> {
			try (
				   InputStream errorStream = process.getErrorStream();
				   InputStreamReader ir = new InputStreamReader(errorStream);
				   BufferedReader errorBuffered = new BufferedReader(ir)
				   ){
				String err = new String();
				while((err = errorBuffered.readLine()) != null)
				{
					errorLines.add(err);
				}
			}catch( IOException ex ) {
				logger.debug("cmd " + cmd + " error stream read error.");
			}
		});
		errorReader.start();
		/**********************
		**　標準出力を取得
		**/
		try (
			InputStream inputStream = process.getInputStream();
			InputStreamReader inputReader = new InputStreamReader( inputStream );
			BufferedReader br = new BufferedReader( inputReader ) ) {
			String vString;
			while ( ( vString = br.readLine() ) != null ) {
				// With withEnter false, lines are joined with no separator: lines "a" and "b" give
				// "ab", and with true they give "a\nb\n".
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
			// The join makes sure errorLines is complete and visible to this thread before the
			// loop below reads it.
			errorReader.join();
		}catch(InterruptedException ex)
		{
			// 割り込みは呼び出し元へ伝え、終了していないプロセスの終了コードは読まない
			Thread.currentThread().interrupt();
			throw new InterruptedIOException("cmd " + cmd + " interrupted.");
		}

		/**********************
		**リターンコード取得
		**/
		exitCode = process.exitValue();
		if( 0 != exitCode )
		{
			logger.debug("cmd " + cmd + " exec error.(" + exitCode + ")");
			// The output is discarded. For example, exit code 1 makes the method return "1", which
			// callers such as RegUtils check for.
			result = Integer.toString(exitCode);

			/**********************
			**　エラー出力を表示
			**/
			for (String err : errorLines) {
				logger.debug(err);
			}
		}
		return(result);
	}

	/*
	 * コマンドラインをWindowsと同じ規則で引数に分割する
	 * 空白で区切り、二重引用符で囲まれた部分は(引用符を除いて)一つの引数とする。
	 * 引用符の前の2n個の円記号はn個に、2n+1個の場合はn個と引用符そのものになる。
	 */
	static String[] splitCommandLine(String cmd) {
		// Example: reg add "HKCU\Soft ware" /v "a b" becomes [reg, add, HKCU\Soft ware, /v, a b].
		// A single backslash not before a quote is copied as it is.
		List<String> args = new ArrayList<>();
		StringBuilder current = new StringBuilder();
		boolean quoted = false;
		// Set by any quote, so "" yields an empty argument rather than nothing.
		boolean hasArg = false;
		for (int i = 0; i < cmd.length(); i++) {
			char c = cmd.charAt(i);
			if (c == '\\') {
				int count = 0;
				while (i < cmd.length() && cmd.charAt(i) == '\\') {
					count++;
					i++;
				}
				boolean beforeQuote = i < cmd.length() && cmd.charAt(i) == '"';
				// Example: \\\" gives count 3 before a quote, so one backslash and then a literal
				// quote are appended. \\" gives count 2, so one backslash, and the quote then
				// toggles quoting.
				current.append("\\".repeat(beforeQuote ? count / 2 : count));
				if (beforeQuote && count % 2 == 1) {
					// i is left on the escaped quote, so the loop's i++ skips it and it does not
					// toggle quoting.
					current.append('"');
				} else {
					// Steps back, because the inner loop has already moved i past the backslashes;
					// the loop's i++ then lands on the next character.
					i--;
				}
				hasArg = true;
			} else if (c == '"') {
				quoted = !quoted;
				hasArg = true;
			} else if ((c == ' ' || c == '\t') && !quoted) {
				// Runs of spaces or tabs outside quotes produce no empty arguments, because hasArg
				// is false after the first one.
				if (hasArg) {
					args.add(current.toString());
				}
				current.setLength(0);
				hasArg = false;
			} else {
				current.append(c);
				hasArg = true;
			}
		}
		if (hasArg) {
			args.add(current.toString());
		}
		return args.toArray(new String[0]);
	}
}
