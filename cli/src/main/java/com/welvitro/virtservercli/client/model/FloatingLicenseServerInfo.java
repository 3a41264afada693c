/*
 * Request body for a floating licence server, filled by chained setters and serialised by Gson in
 * field order, for example {"host":"lic.local","port":1099,"issuer":"JPROD"}.
 */
package com.welvitro.virtservercli.client.model;

public class FloatingLicenseServerInfo {
    public enum IssuerEnum { JPROD }

    private String host;
    private Integer port;
    private IssuerEnum issuer;

    public FloatingLicenseServerInfo host(String host) {
        this.host = host;
        return this;
    }

    public FloatingLicenseServerInfo port(Integer port) {
        this.port = port;
        return this;
    }

    public FloatingLicenseServerInfo issuer(IssuerEnum issuer) {
        this.issuer = issuer;
        return this;
    }
}
