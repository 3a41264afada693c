/*
 * Reads boolean flags from the server's OIDC endpoints by sending a GET and parsing the JSON reply
 * into a Map with Gson. An ApiException from the call passes to the caller.
 */
package com.welvitro.virtservercli.common.tools;

import com.welvitro.virtservercli.client.ApiException;
import com.welvitro.virtservercli.client.api.VirtServerApi;

import java.util.Map;

import shaded2899192376comgoogle.gson.Gson;

public class CommonUtils {
    /**
     * GET /oidc answers {"enabled": true|false}.
     */
    public static boolean isOidcEnable(VirtServerApi virtServerApi) throws ApiException {
        return getFlag(virtServerApi, "/oidc", "enabled");
    }

    /**
     * GET /oidc/admin answers {"admin": true|false} for the calling user.
     */
    public static boolean checkOidcAdmin(VirtServerApi virtServerApi) throws ApiException {
        return getFlag(virtServerApi, "/oidc/admin", "admin");
    }

    private static boolean getFlag(VirtServerApi virtServerApi, String path, String key) throws ApiException {
        String data = virtServerApi.getApiClient().execute(path, "GET", null, null).getData();
        // Only a JSON true counts; a missing key, false or the string "true" all give false.
        return Boolean.TRUE.equals(new Gson().fromJson(data, Map.class).get(key));
    }
}
