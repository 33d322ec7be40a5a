/*
 * Immutable pair of a status code and a body text; as HttpManager builds it, the body is null when
 * the response carried no entity.
 */
package com.velralio.device.log.collector.transport.http;

/**
 * HTTPレスポンス(ステータスコードと本文)
 */
public class HttpResponse {
    private final int statusCode;
    private final String entity;

    public HttpResponse(int statusCode, String entity) {
        this.statusCode = statusCode;
        this.entity = entity;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getEntity() {
        return entity;
    }
}
