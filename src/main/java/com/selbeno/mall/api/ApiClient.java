/*
 * Exposes one accessor returning the ApiService used to send requests.
 */
package com.selbeno.mall.api;

public interface ApiClient {
    ApiService getApiService();
}
