/*
 * Wraps one OkHttpClient and a base URL to send JSON requests and return the response text.
 * Headers stored with addDefaultHeader, such as the caller's Authorization, are added to every
 * request unless the request sets the same name itself. execute joins the base path, path and
 * query, serialises the body with Gson, and sends it synchronously. It turns a status that is not
 * a success, or an I/O failure, into ApiException.
 */
package com.welvitro.virtservercli.client;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import shaded2899192376comgoogle.gson.Gson;

import shaded2899192376comsquareup.okhttp.HttpUrl;
import shaded2899192376comsquareup.okhttp.MediaType;
import shaded2899192376comsquareup.okhttp.OkHttpClient;
import shaded2899192376comsquareup.okhttp.Request;
import shaded2899192376comsquareup.okhttp.RequestBody;
import shaded2899192376comsquareup.okhttp.Response;

public class ApiClient {
    private static final MediaType JSON = MediaType.parse("application/json");

    private final String basePath;
    private final OkHttpClient httpClient = new OkHttpClient();
    /**
     * Shared by every request from this client; putting the same name again replaces the earlier
     * value.
     */
    private final Map<String, String> defaultHeaderMap = new HashMap<>();

    public ApiClient(String basePath) {
        this.basePath = basePath;
    }

    public String getBasePath() {
        return basePath;
    }

    public OkHttpClient getHttpClient() {
        return httpClient;
    }

    public ApiClient addDefaultHeader(String name, String value) {
        defaultHeaderMap.put(name, value);
        return this;
    }

    /**
     * Sets the given headers, then each default header that they don't name.
     */
    public void processHeaderParams(Map<String, String> headerParams, Request.Builder reqBuilder) {
        // Request headers are set first and defaults with the same name are skipped, so a default
        // never overrides them; a default Accept, for example, is ignored because execute always
        // passes its own.
        headerParams.forEach(reqBuilder::header);
        defaultHeaderMap.forEach((name, value) -> {
            if (!headerParams.containsKey(name)) {
                reqBuilder.header(name, value);
            }
        });
    }

    /**
     * Sends the body, if any, as JSON to the base path plus path and returns the response body.
     */
    public ApiResponse<String> execute(String path, String method, Map<String, String> queryParams, Object body) throws ApiException {
        // Precondition: basePath + path must parse as an http(s) URL, because HttpUrl.parse
        // returns null otherwise. A path such as /oidc is appended as it stands.
        HttpUrl.Builder url = HttpUrl.parse(basePath + path).newBuilder();
        if (queryParams != null) {
            queryParams.forEach(url::addQueryParameter);
        }
        Request.Builder reqBuilder = new Request.Builder()
                .url(url.build())
                .method(method, body == null ? null : RequestBody.create(JSON, new Gson().toJson(body)));
        processHeaderParams(Map.of("Accept", "application/json"), reqBuilder);
        try {
            Response response = httpClient.newCall(reqBuilder.build()).execute();
            // The body is read in full before the status check, so an error response keeps its
            // text for the caller's message; string() also closes the body.
            String data = response.body().string();
            if (!response.isSuccessful()) {
                throw new ApiException(response.code(), data);
            }
            return new ApiResponse<>(response.code(), data);
        } catch (IOException e) {
            throw new ApiException(e);
        }
    }
}
