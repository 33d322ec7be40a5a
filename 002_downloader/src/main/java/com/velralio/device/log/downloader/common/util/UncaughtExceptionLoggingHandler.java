/*
 * Logs any uncaught exception at error level together with the thread's description, then hands it
 * on to the wrapped handler.
 */
package com.velralio.device.log.downloader.common.util;

/**
 * 未捕捉の例外をログ出力し、親ハンドラへ渡すクラス.
 */
public class UncaughtExceptionLoggingHandler implements Thread.UncaughtExceptionHandler {

	private final Thread.UncaughtExceptionHandler parent;
	private static AppLogger logger = new AppLogger(UncaughtExceptionLoggingHandler.class);

	/**
	 * コンストラクタ.
	 *
	 * @param parentHandler
	 *            親ハンドラ
	 */
	public UncaughtExceptionLoggingHandler(final Thread.UncaughtExceptionHandler parentHandler) {
		this.parent = parentHandler;
	}

	@Override
	public void uncaughtException(final Thread t, final Throwable e) {
		final String threadId = (t == null) ? "" : t.toString();

		logger.error("Uncaught Exception in thread " + threadId, e);

		// With a null parent, the exception is only logged.
		if (this.parent != null) {
			this.parent.uncaughtException(t, e);
		}
	}
}
