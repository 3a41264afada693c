/*
 * Implements the CLI command that installs a license on the server, after first checking whether
 * the caller is allowed to. The caller may name the issuer with --licenseissuer, or leave it out
 * and let the option mix decide: an SLM activation, a floating JProd server given as host:port, or
 * a fixed JProd license file. SLM and floating activations send a JSON model through the inherited
 * executeRequest. Fixed-file activation builds its own multipart POST to the same /license path,
 * carrying the registration details and the file.
 */
package com.welvitro.virtservercli.commands;

import com.welvitro.virtservercli.client.ApiClient;
import com.welvitro.virtservercli.client.ApiException;
import com.welvitro.virtservercli.client.ApiResponse;
import com.welvitro.virtservercli.client.api.VirtServerApi;
import com.welvitro.virtservercli.client.model.FloatingLicenseServerInfo;
import com.welvitro.virtservercli.client.model.SlmActivationInfo;
import com.welvitro.virtservercli.common.tools.CommonUtils;
import com.welvitro.virtservercli.tools.CommonTools;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import shaded2899192376comgoogle.gson.Gson;
import shaded2899192376comgoogle.gson.GsonBuilder;

import shaded2899192376comsquareup.okhttp.Headers;
import shaded2899192376comsquareup.okhttp.MediaType;
import shaded2899192376comsquareup.okhttp.MultipartBuilder;
import shaded2899192376comsquareup.okhttp.Request;
import shaded2899192376comsquareup.okhttp.RequestBody;
import shaded2899192376comsquareup.okhttp.Response;
import shaded2899192376comsquareup.okhttp.ResponseBody;

import shaded2899192376org.apache.commons.cli.CommandLine;
import shaded2899192376org.apache.commons.lang.StringUtils;

/**
 * Command-line front end for license installation; holds no per-call state, so every decision is
 * made from the parsed CommandLine.
 */
public class ActivateLicenseCommand extends BaseCliCommand {
    private static final String APPLICATION_JSON = "application/json";
    private static final String APPLICATION_ZIP = "application/zip";
    private static final String APPLICATION_OCTET_STREAM = "application/octet-stream";
    private static final String LICENSE_ENDPOINT_PATH = "/license";
    /**
     * Used with find(), so the greedy first group takes everything up to the last colon followed
     * by digits. For example, "a:b:27000" gives host "a:b" and port "27000", and "lic:12x" gives
     * host "lic" and port "12".
     */
    private final static Pattern floatingLicensePattern = Pattern.compile("(.*):(\\d+)");
    /**
     * Shared by every branch that rejects an access key given together with client credentials.
     */
    private static final String PLEASE_PROVIDE_EITHER_ACCESS_KEY_OR_CLIENT_ID_AND_CLIENT_SECRET = "Please provide either [--licenseaccesskey] OR [--clientId <?> --clientSecret <?>]";

    @Override
    public String getName() {
        return "activatelicense";
    }

    @Override
    public void execute(CommandLine commandLine, VirtServerApi virtServerApi) throws ApiException {
        if (!CommonUtils.isOidcEnable(virtServerApi)) {
            processLicenseActivation(commandLine,virtServerApi);
        } else if (CommonUtils.checkOidcAdmin(virtServerApi)) {
            processLicenseActivation(commandLine, virtServerApi);
        } else {
            CommonTools.exitWithErrorMessage("The user does not have permission to perform this operation. This action is possible for members of VirtServer Admin Group in Okta only. Please contact your OIDC Administrator for support.");
        }
    }

    /**
     * An explicit issuer is compared case-sensitively, so "slm" falls into the unknown-value
     * branch. Without the option, the issuer is inferred from the other flags.
     */
    private void processLicenseActivation(CommandLine commandLine, VirtServerApi virtServerApi) throws ApiException {
        if (commandLine.hasOption("licenseissuer")) {
            if ("SLM".equals(commandLine.getOptionValue("licenseissuer"))) {
                activateSlmLicense(commandLine, virtServerApi);
            } else if ("JPROD".equals(commandLine.getOptionValue("licenseissuer"))) {
                activateJProdLicense(commandLine, virtServerApi);
            } else {
                CommonTools.exitWithErrorMessage(String.format("Value %s unknown for option --licenseissuer. --licenseissuer may only be SLM or JPROD.", commandLine.getOptionValue("licenseissuer")));
            }
        } else {
            guessLicenseType(commandLine, virtServerApi);
        }
    }

    /**
     * Uses the licenseserver and licensefile options, of which exactly one must be present, to
     * choose between floating and fixed JProd.
     */
    private void activateJProdLicense(CommandLine commandLine, VirtServerApi virtServerApi) throws ApiException {
        if (commandLine.hasOption("licenseserver") && commandLine.hasOption("licensefile")) {
            CommonTools.exitWithErrorMessage("In combination with [--activatelicense] only one of [--licenseserver] OR [--licensefile] can be specified.");
        } else if (commandLine.hasOption("licenseserver")) {
            activateFloatingLicense(virtServerApi, commandLine);
        } else if (commandLine.hasOption("licensefile")) {
            activateFixedLicense(virtServerApi, commandLine);
        } else {
            CommonTools.exitWithErrorMessage("In combination with [--activatelicense] exactly one of [--licenseserver] OR [--licensefile] must be specified");
        }
    }

    /**
     * The options read into SlmActivationInfo come back as null when absent, so fields the user
     * did not give are sent unset. Any status other than 200 is reported as an empty reply rather
     * than as a failure.
     */
    private void activateSlmLicense(CommandLine commandLine, VirtServerApi virtServerApi) throws ApiException {
        if (!isRequiredParametersProvided(commandLine)) {
            CommonTools.exitWithErrorMessage("When activating an SLM license at least one of [--licenseaccesskey] OR [--licenseserver] OR [--licenseserver <?> --licenseaccesskey <?>] OR [--licenseserver <?> --clientid <?> --clientsecret <?>] must be specified.");
        } else if (commandLine.hasOption("licenseaccesskey") && (commandLine.hasOption("clientid") || commandLine.hasOption("clientsecret"))) {
            CommonTools.exitWithErrorMessage(PLEASE_PROVIDE_EITHER_ACCESS_KEY_OR_CLIENT_ID_AND_CLIENT_SECRET);
        }
        SlmActivationInfo slmActivationInfo = new SlmActivationInfo()
                .issuer(SlmActivationInfo.IssuerEnum.SLM)
                .server(commandLine.getOptionValue("licenseserver"))
                .accessKey(commandLine.getOptionValue("licenseaccesskey"))
                .clientId(commandLine.getOptionValue("clientid"))
                .clientSecret(commandLine.getOptionValue("clientsecret"));
        ApiResponse<String> stringApiResponse = executeRequest(virtServerApi, LICENSE_ENDPOINT_PATH, "POST", null, slmActivationInfo);
        if (stringApiResponse.getStatusCode() == 200) {
            CommonTools.printInfo("License installed successfully");
        } else {
            CommonTools.printInfo("VirtServer did not respond with any data.");
        }
    }

    /**
     * A server alone, or a server with both client id and secret, is accepted. A server with only
     * one of the two credentials is rejected. An access key is accepted with or without a server.
     */
    private boolean isRequiredParametersProvided(CommandLine commandLine) {
        if (commandLine.hasOption("licenseaccesskey")) {
            return true;
        } else if (commandLine.hasOption("licenseserver")) {
            return (commandLine.hasOption("clientid") && commandLine.hasOption("clientsecret")) ||
                    (!commandLine.hasOption("clientid") && !commandLine.hasOption("clientsecret"));
        } else {
            return false;
        }
    }

    /**
     * Precedence is server, then file, then access key. A call with both --licenseserver and
     * --licensefile therefore lands in the server branch, which rejects that pair.
     */
    private void guessLicenseType(CommandLine commandLine, VirtServerApi virtServerApi) throws ApiException {
        CommonTools.printInfo("Option --licenseissuer not specified, trying to guess license type.");
        if (commandLine.hasOption("licenseserver")) {
            activateLicenseWithLicenseServer(commandLine, virtServerApi);
        } else if (commandLine.hasOption("licensefile")) {
            activateLicenseWithLicenseFile(commandLine, virtServerApi);
        } else if (commandLine.hasOption("licenseaccesskey")) {
            activateLicenseWithLicenseAccessKey(commandLine, virtServerApi);
        } else {
            CommonTools.exitWithErrorMessage(
                    "In combination with [--activatelicense] one of [--licenseaccesskey] OR [--licenseserver] OR [--licenseserver <?> --licenseaccesskey <?>] OR [--licenseserver <?> --clientid <?> --clientsecret <?>] OR [--licensefile] must be specified." +
                            " [--licenseserver] OR [--licensefile] can not be specified together.");
        }
    }

    /**
     * Reached only without --licenseserver, so the SLM request carries just the access key.
     */
    private void activateLicenseWithLicenseAccessKey(CommandLine commandLine, VirtServerApi virtServerApi) throws ApiException {
        if (commandLine.hasOption("clientid") || commandLine.hasOption("clientsecret")) {
            CommonTools.exitWithErrorMessage(PLEASE_PROVIDE_EITHER_ACCESS_KEY_OR_CLIENT_ID_AND_CLIENT_SECRET);
        } else {
            CommonTools.printInfo("Trying to install SLM license");
            activateSlmLicense(commandLine, virtServerApi);
        }
    }

    /**
     * A license file excludes every SLM credential option, because those only apply to SLM.
     */
    private void activateLicenseWithLicenseFile(CommandLine commandLine, VirtServerApi virtServerApi) {
        if (commandLine.hasOption("licenseaccesskey") || commandLine.hasOption("clientid") || commandLine.hasOption("clientsecret")) {
            CommonTools.exitWithErrorMessage("In combination with [--licensefile] it is not allowed to also specify [--licenseaccesskey] OR [--clientid <?> --clientsecret <?>].");
        } else {
            CommonTools.printInfo("Trying to install Fixed JProd license");
            activateFixedLicense(virtServerApi, commandLine);
        }
    }

    /**
     * Decides between SLM and floating JProd. An access key, or a full client id/secret pair,
     * means SLM. Otherwise the value is treated as a JProd host:port, which includes the case
     * where only one of clientid or clientsecret is given.
     */
    private void activateLicenseWithLicenseServer(CommandLine commandLine, VirtServerApi virtServerApi) throws ApiException {
        if (commandLine.hasOption("licensefile")) {
            CommonTools.exitWithErrorMessage("In combination with [--activatelicense] only one of [--licenseserver] OR [--licensefile] can be specified.");
        } else if (commandLine.hasOption("licenseaccesskey") && (commandLine.hasOption("clientid") || commandLine.hasOption("clientsecret"))) {
            CommonTools.exitWithErrorMessage(PLEASE_PROVIDE_EITHER_ACCESS_KEY_OR_CLIENT_ID_AND_CLIENT_SECRET);
        } else if (commandLine.hasOption("licenseaccesskey") || (commandLine.hasOption("clientid") && commandLine.hasOption("clientsecret"))) {
            CommonTools.printInfo("Trying to install SLM license");
            activateSlmLicense(commandLine, virtServerApi);
        } else {
            CommonTools.printInfo("Trying to install Floating JProd license");
            activateFloatingLicense(virtServerApi, commandLine);
        }
    }

    private void activateFloatingLicense(VirtServerApi virtServerApi, CommandLine commandLine) throws ApiException {
        String licenseServer = commandLine.getOptionValue("licenseserver");
        Matcher matcher = floatingLicensePattern.matcher(licenseServer);
        if (!matcher.find()) {
            CommonTools.exitWithErrorMessage(String.format("Provided license server '%s' is not on form host:port", licenseServer));
        }
        // Group 1 is the host part and group 2 the digit run after the last matching colon.
        String host = matcher.group(1);
        String port = matcher.group(2);
        // parseInt can still fail although the group holds only digits, for example
        // "lic:99999999999", which overflows int and triggers the port error.
        try {
            FloatingLicenseServerInfo floatingLicenseServerInfo = new FloatingLicenseServerInfo()
                    .host(host)
                    .port(Integer.parseInt(port))
                    .issuer(FloatingLicenseServerInfo.IssuerEnum.JPROD);
            // The response is not examined here, so nothing is printed on success.
            executeRequest(virtServerApi, LICENSE_ENDPOINT_PATH, "POST", null, floatingLicenseServerInfo);
        } catch (NumberFormatException e) {
            CommonTools.exitWithErrorMessage(String.format("Provided port '%s' is not an integer", port));
        }
    }

    /**
     * Sends the multipart request directly through the client's HTTP client instead of
     * executeRequest. This allows a file part to be attached. A successful response only prints an
     * informational notice.
     */
    private void activateFixedLicense(VirtServerApi virtServerApi, CommandLine commandLine) {
        String licenseFileName = commandLine.getOptionValue("licensefile");
        try {
            ApiClient apiClient = virtServerApi.getApiClient();
            apiClient.addDefaultHeader("Client","CLI");
            // Building the request validates the registration fields and the file extension before
            // anything is sent.
            Request.Builder requestBuilder = buildMultiPartRequest(commandLine, apiClient, new File(licenseFileName));
            apiClient.processHeaderParams(Map.of("Accept", APPLICATION_JSON), requestBuilder);
            Response response = apiClient.getHttpClient()
                    .newCall(requestBuilder.build())
                    .execute();
            if (response.isSuccessful()) {
                CommonTools.printInfo("From October 2023, file-based licensing will no longer be available and will be fully replaced by SmartBear ID-based licensing. Please contact your SmartBear Account Manager immediately to understand the steps involved in transitioning and get started. Learn more: https://support.example/licensing/id-based/index.html");
            } else {
                // try-with-resources closes the error body once its message has been read.
                try (ResponseBody body = response.body()) {
                    CommonTools.exitWithErrorMessage(String.format("Could not activate license: %s", getMessage(body)));
                }
            }
        } catch (IOException e) {
            CommonTools.exitWithErrorMessage(String.format("Could not read license file '%s'", licenseFileName));
        }
    }

    /**
     * Reads the whole body as a JSON object and returns its "message" entry. The result is null
     * when the key is absent.
     */
    private Object getMessage(ResponseBody body) throws IOException {
        return new Gson().fromJson(body.string(), HashMap.class).get("message");
    }

    /**
     * Builds a form with two parts: "activationInfo" as JSON, and "file" holding the raw license
     * with a content type chosen from its extension. The filename is only the last path segment,
     * so "/tmp/x.key" is sent as "x.key". The target URL is the client's base path plus /license.
     */
    private Request.Builder buildMultiPartRequest(CommandLine commandLine, ApiClient apiClient, File licenseFile) {
        RequestBody requestBody = new MultipartBuilder()
                .type(MultipartBuilder.FORM)
                .addPart(Headers.of("Content-Disposition", "form-data; name=\"activationInfo\""),
                        RequestBody.create(MediaType.parse(APPLICATION_JSON), getActivationInfoJson(commandLine)))
                .addPart(Headers.of("Content-Disposition", String.format("form-data; name=\"file\"; filename=\"%s\"", licenseFile.getName())),
                        RequestBody.create(MediaType.parse(getFileContentType(licenseFile.getName())), licenseFile))
                .build();
        return new Request.Builder()
                .url(apiClient.getBasePath() + LICENSE_ENDPOINT_PATH)
                .post(requestBody);
    }

    /**
     * The match ignores case, so "LICENSE.ZIP" maps to application/zip. Any other extension is
     * reported as unsupported and leaves the result null.
     */
    private String getFileContentType(String fileName) {
        String fileContentType = null;
        String fileNameLowerCase = fileName.toLowerCase();
        if (fileNameLowerCase.endsWith(".key")) {
            fileContentType = APPLICATION_OCTET_STREAM;
        } else if (fileNameLowerCase.endsWith(".zip")) {
            fileContentType = APPLICATION_ZIP;
        } else {
            CommonTools.exitWithErrorMessage(String.format("Unknown type of license file '%s'. Supported file types are .key and .zip", fileName));
        }
        return fileContentType;
    }

    private String getActivationInfoJson(CommandLine commandLine) {
        // Fixes the accepted registration fields; the same list is used both for the help text and
        // for building the JSON.
        List<String> commandLineOptions = List.of("email", "firstname", "lastname", "title", "company", "address", "city", "zipcode", "state", "country", "phone");
        // email, firstname and lastname are mandatory; the remaining fields are optional.
        if (!(commandLine.hasOption("email") && commandLine.hasOption("firstname") && commandLine.hasOption("lastname"))) {
            CommonTools.exitWithErrorMessage(String.format(
                    "Activation of fixed license require at least e-mail, firstname and lastname to be specified using --email, --firstname and --lastname. " +
                            "All available fields are: %s", StringUtils.join(commandLineOptions.stream().map(c -> "--" + c).collect(Collectors.toList()), ", ")));
        }
        Map<String, String> activationInfo = new HashMap<>();
        // Only options that are present become keys, so an omitted field is left out of the JSON
        // rather than sent as null.
        for (String commandLineOption : commandLineOptions) {
            if (commandLine.hasOption(commandLineOption)) {
                String jsonKey;
                // Three CLI names differ from their JSON keys. For example, --firstname X becomes
                // "firstName":"X" and --zipcode 123 becomes "zipCode":"123". Every other option
                // keeps its own name.
                switch (commandLineOption) {
                    case "firstname":
                        jsonKey = "firstName";
                        break;
                    case "lastname":
                        jsonKey = "lastName";
                        break;
                    case "zipcode":
                        jsonKey = "zipCode";
                        break;
                    default:
                        jsonKey = commandLineOption;
                }
                activationInfo.put(jsonKey, commandLine.getOptionValue(commandLineOption));
            }
        }
        // The map is a HashMap, so the key order in the produced JSON is not fixed.
        return new GsonBuilder().create().toJson(activationInfo);
    }
}
