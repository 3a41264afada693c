package com.welvitro.virtservercli.tools;

public class CommonTools {
    public static void printInfo(String message) {
        System.out.println(message);
    }

    /**
     * Prints the message to standard error and ends the program with status 1; it never returns.
     */
    public static void exitWithErrorMessage(String message) {
        System.err.println(message);
        System.exit(1);
    }
}
