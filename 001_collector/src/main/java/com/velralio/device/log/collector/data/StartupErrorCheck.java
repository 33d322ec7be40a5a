/*
 * Gathers four startup failure flags that begin false and are set one by one as each startup step
 * reports; isStartupError is true as soon as any one is set, and calling a setter with false
 * clears only that flag.
 */
package com.velralio.device.log.collector.data;

/**
 * 起動時のエラー有無(初期化, プロキシ情報, サイン情報, ホットフォルダ情報)
 */
public class StartupErrorCheck {
	private boolean initializeError = false;
	private boolean proxyInfoError = false;
	private boolean signInfoError = false;
	private boolean hotFolderInfoError = false;

	public void setInitializeError(boolean initializeError) {
		this.initializeError = initializeError;
	}

	public void setProxyInfoError(boolean proxyInfoError) {
		this.proxyInfoError = proxyInfoError;
	}

	public void setSignInfoError(boolean signInfoError) {
		this.signInfoError = signInfoError;
	}

	public void setHotFolderInfoError(boolean hotFolderInfoError) {
		this.hotFolderInfoError = hotFolderInfoError;
	}

	/**
	 * @return いずれかのエラーがあればtrue
	 */
	public boolean isStartupError() {
		return initializeError || proxyInfoError || signInfoError || hotFolderInfoError;
	}
}
