package com.welvitro.virtservercli.commands;

import com.welvitro.virtservercli.client.ApiException;
import com.welvitro.virtservercli.client.ApiResponse;
import com.welvitro.virtservercli.client.api.VirtServerApi;

import java.util.Map;

import shaded2899192376org.apache.commons.cli.CommandLine;

public abstract class BaseCliCommand {
    /**
     * The option that selects this command, without its leading dashes.
     */
    public abstract String getName();

    public abstract void execute(CommandLine commandLine, VirtServerApi virtServerApi) throws ApiException;

    /**
     * Sends the body as JSON and throws ApiException on a status that is not a success.
     */
    protected ApiResponse<String> executeRequest(VirtServerApi virtServerApi, String path, String method, Map<String, String> queryParams, Object body) throws ApiException {
        return virtServerApi.getApiClient().execute(path, method, queryParams, body);
    }
}
