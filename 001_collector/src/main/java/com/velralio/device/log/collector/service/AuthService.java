/*
 * Checks a user's login against Amazon Cognito and talks to an authentication server over HTTP. A
 * refresh token is exchanged through Cognito, either just to confirm it is still accepted
 * (cognitoAuth) or to obtain temporary identity-pool credentials (getCredentials, which delegates
 * to implGetCredentials). Every Cognito call builds a new client configured from ProxyInfoService
 * and shuts it down afterwards. JSON POSTs to the configured server URLs go through authImpl,
 * which records connection, proxy or decoded outcomes in an APIResult subtype;
 * errorHandleAuthServiceResult then maps that result to one of three codes. On an HTTP 407 from
 * Cognito the proxy method is switched once and the call is retried, and the silent flag only
 * suppresses error logging, never dialogs.
 */
package com.velralio.device.log.collector.service;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.cognitoidentity.AmazonCognitoIdentity;
import com.amazonaws.services.cognitoidentity.AmazonCognitoIdentityAsyncClientBuilder;
import com.amazonaws.services.cognitoidentity.model.Credentials;
import com.amazonaws.services.cognitoidentity.model.GetCredentialsForIdentityRequest;
import com.amazonaws.services.cognitoidentity.model.GetCredentialsForIdentityResult;
import com.amazonaws.services.cognitoidentity.model.GetIdRequest;
import com.amazonaws.services.cognitoidentity.model.GetIdResult;
import com.amazonaws.services.cognitoidp.AWSCognitoIdentityProvider;
import com.amazonaws.services.cognitoidp.AWSCognitoIdentityProviderClientBuilder;
import com.amazonaws.services.cognitoidp.model.AdminInitiateAuthRequest;
import com.amazonaws.services.cognitoidp.model.AdminInitiateAuthResult;
import com.amazonaws.services.cognitoidp.model.AuthFlowType;
import com.amazonaws.services.cognitoidp.model.NotAuthorizedException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.velralio.device.log.collector.common.util.DialogUtils;
import com.velralio.device.log.collector.data.model.ProxyInfoModel;
import com.velralio.device.log.collector.transport.http.HttpManager;
import com.velralio.device.log.collector.transport.http.HttpResponse;
import com.velralio.device.log.collector.webui.controller.AppLogger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Service;

/**
 * 認証サービスクラス
 *
 */
@Service
@Component
public class AuthService {

    private static AppLogger logger = new AppLogger(AuthService.class);
    /**
     * These placeholders have no ':' default, so each must resolve when the bean is created.
     */
    @Value("${authServer.auth.url}") private String authServerUrl;
    @Value("${authServer.signup.url}") private String authServerSignupUrl;
    @Value("${authServer.ping.url}") private String authServerPingUrl;
    @Value("${authServer.update.check.url}") private String authServerUpdateCheckUrl;
    @Value("${authServer.update.result.url}") private String authServerUpdateResultUrl;
    /**
     * The trailing colon makes these two optional: a missing property leaves an empty string
     * instead of stopping startup.
     */
    @Value("${aws.cognito.userPoolId:}") private String userPoolId;
    @Value("${aws.cognito.clientId:}") private String clientId;
    /**
     * Used as the key under which the ID token is sent in the Cognito Identity logins map.
     */
    @Value("${aws.identityToken}") private String identityToken;
    @Value("${aws.identityPoolId}") private String identityPoolId;
    @Value("${aws.region}") private String region;
    /**
     * Each endpoint is paired with region in an EndpointConfiguration: idpEndpoint for the
     * user-pool client and identityEndpoint for the identity-pool client.
     */
    @Value("${aws.cognito.idp.endpoint}") private String idpEndpoint;
    @Value("${aws.cognito.identity.endpoint}") private String identityEndpoint;



    /**
     * Supplies the proxy settings for both transports and can switch the proxy method before a
     * retry.
     */
    @Autowired private ProxyInfoService proxy;
    @Autowired private HttpManager http;

    /**
     * Compared both with status codes carried by SDK exceptions and with HTTP response codes.
     */
    private static int HTTP_STATUS_407 = 407;

    public static final int AUTH_SUCCESS = 0;
    public static final int AUTH_FAILURE = 1;
    public static final int AUTH_REJECT = 2;


    /**
     * Signs the AdminInitiateAuth requests; the identity-pool client in implGetCredentials uses
     * anonymous credentials instead.
     */
    @Autowired
    private AWSCredentialsProvider credential;

    @Autowired
    private DialogUtils dialogUtils;


    /**
     * Builds a fresh user-pool client on each call, so the proxy settings are read into its
     * ClientConfiguration at build time. The retry paths rebuild after changeProxyMethod, so the
     * new client is configured after the switch.
     */
    private AWSCognitoIdentityProvider cognitoIdentityProvider(AWSCredentialsProvider credentialsProvider) {
        ClientConfiguration clientConfig = new ClientConfiguration();
        proxy.setToClientConfiguration(clientConfig);
        return AWSCognitoIdentityProviderClientBuilder.standard()
                .withCredentials(credentialsProvider)
                .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(idpEndpoint, region))
                .withClientConfiguration(clientConfig)
                .build();
    }

    /**
     * Confirms a refresh token by running REFRESH_TOKEN_AUTH and discards the returned tokens;
     * only whether the call throws matters. Success gives AuthResult(true, true), and every
     * failure, expiry included, ends at the AuthResult(false, false) below.
     */
    public AuthResult cognitoAuth(String refreshToken, boolean isSilentMode) {
        Map<String, String> authParameters = new HashMap<>();
        authParameters.put("REFRESH_TOKEN", refreshToken);

        AWSCognitoIdentityProvider authClient = cognitoIdentityProvider(credential);

        AdminInitiateAuthRequest adminInitiateAuthRequest = new AdminInitiateAuthRequest();
        adminInitiateAuthRequest.withAuthFlow(AuthFlowType.REFRESH_TOKEN_AUTH)
                .withUserPoolId(userPoolId)
                .withClientId(clientId)
                .withAuthParameters(authParameters);

        // The catches run narrowest first: NotAuthorizedException is an AmazonServiceException,
        // which is an AmazonClientException, so any other order would not compile.
        try {
            authClient.adminInitiateAuth(adminInitiateAuthRequest);

            return new AuthResult(true, true);
        } catch (NotAuthorizedException e) {
            //認証NG
            //アクセストークン、リフレッシュトークンの期限切れは想定内のため認証NGとする。
            switch (e.getErrorMessage()) {
                // Expiry is matched by exact message text and passes silently; any other
                // NotAuthorizedException message is logged unless silent.
                case "Access Token has expired":
                case "Refresh Token has expired":

                    break;
                default:
                    //異常ログ
                    if (!isSilentMode) {
                        http.errorLogging(e);
                    }
                    break;
            }
        } catch (AmazonServiceException ase) {
            //認証リクエスト実行に失敗

            // システム的なエラーはシステム異常ログ
            // プロキシ設定エラーはプロキシ設定エラー
            if (ase.getStatusCode() == HTTP_STATUS_407) {
                //プロキシ設定を切り替えて1回リトライ
                try {
                    // The first client is shut down before authClient is reassigned, because the
                    // finally block only closes whatever authClient refers to when it runs.
                    proxy.changeProxyMethod();
                    authClient.shutdown();
                    authClient = cognitoIdentityProvider(credential);
                    // Only one retry: a second failure is reported and control falls to the
                    // failure return.
                    authClient.adminInitiateAuth(adminInitiateAuthRequest);

                    return new AuthResult(true, true);
                } catch (AmazonServiceException ase2) {

                    // A second 407 shows the proxy dialog even in silent mode; only the log entry
                    // depends on the flag.
                    if (ase2.getStatusCode() == HTTP_STATUS_407) {
                        //アラートを表示
                        dialogUtils.showErrorMessageAsync(DialogUtils.LocalizedMessage.E003_PROXY_SETTING);
                    }

                    if (!isSilentMode) {
                        http.errorLogging(ase2);
                    }

                } catch (AmazonClientException ace) {

                    if (!isSilentMode) {
                        // A client-side failure, where no service reply arrived, is only logged
                        // here; no dialog is shown.
                        logger.error("[E001-06] 2nd try failure. :Error Message: " + ace.getMessage(), ace);
                    }
                }

            } else {
                if (!isSilentMode) {
                    // Service errors other than 407 are logged without a retry.
                    http.errorLogging(ase);
                }
            }
        } catch (AmazonClientException ace) {

            if (!isSilentMode) {
                logger.error("[E001-06] first try failure. :Error Message: " + ace.getMessage(), ace);
            }
        } finally {
            // Each call builds its own client, so it is shut down here with its connection pool.
            authClient.shutdown();
        }

        // Reached on every failure path.
        return new AuthResult(false, false);
    }

    /**
     * Non-silent form: failures other than token expiry are logged.
     */
    public AuthResult cognitoAuth(String refreshToken) {
        return cognitoAuth(refreshToken, false);
    }


    /**
     * 認証
     */
    public AuthResult auth(String mailAddress, boolean isSilentMode) {

        Map<String, String> authData = new HashMap<>();
        authData.put("mailAddress", mailAddress);

        AuthResult result = new AuthResult();
        // On every path that returns result itself, the object is the AuthResult passed in, so the
        // cast holds there.
        result = (AuthResult) authImpl(result, authServerUrl, authData, isSilentMode, true);

        if (result.isSuccess()) {
            // The mail address is attached only on success.
            result.setMailAddress(mailAddress);
        }

        return result;
    }

    /**
     * Non-silent form of auth.
     */
    public AuthResult auth(String mailAddress) {
        return auth(mailAddress, false);
    }

    /**
     * ユーザ登録
     */
    public APIResult signup(String mailAddress) {

        Map<String, String> authData = new HashMap<>();
        authData.put("mailAddress", mailAddress);

        APIResult result = new APIResult();

        // Same path as auth with the body used, but never silent and without a cast, since a plain
        // APIResult is returned.
        return authImpl(result, authServerSignupUrl, authData, false, true);
    }


    public UpdateCheckResult updateCheck(String mailAddress, String dcId, String version, String timestamp) {
        Map<String, String> jsonData = new HashMap<>();
        jsonData.put("mailAddress", mailAddress);
        // Keys are sent as written, so the server sees "dcid" in lower case, not "dcId".
        jsonData.put("dcid", dcId);
        jsonData.put("version", version);
        jsonData.put("timestamp", timestamp);

        UpdateCheckResult result = new UpdateCheckResult();

        // Returns the UpdateCheckResult passed in on early exits; otherwise the decoded result.
        return (UpdateCheckResult) authImpl(result, authServerUpdateCheckUrl, jsonData, false, true);
    }

    public APIResult updateResult(String mailAddress, String dcId, List<UpdateResultForm> updateResult) {
        // Object values because the body mixes strings with the list, which Jackson serializes
        // through the UpdateResultForm getters.
        Map<String, Object> jsonData = new HashMap<>();
        jsonData.put("mailAddress", mailAddress);
        jsonData.put("dcid", dcId);
        jsonData.put("updateResult", updateResult);

        APIResult result = new APIResult();

        // isUseResponseBody is false, so the reply body is never read for this call.
        return authImpl(result, authServerUpdateResultUrl, jsonData, false, false);
    }

    /**
     * POSTs jsonbody as JSON and fills result in this order: serialization, transport, null
     * response, 407, then body decoding. Each failure sets one flag and returns early.
     */
    private APIResult authImpl(APIResult result, String url, Object jsonbody, boolean isSilentMode, boolean isUseResponseBody) {

        //JSON変換
        ObjectMapper json = new ObjectMapper();

        String jsonData = null;
        try {
            // A serialization failure returns result unchanged: no flag is set and nothing is
            // logged.
            jsonData = json.writeValueAsString(jsonbody);
        } catch (JsonProcessingException e) {
            return result;
        }
        //ヘッダ情報
        Map<String, String> heads = new HashMap<>();
        heads.put("Content-Type", "application/JSON");

        HttpResponse response = null;
        try {
            //リクエスト発行
            ProxyInfoModel pmodel = proxy.getProxyInfo();
            // Missing proxy info means a direct connection.
            boolean isUse = (pmodel == null) ? false : pmodel.getUseProxy();

            response = isUse ?
                    http.withProxyHTTP(HttpMethod.POST, url, heads, jsonData) :
                    http.nonProxyHTTP(HttpMethod.POST, url, heads, jsonData);

            // A null response is treated as a connection error.
            if (response == null) {
                result.setConnectError(true);
                if (!isSilentMode) {
                    logger.error("[E002-02] http connection error. request for [" + url + "] is failed.");
                }

                return result;
            } else if (response.getStatusCode() == HTTP_STATUS_407) {
                // プロキシの認証失敗
                result.setProxyError(true);
                if (!isSilentMode) {
                    // The 407 is logged with no exception. Unlike the Cognito paths, there is no
                    // proxy switch or retry here; the dialog is left to
                    // errorHandleAuthServiceResult.
                    http.errorLogging(HttpMethod.POST, url, HTTP_STATUS_407, null);
                }
                return result;
            }

        } catch (Exception e) {
            // Any exception from the proxy lookup or the transport counts as a connection error
            // and is logged with status 0.
            result.setConnectError(true);
            if (!isSilentMode) {
                http.errorLogging(HttpMethod.POST, url, 0, e);
            }

            return result;
        }

        // 終了 : レスポンスボディを使用しない場合は以降の処理をしない
        if (!isUseResponseBody) {
            // Without a body, any status other than 407 counts as executed and successful; for
            // example, a 500 reply to updateResult still sets both flags.
            result.setExecute(true);
            result.setSuccess(true);

            return result;
        }
        //判定
        if (response.getEntity() != null) {
            // With an entity present, the outcome is whatever decord builds from it, whatever the
            // status code.
            return result.decord(response.getEntity(), isSilentMode);
        }

        // A response with no entity is reported as a connection error and logged with its real
        // status code.
        result.setConnectError(true);
        if (!isSilentMode) {
            http.errorLogging(HttpMethod.POST, url, response.getStatusCode(), null);
        }

        return result;
    }

    /**
     * Returns null on every failure, so callers must check the result before use.
     */
    public Credentials getCredentials(String refreshToken, boolean isSilentMode) {

        // A null token returns null at once, without building any client.
        if (refreshToken == null) {

            return null;
        }

        Map<String, String> authParameters = new HashMap<>();
        authParameters.put("REFRESH_TOKEN", refreshToken);

        GetCredentialsForIdentityResult getIdentityResult = null;
        try {
            // Exceptions from either stage of implGetCredentials, the user pool or the identity
            // pool, propagate here, so these handlers cover both.
            getIdentityResult = implGetCredentials(authParameters);
        } catch (NotAuthorizedException e) {
            //認証NG
            //アクセストークン、リフレッシュトークンの期限切れは想定内のため認証NGとする。
            switch (e.getErrorMessage()) {
                case "Access Token has expired":
                case "Refresh Token has expired":

                    break;
                default:
                    //異常ログ
                    if (!isSilentMode) {
                        http.errorLogging(e);
                    }
                    break;
            }
            // Unlike cognitoAuth, which falls through to a failure value, every failure here
            // returns null straight away.
            return null;
        } catch (AmazonServiceException ase) {

            // システム的なエラーはシステム異常ログ
            // プロキシ設定エラーはプロキシ設定エラー
            if (ase.getStatusCode() == HTTP_STATUS_407) {
                //プロキシ設定を切り替えて1回リトライ
                try {
                    proxy.changeProxyMethod();
                    // implGetCredentials builds new clients, so the retry is configured after the
                    // switch; on success control continues to the return below.
                    getIdentityResult = implGetCredentials(authParameters);
                } catch (AmazonServiceException ase2) {

                    if (ase2.getStatusCode() == HTTP_STATUS_407) {
                        //アラートを表示
                        dialogUtils.showErrorMessageAsync(DialogUtils.LocalizedMessage.E003_PROXY_SETTING);
                    }

                    if (!isSilentMode) {
                        http.errorLogging(ase2);
                    }

                    return null;
                } catch (AmazonClientException ace) {

                    if (!isSilentMode) {
                        logger.error("[E001-06] 2nd try failure. Error Message: " + ace.getMessage(), ace);
                    }

                    // The network dialog is shown even in silent mode; cognitoAuth shows none for
                    // client failures.
                    dialogUtils.showErrorMessageAsync(DialogUtils.LocalizedMessage.E002_NETWORK_SETTING);
                    return null;
                }
            } else {

                if (!isSilentMode) {
                    http.errorLogging(ase);
                }

                return null;
            }
        } catch (AmazonClientException ace) {

            if (!isSilentMode) {
                logger.error("[E001-06] first try failure. Error Message: " + ace.getMessage(), ace);
            }

            dialogUtils.showErrorMessageAsync(DialogUtils.LocalizedMessage.E002_NETWORK_SETTING);
            return null;
        }

        // Reached only after a successful first call or a successful retry.
        return getIdentityResult.getCredentials();
    }

    /**
     * Non-silent form of getCredentials.
     */
    public Credentials getCredentials(String refreshToken) {
        return getCredentials(refreshToken, false);
    }

    /**
     * Runs three blocking calls in order: AdminInitiateAuth yields an ID token, GetId turns that
     * token into an identity id, and GetCredentialsForIdentity returns temporary credentials. Each
     * client is shut down in a finally block, so exceptions reach the caller without leaving
     * clients open.
     */
    private GetCredentialsForIdentityResult implGetCredentials(Map<String, String> authParameters) {

        AWSCognitoIdentityProvider authClient = cognitoIdentityProvider(credential);

        AdminInitiateAuthRequest adminInitiateAuthRequest = new AdminInitiateAuthRequest();
        adminInitiateAuthRequest.withAuthFlow(AuthFlowType.REFRESH_TOKEN_AUTH)
                .withUserPoolId(userPoolId)
                .withClientId(clientId)
                .withAuthParameters(authParameters);


        AdminInitiateAuthResult adminInitiateAuthResult;
        try {
            adminInitiateAuthResult = authClient.adminInitiateAuth(adminInitiateAuthRequest);
        } finally {
            // The user-pool client is closed before the identity calls, because only its ID token
            // is needed from here on.
            authClient.shutdown();
        }

        /*
         (Builderを生成)
         */
        ClientConfiguration clientConfig = new ClientConfiguration();
        // The identity-pool client gets the same proxy settings but anonymous credentials, because
        // GetId and GetCredentialsForIdentity are authorized by the token in the logins map.
        // Although the builder is the async one, only the blocking methods are called.
        proxy.setToClientConfiguration(clientConfig);

        //非同期処理付き
        AmazonCognitoIdentity amazonCognitoIdentity = AmazonCognitoIdentityAsyncClientBuilder.standard()
                .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(identityEndpoint, region))
                .withCredentials(new AWSStaticCredentialsProvider(new AnonymousAWSCredentials()))
                .withClientConfiguration(clientConfig)
                .build();


        Map<String, String> providerTokens = new HashMap<>();
        // The ID token from the refresh is the login proof, keyed by the configured identityToken.
        providerTokens.put(identityToken, adminInitiateAuthResult.getAuthenticationResult().getIdToken());

        //Identity PoolのGUIDを取得
        GetIdRequest idRequest = new GetIdRequest();
        idRequest.setIdentityPoolId(identityPoolId);
        idRequest.setLogins(providerTokens);
        try {
            GetIdResult idResp = amazonCognitoIdentity.getId(idRequest);

            String identityId = idResp.getIdentityId();

            //credentialsを取得
            GetCredentialsForIdentityRequest credentialsIdReq = new GetCredentialsForIdentityRequest();
            credentialsIdReq.setIdentityId(identityId);
            // The same logins map is sent again so the credentials request proves the same login
            // for the identity id just returned.
            credentialsIdReq.setLogins(providerTokens);
            return amazonCognitoIdentity.getCredentialsForIdentity(credentialsIdReq);
        } finally {
            // The async client's executor and connection pool end with this call.
            amazonCognitoIdentity.shutdown();
        }
    }

    /**
     * Pings the server with a bodyless GET and returns the real HTTP status. A non-200 reply is
     * logged but still returned, for example 503 gives 503, while a null response or an exception
     * gives 500. There is no silent mode, so failures are always logged.
     */
    public int preSend() {

        //ヘッダ情報
        Map<String, String> heads = new HashMap<>();
        heads.put("Content-Type", "application/JSON");

        HttpResponse response = null;
        try {
            ProxyInfoModel pmodel = proxy.getProxyInfo();
            boolean isUse = (pmodel == null) ? false : pmodel.getUseProxy();
            response = isUse ?
                    http.withProxyHTTP(HttpMethod.GET, authServerPingUrl, heads, null) :
                    http.nonProxyHTTP(HttpMethod.GET, authServerPingUrl, heads, null);

            if (response != null) {

                int code = response.getStatusCode();
                // Only the status is checked; the reply body is ignored.
                if (code != HttpStatus.OK.value())
                    http.errorLogging(HttpMethod.GET, authServerPingUrl, code, null);

                return code;
            }

            // A null response is logged, then falls through to the 500 return.
            logger.error("[E002-02] Failure occurs in communication with server.");

        } catch (Exception e) {
            http.errorLogging(HttpMethod.GET, authServerPingUrl, 0, e);
        }
        // 500 is returned for a null response or an exception, whether or not the server itself
        // answered 500.
        return HttpStatus.INTERNAL_SERVER_ERROR.value();
    }


    /**
     * Maps an API result to a code, with checks in priority order: proxy error, then connection
     * error (these two show a dialog), then unexpected error, then not executed. All four return
     * AUTH_FAILURE. A result that ran but was rejected returns AUTH_REJECT, and success returns
     * AUTH_SUCCESS.
     */
    public int errorHandleAuthServiceResult(APIResult authAPIResult) {

        // A result with several flags set is reported by the first check that matches, so only one
        // dialog appears.
        if (authAPIResult.isProxyError()) {
            dialogUtils.showErrorMessageAsync(DialogUtils.LocalizedMessage.E003_PROXY_SETTING);
            return AUTH_FAILURE;
        }

        if (authAPIResult.isConnectError()) {
            dialogUtils.showErrorMessageAsync(DialogUtils.LocalizedMessage.E002_NETWORK_SETTING);
            return AUTH_FAILURE;
        }

        if (authAPIResult.isUnexpectedError()) {
            return AUTH_FAILURE;
        }

        if (!authAPIResult.isExecute()) {
            return AUTH_FAILURE;
        }

        if (!authAPIResult.isSuccess()) {
            return AUTH_REJECT;
        }

        return AUTH_SUCCESS;
    }


    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    static class AuthResultForm {
        /**
         * Lombok generates the accessors and both constructors for these fields.
         */
        private boolean success; //true:認証OK false:認証NG
        private String inquiryCode; //お問い合わせコード
        private String shopId; //店舗ID
        private String token; //トークン
    }

    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    static class APIResultForm {
        private boolean success; //true:認証OK false:認証NG
        private String inquiryCode; //お問い合わせコード
    }

    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class UpdateCheckResultForm {
        private boolean success; //true:認証OK false:認証NG
        private String inquiryCode; //お問い合わせコード
        /**
         * May be null, so callers must check it before iterating.
         */
        @Nullable
        private List<S3PathForm> updateFiles; // アップデートファイルの取得先情報
        private int updateTiming; // アップデートタイミング

        public boolean isSuccess() {
            return success;
        }

        public String getInquiryCode() {
            return inquiryCode;
        }

        @Nullable
        public List<S3PathForm> getUpdateFiles() {
            return updateFiles;
        }

        public int getUpdateTiming() {
            return updateTiming;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public void setInquiryCode(String inquiryCode) {
            this.inquiryCode = inquiryCode;
        }

        public void setUpdateFiles(@Nullable List<S3PathForm> updateFiles) {
            this.updateFiles = updateFiles;
        }

        public void setUpdateTiming(int updateTiming) {
            this.updateTiming = updateTiming;
        }
    }

    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class S3PathForm {
        /**
         * All three start null, so a no-argument instance has no location set until the setters
         * run.
         */
        private String region = null; // リージョン
        private String bucket = null; // バケット
        private String key = null; // キー

        public String getRegion() {
            return region;
        }

        public String getBucket() {
            return bucket;
        }

        public String getKey() {
            return key;
        }

        public void setRegion(String region) {
            this.region = region;
        }

        public void setBucket(String bucket) {
            this.bucket = bucket;
        }

        public void setKey(String key) {
            this.key = key;
        }
    }

    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class UpdateResultForm {
        /**
         * A new instance starts unsuccessful, with inquiryCode and toBeVersion null; updateResult
         * sends these values in the request body through the getters.
         */
        private boolean success = false;
        private String inquiryCode = null;
        private String toBeVersion = null;
        private String timestamp;
        private String log;

        public boolean isSuccess() {
            return success;
        }

        public String getInquiryCode() {
            return inquiryCode;
        }

        public String getToBeVersion() {
            return toBeVersion;
        }

        public String getTimestamp() {
            return timestamp;
        }

        public String getLog() {
            return log;
        }

        public void setSuccess(final boolean success) {
            this.success = success;
        }

        public void setInquiryCode(final String inquiryCode) {
            this.inquiryCode = inquiryCode;
        }

        public void setToBeVersion(final String toBeVersion) {
            this.toBeVersion = toBeVersion;
        }

        public void setTimestamp(final String timestamp) {
            this.timestamp = timestamp;
        }

        public void setLog(final String log) {
            this.log = log;
        }

    }

    /**
     * Read-only access to the configured values; no setters exist, so they change only through
     * property injection.
     */
    public String getAuthServerUrl() {
        return authServerUrl;
    }

    public String getAuthServerPingUrl() {
        return authServerPingUrl;
    }

    public String getUserPoolId() {
        return userPoolId;
    }

    public String getClientId() {
        return clientId;
    }

    public String getIdentityToken() {
        return identityToken;
    }

    public String getIdentityPoolId() {
        return identityPoolId;
    }

}
