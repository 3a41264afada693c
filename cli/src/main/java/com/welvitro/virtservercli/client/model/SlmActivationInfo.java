/*
 * Request body for an SLM activation, filled by chained setters and serialised by Gson under the
 * field names in declaration order. Unset fields stay null and are left out, so setting only
 * issuer and accessKey sends {"issuer":"SLM","accessKey":"K"}.
 */
package com.welvitro.virtservercli.client.model;

public class SlmActivationInfo {
    public enum IssuerEnum { SLM }

    private IssuerEnum issuer;
    private String server;
    private String accessKey;
    private String clientId;
    private String clientSecret;

    public SlmActivationInfo issuer(IssuerEnum issuer) {
        this.issuer = issuer;
        return this;
    }

    public SlmActivationInfo server(String server) {
        this.server = server;
        return this;
    }

    public SlmActivationInfo accessKey(String accessKey) {
        this.accessKey = accessKey;
        return this;
    }

    public SlmActivationInfo clientId(String clientId) {
        this.clientId = clientId;
        return this;
    }

    public SlmActivationInfo clientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
        return this;
    }
}
