/*
 * Parses the command line, picks the first registered command whose flag is present, and runs it
 * against the server named by --server, optionally with Basic credentials. Options come from two
 * lists: command names become flags without a value, and the other names each take one value. A
 * parse error, an unusable server URL or an ApiException from the command ends the process with
 * status 1 and a message on standard error. With no command flag, the usage text is printed
 * instead.
 */
package com.welvitro.virtservercli;

import com.welvitro.virtservercli.client.ApiClient;
import com.welvitro.virtservercli.client.ApiException;
import com.welvitro.virtservercli.client.api.VirtServerApi;
import com.welvitro.virtservercli.commands.ActivateLicenseCommand;
import com.welvitro.virtservercli.commands.BaseCliCommand;
import com.welvitro.virtservercli.tools.CommonTools;

import java.util.List;
import java.util.Map;

import shaded2899192376comgoogle.gson.Gson;
import shaded2899192376comgoogle.gson.JsonParseException;

import shaded2899192376comsquareup.okhttp.Credentials;
import shaded2899192376comsquareup.okhttp.HttpUrl;

import shaded2899192376org.apache.commons.cli.CommandLine;
import shaded2899192376org.apache.commons.cli.DefaultParser;
import shaded2899192376org.apache.commons.cli.HelpFormatter;
import shaded2899192376org.apache.commons.cli.Option;
import shaded2899192376org.apache.commons.cli.Options;
import shaded2899192376org.apache.commons.cli.ParseException;

public class VirtServerCli {
    /**
     * Each command's getName() becomes a long option without a value, so a command added here also
     * gets its flag parsed.
     */
    private static final List<BaseCliCommand> COMMANDS = List.of(new ActivateLicenseCommand());
    /**
     * Each name becomes a long option that takes one argument, whichever command runs; an option
     * not listed here or in COMMANDS makes DefaultParser throw, which ends the run.
     */
    private static final List<String> VALUE_OPTIONS = List.of("server", "username", "password",
            "licenseissuer", "licenseserver", "licensefile", "licenseaccesskey", "clientid", "clientsecret",
            "email", "firstname", "lastname", "title", "company", "address", "city", "zipcode", "state", "country", "phone");

    public static void main(String[] args) {
        Options options = new Options();
        COMMANDS.forEach(command -> options.addOption(Option.builder().longOpt(command.getName()).build()));
        VALUE_OPTIONS.forEach(name -> options.addOption(Option.builder().longOpt(name).hasArg().build()));
        CommandLine commandLine = null;
        try {
            commandLine = new DefaultParser().parse(options, args);
        } catch (ParseException e) {
            CommonTools.exitWithErrorMessage(e.getMessage());
        }
        // exitWithErrorMessage calls System.exit, so commandLine is not null by this point.
        for (BaseCliCommand command : COMMANDS) {
            // Only the first command in list order runs, even when several command flags are
            // given.
            if (commandLine.hasOption(command.getName())) {
                run(command, commandLine);
                return;
            }
        }
        // Reached when no command flag is given, including with no arguments at all; the exit
        // status then stays 0.
        new HelpFormatter().printHelp("java -jar virtservercli.jar --server URL [--username U --password P] --<command> ...", options);
    }

    private static void run(BaseCliCommand command, CommandLine commandLine) {
        String server = commandLine.getOptionValue("server");
        // HttpUrl.parse returns null for anything that is not an http or https URL, such as a bare
        // host:port, so that case stops here as well as a missing option.
        if (server == null || HttpUrl.parse(server) == null) {
            CommonTools.exitWithErrorMessage("Option --server must be given as http(s)://host:port");
        }
        ApiClient apiClient = new ApiClient(server);
        if (commandLine.hasOption("username")) {
            // Without --password the password is empty, and --password without --username sends no
            // credentials.
            apiClient.addDefaultHeader("Authorization", Credentials.basic(commandLine.getOptionValue("username"), commandLine.getOptionValue("password", "")));
        }
        try {
            command.execute(commandLine, new VirtServerApi(apiClient));
        } catch (ApiException e) {
            // Code 0 means no response was received and there is no body, so only the message is
            // printed. Otherwise the server's message is appended: a 403 with body {"message":
            // "refused"} prints the status text followed by ": refused".
            CommonTools.exitWithErrorMessage(e.getCode() == 0 ? e.getMessage() : e.getMessage() + ": " + getServerMessage(e.getResponseBody()));
        }
    }

    private static Object getServerMessage(String responseBody) {
        try {
            // Any JSON object parses into the raw Map, and an object without "message" yields
            // null. An empty body makes fromJson return null, so the raw text is used. Non-object
            // JSON throws JsonParseException and also falls back to the raw text.
            Map<?, ?> json = new Gson().fromJson(responseBody, Map.class);
            return json == null ? responseBody : json.get("message");
        } catch (JsonParseException e) {
            return responseBody;
        }
    }
}
