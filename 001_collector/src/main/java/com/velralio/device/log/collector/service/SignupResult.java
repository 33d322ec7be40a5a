/*
 * Holds five flags describing one sign-up attempt. decord parses the server's JSON reply to set
 * execute, success or unexpectedError, while connectError and proxyError change only through the
 * constructor or setters. decord returns the same instance, so a caller can create, decode and
 * read flags in one chain. Flags start false under the no-argument constructor.
 */
package com.velralio.device.log.collector.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.velralio.device.log.collector.common.util.EncryptUtil;
import com.velralio.device.log.collector.webui.controller.AppLogger;

import java.io.IOException;

/**
 * ログ収集サービスシステムへの登録結果。サーバーから返されたJSONデータをデシリアライズして更新する。
 */
public class SignupResult {

	private static AppLogger logger = new AppLogger(SignupResult.class);

	private boolean execute = false;
	private boolean success = false;
	private boolean connectError = false;
	private boolean proxyError = false;
	private boolean unexpectedError = false;

	/**
	 * ログ収集サービスシステムへのサインアップ要求実行リクエストへの応答を処理します。
	 * @param answerJson ログ収集サービスシステムへサインアップ要求実行リクエストした際の応答のJSON文字列
	 * @param isSilentMode trueならサイレントモード、falseならサイレントモードでない
	 * @return このオブジェクト。応答をパースできなかった場合、unexpectedErrorフラグをtrueにして返します。
	 */
	public SignupResult decord(String answerJson, boolean isSilentMode) {
		// Flags are only ever set to true here, never cleared, so calling decord on an instance
		// that already has flags keeps them.
		ObjectMapper object = new ObjectMapper();
		AuthService.SignupResultForm signupResultForm = null;
		try {
			signupResultForm = object.readValue(answerJson, AuthService.SignupResultForm.class);
		} catch (IOException e) {
			if (!isSilentMode) {
				logger.error("[E001-07] can not convert to SignupResultForm.[" + EncryptUtil.encrypt(answerJson, isSilentMode) + "]", e);
			}
			unexpectedError = true;
			return this;
		}

		// execute marks that a reply was parsed, whatever its success value. A parsed reply with
		// success false leaves success false and sets no error flag.
		execute = true;

		if (signupResultForm.isSuccess()) {
			success = true;
		} else {
			if (!isSilentMode) {
				logger.error("[E001-07] Signup failed. [" + EncryptUtil.encrypt(answerJson, isSilentMode) + "]");
			}

		}
		return this;
	}

	/**
	 * コンストラクタ。
	 * @param execute 初期executeフラグ
	 * @param success 初期successフラグ
	 * @param connectError 初期connectErrorフラグ
	 * @param proxyError 初期proxyErrorフラグ
	 * @param unexpectedError 初期unexpectedErrorフラグ
	 */
	public SignupResult(final boolean execute, final boolean success, final boolean connectError,
			final boolean proxyError, final boolean unexpectedError) {
		super();
		this.execute = execute;
		this.success = success;
		this.connectError = connectError;
		this.proxyError = proxyError;
		this.unexpectedError = unexpectedError;
	}

	/**
	 * 標準コンストラクタ
	 */
	public SignupResult() {
		// nothing to do
	}

	/**
	 * 登録が実行されたかどうかを示す。
	 * @return 登録が実行されたかフラグ
	 */
	public boolean isExecute() {
		return this.execute;
	}

	/**
	 * 登録に成功したかどうかを示す。
	 * @return 登録成功フラグ
	 */
	public boolean isSuccess() {
		return this.success;
	}

	/**
	 * 実行時に接続に失敗したかどうかを示す。
	 * @return 接続エラーフラグ
	 */
	public boolean isConnectError() {
		return this.connectError;
	}

	/**
	 * プロキシでエラーが発生したかどうかを示す。
	 * @return プロキシエラーフラグ
	 */
	public boolean isProxyError() {
		return this.proxyError;
	}

	/**
	 * 不慮のエラーが発生したかどうかを示す。
	 * @return 不慮のエラーフラグ
	 */
	public boolean isUnexpectedError() {
		return this.unexpectedError;
	}

	public void setExecute(final boolean execute) {
		this.execute = execute;
	}

	public void setSuccess(final boolean success) {
		this.success = success;
	}

	public void setConnectError(final boolean connectError) {
		this.connectError = connectError;
	}

	public void setProxyError(final boolean proxyError) {
		this.proxyError = proxyError;
	}

	public void setUnexpectedError(final boolean unexpectedError) {
		this.unexpectedError = unexpectedError;
	}

	public String toString() {
		// Lists all five flags in declaration order, e.g. SignupResult(execute=true,
		// success=false, connectError=false, proxyError=false, unexpectedError=false) for a parsed
		// but failed reply.
		return "SignupResult(execute=" + this.isExecute() + ", success=" + this.isSuccess() + ", connectError=" + this.isConnectError() + ", proxyError=" + this.isProxyError() + ", unexpectedError=" + this.isUnexpectedError() + ")";
	}
}
