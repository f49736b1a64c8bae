/*
 * Hands out one ApiServiceImpl per client, created on the first getApiService call from the stored
 * URL and context, then reused.
 */
package com.selbeno.mall.api;

import android.content.Context;

public class NetworkedApiClient implements ApiClient {
	private String baseUrl;
	private Context context;
	private ApiService apiService;

	public NetworkedApiClient(String baseUrl, Context context) {
		this.baseUrl = baseUrl;
		this.context = context;
	}

	@Override
	public ApiService getApiService() {
		if (apiService == null) {
			apiService = new ApiServiceImpl(baseUrl, context);
		}
		return apiService;
	}
}
