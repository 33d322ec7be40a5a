/*
 * Holds the outcome of a firmware update check answer from the server. decord parses the JSON
 * reply into AuthService.FwUpdateCheckResultForm. Only when that form reports success does it copy
 * the update file location, update timing and serial list into this object. The execute, success
 * and unexpected-error flags live in APIResult and are set here through its setters, so callers
 * read those flags first; the three getters stay null on any failure.
 */
package com.velralio.device.log.collector.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.velralio.device.log.collector.common.util.EncryptUtil;
import com.velralio.device.log.collector.webui.controller.AppLogger;

import java.io.IOException;
import java.util.List;

public class FwUpdateCheckResult extends APIResult {
    private static AppLogger logger = new AppLogger(AuthResult.class);

    private AuthService.S3PathForm updateFile = null;
    private Integer updateTiming = null;
    private List<String> serials = null;

    /**
     * Builds a result directly without parsing, passing false for APIResult's third and fifth
     * arguments; the three-argument form also passes proxyError as the fourth.
     */
    public FwUpdateCheckResult(boolean execute, boolean success) {
        super(execute, success, false, false, false);
    }

    public FwUpdateCheckResult(boolean execute, boolean success, boolean proxyError) {
        super(execute, success, false, proxyError, false);
    }

    /**
     * デフォルトコンストラクタ.
     */
    public FwUpdateCheckResult() {
    }

    @Override
    public FwUpdateCheckResult decord(String answerJson, boolean isSilentMode) {

        ObjectMapper mapper = new ObjectMapper();
        AuthService.FwUpdateCheckResultForm resultForm;

        // Json変換
        try {
            resultForm = mapper.readValue(answerJson, AuthService.FwUpdateCheckResultForm.class);
        } catch (IOException e) {
            if (!isSilentMode) {
                // RegisterResultForm形式に変換できません.戻り値のデータ内容を確認してください.[{jsonText}]
                logger.error("[E001-07] can not convert to RegisterResultForm.["
                        + EncryptUtil.encrypt(answerJson, isSilentMode) + "]", e);
            }
            super.setUnexpectedError(true);
            return this;
        }
        super.setExecute(true);
        if (resultForm.isSuccess()) {
            //チェック成功
            super.setSuccess(true);
            updateTiming = resultForm.getUpdateTiming();
            updateFile = resultForm.getUpdateFile();
            serials = resultForm.getSerials();
            return this;
        }

        // A parsed but refused reply leaves success untouched and the fields null; silent mode
        // only suppresses the log line.
        if (!isSilentMode) {
            logger.error("[E001-07] DC regist failed. [" + EncryptUtil.encrypt(answerJson, isSilentMode) + "]");
        }
        return this;
    }

    public AuthService.S3PathForm getUpdateFile() {
        return updateFile;
    }

    public Integer getUpdateTiming() {
        return updateTiming;
    }

    public List<String> getSerials() {
        return serials;
    }
}
