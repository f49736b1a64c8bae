package com.selbeno.mall.api;

/**
 * Receives the raw response. AbstractApiCallBack parses completed() input and leaves failed() to
 * its subclasses.
 */
public interface ApiCallBack {

    /**
     * 请求成功
     *
     * @param jsonString json字符串
     */
    void completed(String jsonString);

    /**
     * 请求失败
     *
     * @param statusCode 状态码
     * @param message    提示信息
     */
    void failed(int statusCode, String message);
}
