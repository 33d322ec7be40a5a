/*
 * Carries the authentication server's verdict on a DC registration. decord parses the JSON reply
 * into AuthService.RegisterResultForm. When that form reports success, decord copies the shop ID,
 * the signed-dashboard flag and the redirect target into this object. The execute, success and
 * unexpected-error flags belong to APIResult and are set through its setters. Whenever parsing or
 * registration fails, the three fields keep their initial null or false values.
 */
package com.velralio.device.log.collector.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.velralio.device.log.collector.common.util.EncryptUtil;
import com.velralio.device.log.collector.webui.controller.AppLogger;

import java.io.IOException;

/**
 * DC認証が成功した際の、認証サーバーの検証結果のDTO.
 */
public class RegisterResult extends APIResult {

    private static AppLogger logger = new AppLogger(AuthResult.class);

    /*
     * shopId:検証結果が成功した場合の店舗ID
     */
    public String shopId = null;
    /*
     * isSignedDashboard:認証後のダッシュボード画面を開いているかどうか
     */
    public boolean isSignedDashboard = false;
    /*
     * redirectTo:ダッシュボード画面へのリダイレクト先
     */
    private String redirectTo = null;

    /**
     * コンストラクタ.
     *
     * @param execute
     * @param success
     */
    public RegisterResult(boolean execute, boolean success) {
        super(execute, success, false, false, false);
    }

    /**
     * コンストラクタ.
     *
     * @param execute
     * @param success
     * @param proxyError
     */
    public RegisterResult(boolean execute, boolean success, boolean proxyError) {
        // Same as the two-argument form, but proxyError is passed through as APIResult's fourth
        // argument.
        super(execute, success, false, proxyError, false);
    }

    /**
     * デフォルトコンストラクタ.
     */
    public RegisterResult() {
    }

    /**
     * 文字列を認証サーバーとのレスポンスとして変換する.
     *
     * @param answerJson 認証サーバーレスポンス文字列
     * @return 変換後結果のインスタンス
     */
    @Override
    public RegisterResult decord(String answerJson, boolean isSilentMode) {

        ObjectMapper mapper = new ObjectMapper();
        AuthService.RegisterResultForm registResultForm;

        // Json変換
        try {
            // A syntax or mapping failure surfaces as IOException from readValue and is caught
            // below. Execute is not set true in that case, which lets callers tell a malformed
            // reply apart from a refused registration.
            registResultForm = mapper.readValue(answerJson, AuthService.RegisterResultForm.class);
        } catch (IOException e) {
            if (!isSilentMode) {
                // RegisterResultForm形式に変換できません.戻り値のデータ内容を確認してください.[{jsonText}]
                logger.error("[E001-07] can not convert to RegisterResultForm.["
                        + EncryptUtil.encrypt(answerJson, isSilentMode) + "]", e);
            }
            super.setUnexpectedError(true);
            return this;
        }
        // Reaching here means the reply parsed, so execute is true whether or not the server
        // accepted the registration.
        super.setExecute(true);
        if (registResultForm.isSuccess()) {
            //レジスト成功
            super.setSuccess(true);
            shopId = registResultForm.getShopId();
            isSignedDashboard = registResultForm.isSignedDashboard();
            redirectTo = registResultForm.getRedirectTo();
            return this;
        }

        // A refusal leaves success untouched and shopId null; silent mode only decides whether the
        // raw reply is logged.
        if (!isSilentMode) {
            logger.error("[E001-07] DC regist failed. [" + EncryptUtil.encrypt(answerJson, isSilentMode) + "]");
        }
        return this;
    }

    public String getShopId() {
        return shopId;
    }

    public boolean isSignedDashboard() {
        return isSignedDashboard;
    }

    public String getRedirectTo() {
        return redirectTo;
    }
}
