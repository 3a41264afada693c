/*
 * Gives callers the shared ApiClient, and they send their requests through it directly.
 */
package com.welvitro.virtservercli.client.api;

import com.welvitro.virtservercli.client.ApiClient;

public class VirtServerApi {
    private final ApiClient apiClient;

    public VirtServerApi(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    public ApiClient getApiClient() {
        return apiClient;
    }
}
