/*
 * Authenticates the downloader against Amazon Cognito and against a separate HTTP auth server,
 * turning each outcome into a result object and recording failures in the shared LoggingUtil.
 * initialize must run before the Cognito calls, because it sets the pool and client IDs and builds
 * the static AWS credentials provider that every user-pool client is created with. setRegion
 * supplies the region that is formatted into both endpoint patterns. cognitoAuth and
 * getCredentials each send a REFRESH_TOKEN_AUTH request; when AWS answers HTTP 407, they call
 * changeProxyMethod and retry once with freshly built clients. getCredentials then exchanges the
 * returned ID token for identity-pool credentials, while auth posts a mail address to the auth
 * server and errorHandleAuthServiceResult maps the result flags to one of three int codes.
 */
package com.velralio.device.log.downloader.service;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.HttpMethod;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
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
import com.velralio.device.log.downloader.common.util.AppLogger;
import com.velralio.device.log.downloader.common.util.JsonUtil;
import com.velralio.device.log.downloader.common.util.LoggingUtil;
import com.velralio.device.log.downloader.data.InquilyCode;
import com.velralio.device.log.downloader.data.model.DownloadAPLInfoModel;
import com.velralio.device.log.downloader.data.model.ProxyInfoModel;
import com.velralio.device.log.downloader.transport.http.HttpManager;
import com.velralio.device.log.downloader.transport.http.HttpResponse;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Service;

/**
 * As a Spring bean this is one shared instance by default, so the identifiers, region and
 * credentials provider set by initialize and setRegion are seen by every caller until they are
 * overwritten.
 */
@Service
@Component
public class AuthService {
    /**
     * Writes error and debug lines directly, whereas loggingUtil holds the reason, message and
     * exception of the latest failure for the caller to read.
     */
    private static AppLogger logger = new AppLogger(AuthService.class);

    /*************************************************
     * インスタンス変数
     *************************************************/
    @Autowired
    LoggingUtil loggingUtil;
    /**
     * Serializes the auth-server request body in authImpl.
     */
    @Autowired
    JsonUtil json;

    /** 認証サーバーURL **/
    private String authServerUrl = "";
    /** ユーザープールID **/
    private String userPoolId = "";
    /** クライアントID **/
    private String clientId = "";
    /** IdentityToken **/
    private String identityToken = "";
    /** IdentityプールID **/
    private String identityPoolId = "";
    /** Region **/
    private String region = "";
    /** Cognitoユーザープールのエンドポイント(%sはRegion) **/
    @Value("${aws.cognito.idp.endpoint}")
    private String idpEndpoint;
    /** CognitoIDプールのエンドポイント(%sはRegion) **/
    @Value("${aws.cognito.identity.endpoint}")
    private String identityEndpoint;

    /**
     * Copies proxy settings into each AWS ClientConfiguration, gives authImpl its use-proxy flag,
     * and is told to changeProxyMethod when a 407 arrives.
     */
    @Autowired
    private ProxyInfoService proxy;
    /**
     * Sends the auth-server POST and builds the error text appended to loggingUtil messages.
     */
    @Autowired
    private HttpManager http;

    /**
     * HTTP 407 Proxy Authentication Required, compared against both AmazonServiceException status
     * codes and the auth server's response status.
     */
    private static int HTTP_STATUS_407 = 407;

    // 認証の成功
    public static final int AUTH_SUCCESS = 0;
    // 認証時のエラー
    public static final int AUTH_FAILURE = 1;
    // 認証できない
    public static final int AUTH_REJECT = 2;

    /** AWS認証情報 */
    private AWSCredentialsProvider credential = null;

    /**
     * The region is read each time a client is built, so a call here takes effect on the next
     * request even after initialize.
     */
    public void setRegion(final String region) {
        this.region = region;
    }

    /*************************************************
     * 初期化
     *************************************************/
    /**
     * 設定の読み込みにて更新された認証に必要な情報のみを上書きする
     *
     * @param credential 読み込み結果の認証用データ
     */
    public void initialize(final DownloadAPLInfoModel.CredentialInfo credential) {
        // Only these five identifiers and the provider are overwritten; region and the endpoint
        // patterns keep their current values.
        this.authServerUrl = credential.getAuthUrl();
        this.userPoolId = credential.getUserPoolId();
        this.clientId = credential.getClientId();
        // The identity-provider name is kept in identityToken and later becomes the key of the
        // logins map in implGetCredentials.
        this.identityToken = credential.getIdProviderName();
        this.identityPoolId = credential.getIdPoolId();
        // Replaces any earlier provider; clients built after this point use the new key pair.
        createCredentialsProvider(credential.getAccessKey(), credential.getSecretAccessKey());
    }

    /**
     * 認証用の認証情報を生成します。
     * @param accessKey アクセスキーＩＤ
     * @param secretKey シークレットアクセスキー
     */
    public void createCredentialsProvider(final String accessKey, final String secretKey) {
        final AWSCredentials credentials = new BasicAWSCredentials(accessKey, secretKey);
        // The static provider returns the same keys for every request until this method runs
        // again.
        this.credential = new AWSStaticCredentialsProvider(credentials);
    }

    /**
     * Amazon Cognito Identity Providerのクライアントを生成します。
     * @param credentialsProvider クライアントを生成する認証情報
     * @return AmazonCognitoIdentityProvider
     */
    private AWSCognitoIdentityProvider cognitoIdentityProvider(final AWSCredentialsProvider credentialsProvider) {

        // A fresh configuration on each build is what lets proxy changes made by changeProxyMethod
        // reach the next client.
        final ClientConfiguration clientConfig = new ClientConfiguration();
        this.proxy.setToClientConfiguration(clientConfig);

        // The endpoint is the configured pattern with %s replaced by the region, e.g. pattern
        // "idp.%s.example" and region "r1" give "idp.r1.example"; the same region is passed as the
        // signing region.
        return AWSCognitoIdentityProviderClientBuilder.standard()
                .withCredentials(credentialsProvider)
                .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(String.format(this.idpEndpoint, this.region), this.region))
                .withClientConfiguration(clientConfig).build();
    }

    /*************************************************
     * パブリックメソッド
     *************************************************/
    /**
     * Amazon Cognitoの認証を実施する
     *
     * @param refreshToken リフレッシュトークン
     * @param isSilentMode　サイレントモード
     * @return AuthResult 成功ならtrue/失敗ならfalse
     */
    public AuthResult cognitoAuth(final String refreshToken, final boolean isSilentMode) {
        // REFRESH_TOKEN is the parameter key Cognito reads for the REFRESH_TOKEN_AUTH flow; unlike
        // getCredentials, a null token is not checked here.
        final Map<String, String> authParameters = new HashMap<>();
        authParameters.put("REFRESH_TOKEN", refreshToken);

        // Not final because the proxy retry replaces it with a client built from the changed proxy
        // settings.
        AWSCognitoIdentityProvider authClient = this.cognitoIdentityProvider(this.credential);

        final AdminInitiateAuthRequest adminInitiateAuthRequest = new AdminInitiateAuthRequest()
                .withAuthFlow(AuthFlowType.REFRESH_TOKEN_AUTH).withUserPoolId(this.userPoolId).withClientId(this.clientId)
                .withAuthParameters(authParameters);

        // NotAuthorizedException is an AmazonServiceException, which in turn is an
        // AmazonClientException, so the catch clauses must go from most to least specific or the
        // later ones would be unreachable.
        try {
            // The response is discarded: success is decided only by the call not throwing, and the
            // same request object is reused for the retry.
            authClient.adminInitiateAuth(adminInitiateAuthRequest);
            // NotAuthorizedExceptionが発生しなければ認証成功
            return new AuthResult(true, true);
        } catch (final NotAuthorizedException e) {
            // Expired-token messages are matched exactly and end without touching loggingUtil, so
            // the caller gets a failed result while any earlier recorded reason stays; every other
            // message is recorded as NOTAUTH.
            switch (e.getErrorMessage()) {
            case "Access Token has expired":
            case "Refresh Token has expired":
                break;
            default:
                this.loggingUtil.setReason(InquilyCode.ERROR_DOWNLOAD_NOTAUTH);
                this.loggingUtil
                        .setMessage("occur NotAuthorizedException to cognit Auth. " + this.http.errorLogging(e));
                this.loggingUtil.setReasonException(e);
                break;
            }
        } catch (final AmazonServiceException ase) {
            // Only a 407 leads to a retry; any other service status is recorded as a server-side
            // error straight away.
            if (ase.getStatusCode() == HTTP_STATUS_407) {
                // プロキシ認証エラー
                try {
                    // Proxy settings are copied into a ClientConfiguration only when a client is
                    // built, so a new client is needed for whatever changeProxyMethod changed to
                    // take effect.
                    this.proxy.changeProxyMethod();
                    authClient = this.cognitoIdentityProvider(this.credential);
                    authClient.adminInitiateAuth(adminInitiateAuthRequest);
                    return new AuthResult(true, true);
                } catch (final AmazonServiceException ase2) {
                    // A NotAuthorizedException on the retry also lands here, so it is recorded as
                    // BADNETWORK, not NOTAUTH.
                    String message = "";
                    // A second 407 means changing the proxy method did not help; there is no third
                    // attempt.
                    if (ase2.getStatusCode() == HTTP_STATUS_407) {
                        logger.debug("Can not proxy authentication.");
                        message = "Can not proxy authentication to cognit Auth.";
                    } else {
                        message = "server side error status[" + ase2.getStatusCode() + "]";
                    }
                    this.loggingUtil.setReason(InquilyCode.ERROR_DOWNLOAD_BADNETWORK);
                    this.loggingUtil.setMessage(message + this.http.errorLogging(ase2));
                    this.loggingUtil.setReasonException(ase2);
                } catch (final AmazonClientException ace) {
                    // A client-side failure on the retry, where no service response was parsed, is
                    // both logged and recorded.
                    logger.error("[E001-06] 2nd try failure to cognit Auth. Error Message: " + ace.getMessage(), ace);
                    this.loggingUtil.setReason(InquilyCode.ERROR_DOWNLOAD_BADNETWORK);
                    this.loggingUtil.setMessage("2nd try failure to cognit Auth. Error Message: " + ace.getMessage());
                    this.loggingUtil.setReasonException(ace);
                }
            } else {
                // A first-try service error other than 407 is recorded with its status code, e.g.
                // 500 gives "server side error status[500]".
                this.loggingUtil.setReason(InquilyCode.ERROR_DOWNLOAD_BADNETWORK);
                this.loggingUtil
                        .setMessage("server side error status[" + ase.getStatusCode() + "]" + this.http.errorLogging(ase));
                this.loggingUtil.setReasonException(ase);
            }
        } catch (final AmazonClientException ace) {
            // A client exception on the first try, such as a failure to connect, is not retried.
            logger.error("[E001-06] first try failure. :Error Message: " + ace.getMessage(), ace);
            this.loggingUtil.setReason(InquilyCode.ERROR_DOWNLOAD_BADNETWORK);
            this.loggingUtil.setMessage("first try failure to cognit Auth. Error Message: " + ace.getMessage());
            this.loggingUtil.setReasonException(ace);
        }

        // Reached after any caught failure. execute and success are false, and the cause is kept
        // in loggingUtil.
        return new AuthResult(false, false);
    }

    /**
     * Amazon Cognitoの認証を実施する
     *
     * @param refreshToken リフレッシュトークン
     * @return AuthResult 成功ならtrue/失敗ならfalse
     */
    public AuthResult cognitoAuth(final String refreshToken) {
        // Delegates with isSilentMode set to false.
        return this.cognitoAuth(refreshToken, false);
    }

    /**
     * Auth サーバに認証リクエストを行う。
     * @param mailAddress メールアドレス
     * @param isSilentMode サイレントモード：trueの場合にはJSON変換エラーのログ出力を行わない。
     * @return AuthResult 認証結果を格納したデータを返す.<br>
     *         通信不良の場合はconnectErrorにtrueがセットされる。
     */
    public AuthResult auth(final String mailAddress, final boolean isSilentMode) {
        // The request body is a one-entry map keyed mailAddress, serialized to JSON in authImpl.
        final Map<String, String> authData = new HashMap<>();
        authData.put("mailAddress", mailAddress);

        AuthResult result = new AuthResult();
        // authImpl returns either this same instance or what decord returns, typed as APIResult,
        // so the value is cast back.
        result = (AuthResult) this.authImpl(result, this.authServerUrl, authData, isSilentMode);

        // The address is attached only on success, so a failed result carries no mail address set
        // by this method.
        if (result.isSuccess()) {
            result.setMailAddress(mailAddress);
        }

        return result;
    }

    /**
     * Auth サーバに認証リクエストを行う。
     * @param mailAddress メールアドレス
     * @return AuthResult 認証結果を格納したデータを返す.<br>
     *         通信不良の場合はconnectErrorにtrueがセットされる。
     */
    public AuthResult auth(final String mailAddress) {
        // Delegates with logging of JSON conversion errors enabled.
        return this.auth(mailAddress, false);
    }

    /**
     * Serializes the body, posts it directly or through the proxy, and turns each failure into a
     * flag on result. A null response, any thrown exception and a response without an entity set
     * connectError; a 407 sets proxyError. Each of these records BADNETWORK in loggingUtil. A JSON
     * conversion failure returns result unchanged and only logs, unless silent.
     */
    private APIResult authImpl(final APIResult result, final String url, final Object jsonbody,
            final boolean isSilentMode) {
        // Stays null unless serialization succeeds, and the catch returns before it could be used.
        String jsonData = null;
        try {
            jsonData = this.json.toString(jsonbody);
        } catch (final JsonProcessingException e) {
            if (!isSilentMode) {
                logger.error("[E002-13] Json parse error. request for [" + url + "] is failed.", e);
            }
            return result;
        }

        final Map<String, String> heads = new HashMap<String, String>();
        // Every request is sent as a JSON POST.
        heads.put("Content-Type", "application/JSON");

        HttpResponse response = null;
        try {

            // Missing proxy information is logged but not fatal: the request then goes out without
            // a proxy.
            final ProxyInfoModel pmodel = this.proxy.getProxyInfo();
            if (pmodel == null) {
                logger.error("[E009-09] proxy info repository not exist. request for [" + url + "] is failed.");
            }
            // For example, a null model or a model with use-proxy false both lead to nonProxyHTTP.
            final boolean isUse = pmodel == null ? false : pmodel.getUseProxy();

            response = isUse ? http.withProxyHTTP(HttpMethod.POST, url, heads, jsonData)
                    : http.nonProxyHTTP(HttpMethod.POST, url, heads, jsonData);

            // A null response is treated as a connection failure, and no status code is available
            // for the message.
            if (response == null) {
                result.setConnectError(true);
                logger.error("[E002-02] http connection error. request for [" + url + "] is failed.");
                this.loggingUtil.setReason(InquilyCode.ERROR_DOWNLOAD_BADNETWORK);
                this.loggingUtil.setMessage("[E002-02] http connection error. request for [" + url + "] is failed.");
                this.loggingUtil.setReasonException(null);
                return result;
            } else if (response.getStatusCode() == HTTP_STATUS_407) {
                // 認証失敗
                result.setProxyError(true);
                this.loggingUtil.setReason(InquilyCode.ERROR_DOWNLOAD_BADNETWORK);
                this.loggingUtil.setMessage(
                        this.http.errorLogging(HttpMethod.POST, url, HttpURLConnection.HTTP_PROXY_AUTH, null));
                this.loggingUtil.setReasonException(null);
                return result;
            }
        } catch (final Exception e) {
            // Any exception in the block, including one from getProxyInfo, ends here; 0 is passed
            // as the status because none was received.
            result.setConnectError(true);
            this.loggingUtil.setReason(InquilyCode.ERROR_DOWNLOAD_BADNETWORK);
            this.loggingUtil.setMessage(this.http.errorLogging(HttpMethod.POST, url, 0, e));
            this.loggingUtil.setReasonException(e);
            return result;
        }

        // Any status other than 407 that carries a body, error statuses included, is handed to
        // decord along with the silent flag.
        if (response.getEntity() != null) {
            return result.decord(response.getEntity(), isSilentMode);
        }

        // A response with no body counts as a connection error, and its status code goes into the
        // logged message.
        result.setConnectError(true);
        this.loggingUtil.setReason(InquilyCode.ERROR_DOWNLOAD_BADNETWORK);
        this.loggingUtil
                .setMessage(this.http.errorLogging(HttpMethod.POST, url, response.getStatusCode(), null));
        this.loggingUtil.setReasonException(null);
        return result;
    }

    /**
     * Credentialsのトークンを取得する
     *
     * @param refreshToken リフレッシュトークン
     * @param isSilentMode サイレントモード
     * @return Credentials Credentialsのトークン
     */
    public Credentials getCredentials(final String refreshToken, final boolean isSilentMode) {
        // A null token returns null without touching loggingUtil, the same outcome as an expired
        // token.
        if (refreshToken == null) {
            return null;
        }

        // Built once and reused unchanged by the proxy retry.
        final Map<String, String> authParameters = new HashMap<>();
        authParameters.put("REFRESH_TOKEN", refreshToken);

        GetCredentialsForIdentityResult getIdentityResult = null;

        try {
            // Both Cognito stages run inside implGetCredentials, so user-pool and identity-pool
            // errors reach the same handlers; this first catch names the user-pool
            // NotAuthorizedException, while an identity-pool rejection is a different class and
            // falls to the AmazonServiceException clause.
            getIdentityResult = this.implGetCredentials(authParameters);
        } catch (final NotAuthorizedException e) {
            // Same expiry handling as cognitoAuth: expired tokens return null silently, and any
            // other message records NOTAUTH.
            switch (e.getErrorMessage()) {
            case "Access Token has expired":
            case "Refresh Token has expired":
                break;
            default:
                this.loggingUtil.setReason(InquilyCode.ERROR_DOWNLOAD_NOTAUTH);
                this.loggingUtil
                        .setMessage("occur NotAuthorizedException to get credentials. " + this.http.errorLogging(e));
                this.loggingUtil.setReasonException(e);
                break;
            }
            return null;
        } catch (final AmazonServiceException ase) {
            // A non-407 service error ends at once; only a 407 goes on to the single retry.
            if (ase.getStatusCode() != HTTP_STATUS_407) {
                this.loggingUtil.setReason(InquilyCode.ERROR_DOWNLOAD_BADNETWORK);
                this.loggingUtil
                        .setMessage("server side error status[" + ase.getStatusCode() + "]" + this.http.errorLogging(ase));
                this.loggingUtil.setReasonException(ase);
                return null;
            } else {
                // プロキシ認証エラー
                try {
                    // implGetCredentials builds new clients on every call, so the changed proxy
                    // settings apply to both the user-pool and the identity-pool stages of the
                    // retry.
                    this.proxy.changeProxyMethod();
                    getIdentityResult = this.implGetCredentials(authParameters);
                } catch (final AmazonServiceException ase2) {
                    String message = "";
                    if (ase2.getStatusCode() == HTTP_STATUS_407) {
                        logger.debug("Can not proxy authentication.");
                        message = "Can not proxy authentication to get credentials.";
                    } else {
                        message = "server side error status[" + ase2.getStatusCode() + "]";
                    }
                    this.loggingUtil.setReason(InquilyCode.ERROR_DOWNLOAD_BADNETWORK);
                    this.loggingUtil.setMessage(message + this.http.errorLogging(ase2));
                    this.loggingUtil.setReasonException(ase2);
                    return null;
                } catch (final AmazonClientException ace) {
                    logger.error("[E001-06] 2nd try failure to get credentials. Error Message: " + ace.getMessage(), ace);
                    this.loggingUtil.setReason(InquilyCode.ERROR_DOWNLOAD_BADNETWORK);
                    this.loggingUtil
                            .setMessage("2nd try failure to get credentials. Error Message: " + ace.getMessage());
                    this.loggingUtil.setReasonException(ace);
                    return null;
                }
            }
        } catch (final AmazonClientException ace) {
            logger.error("[E001-06] first try failure. Error Message: " + ace.getMessage(), ace);
            this.loggingUtil.setReason(InquilyCode.ERROR_DOWNLOAD_BADNETWORK);
            this.loggingUtil.setMessage("first try failure to get credentials. Error Message: " + ace.getMessage());
            this.loggingUtil.setReasonException(ace);
            return null;
        }

        // Reached only when the first attempt, or the retry after a 407, returned without
        // throwing.
        return getIdentityResult.getCredentials();
    }

    /**
     * Credentialsのトークンを取得する
     *
     * @param refreshToken リフレッシュトークン
     * @return Credentials Credentialsのトークン
     */
    public Credentials getCredentials(final String refreshToken) {
        // Delegates with isSilentMode set to false.
        return this.getCredentials(refreshToken, false);
    }

    /**
     * Credentialsのトークンを取得する
     *
     * @param authParameters authParameters
     * @return GetCredentialsForIdentityResult Credentialsを取得するための情報
     */
    private GetCredentialsForIdentityResult implGetCredentials(final Map<String, String> authParameters) {
        // Refresh Tokenを使用して、Access Token、ID Token、更新トークンを取得
        final AWSCognitoIdentityProvider authClient = this.cognitoIdentityProvider(this.credential);
        // The same REFRESH_TOKEN_AUTH request shape as cognitoAuth, here used for the ID token it
        // returns.
        final AdminInitiateAuthRequest adminInitiateAuthRequest = new AdminInitiateAuthRequest()
                .withAuthFlow(AuthFlowType.REFRESH_TOKEN_AUTH).withUserPoolId(this.userPoolId).withClientId(this.clientId)
                .withAuthParameters(authParameters);
        final AdminInitiateAuthResult adminInitiateAuthResult;
        // The finally shuts the user-pool client down even when authentication throws; the
        // exception still goes on to getCredentials.
        try {
            adminInitiateAuthResult = authClient.adminInitiateAuth(adminInitiateAuthRequest);
        } finally {
            authClient.shutdown();
        }

        // A fresh configuration picks up the current proxy settings for the identity-pool client.
        final ClientConfiguration clientConfig = new ClientConfiguration();

        this.proxy.setToClientConfiguration(clientConfig);

        // Anonymous credentials are used because GetId and GetCredentialsForIdentity are
        // authorized by the ID token in the logins map, not by the access key.
        final AmazonCognitoIdentity client = AmazonCognitoIdentityAsyncClientBuilder.standard()
                .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(String.format(this.identityEndpoint, this.region), this.region))
                .withCredentials(new AWSStaticCredentialsProvider(new AnonymousAWSCredentials()))
                .withClientConfiguration(clientConfig).build();

        final Map<String, String> providerTokens = new HashMap<String, String>();
        // The logins map pairs the provider name set in initialize with the ID token just
        // obtained, and is sent with both identity-pool calls.
        providerTokens.put(this.identityToken, adminInitiateAuthResult.getAuthenticationResult().getIdToken());

        final GetIdRequest idRequest = new GetIdRequest();
        idRequest.setIdentityPoolId(this.identityPoolId);
        idRequest.setLogins(providerTokens);
        try {
            // GetId first resolves the identity ID for the pool and logins; that ID, with the same
            // logins, then yields temporary AWS credentials.
            final GetIdResult idResp = client.getId(idRequest);

            final String identityId = idResp.getIdentityId();
            final GetCredentialsForIdentityRequest credentialsIdReq = new GetCredentialsForIdentityRequest();
            credentialsIdReq.setIdentityId(identityId);
            credentialsIdReq.setLogins(providerTokens);
            return client.getCredentialsForIdentity(credentialsIdReq);
        } finally {
            // The async client's executor and connection pool end with this call.
            client.shutdown();
        }
    }

    /**
     * 認証サーバーの戻り値に対しての共通エラー処理を行う。
     *
     * @param authAPIResult 認証リクエストの戻り値を格納したオブジェクト
     * @return AUTH_REJECT / AUTH_FAILURE / AUTH_SUCCESS のいずれか
     */
    public int errorHandleAuthServiceResult(final APIResult authAPIResult) {
        // Checks run in a fixed order, and the first four return AUTH_FAILURE without touching
        // loggingUtil. For example, a result with proxyError true and success true still gives
        // AUTH_FAILURE.
        if (authAPIResult.isProxyError()) {
            // プロキシの認証に失敗
            return AuthService.AUTH_FAILURE;
        }
        if (authAPIResult.isConnectError()) {
            // 接続エラー発生
            return AuthService.AUTH_FAILURE;
        }
        if (authAPIResult.isUnexpectedError()) {
            // サーバーのタイムアウトやサーバー側で予期せぬエラーが発生
            return AuthService.AUTH_FAILURE;
        }
        // A result that was never executed counts as a failure even when no error flag is set.
        if (!authAPIResult.isExecute()) {
            // 未実行で返っている場合
            return AuthService.AUTH_FAILURE;
        }
        // Only this path writes loggingUtil: the request ran, but the server refused, so NOTAUTH
        // is recorded and any earlier exception is cleared with null.
        if (!authAPIResult.isSuccess()) {
            // 認証はできるが、認証結果は失敗
            this.loggingUtil.setReason(InquilyCode.ERROR_DOWNLOAD_NOTAUTH);
            this.loggingUtil.setMessage("Authorize error to Auth Service");
            this.loggingUtil.setReasonException(null);
            return AuthService.AUTH_REJECT;
        }
        // 正常に処理完了
        return AuthService.AUTH_SUCCESS;
    }

    /*************************************************
     * インナークラス
     *************************************************/

    /**
     * 認証処理の結果を格納する想定のForm。<br>
     * レスポンスで返却される認証結果のクラス。<br>
     * falseの場合はinquiryCodeで失敗理由が格納される。
     */
    @NoArgsConstructor
    @AllArgsConstructor
    @Data
    static class AuthResultForm {
        /** 結果成否フラグ */
        private boolean success;
        /** 問い合わせコード（成否フラグがfalseの場合のエラー番号）*/
        private String inquiryCode;
        /** ショップコード */
        private String shopId;
        /** 生成されたトークン */
        private String token;
    }

    /**
     * 更新処理の結果を格納するForm。
     */
    @NoArgsConstructor
    @AllArgsConstructor
    @Data
    public static class UpdateResultForm {
        /** 結果成否フラグ */
        private boolean success = false;
        /** 問い合わせコード（成否フラグがfalseの場合のエラー番号） */
        private String inquiryCode = null;
        /** 更新後のバージョン */
        private String toBeVersion = null;
        /** 更新時サーバー日時 */
        private String timestamp;
        /** 更新ログ */
        private String log;
    }

    /**
     * S3のファイル格納先を格納するForm。
     */
    @NoArgsConstructor
    @AllArgsConstructor
    @Data
    public static class S3PathForm {
        /** S3にファイルが格納されているregion */
        private String region = null;
        /** S3にファイルが格納されているバケット名 */
        private String bucket = null;
        /** S3にファイルが格納されているキー */
        private String key = null;
    }

    /**
     * レスポンスで返却されるAPIの結果格納用クラス。<br>
     * falseの場合はinquiryCodeで失敗理由が格納される。
     */
    @NoArgsConstructor
    @AllArgsConstructor
    @Data
    static class APIResultForm {
        /** 結果成否フラグ */
        private boolean success;
        /** 問い合わせコード（true:処理結果  false:エラー番号）*/
        private String inquiryCode;
    }
}
