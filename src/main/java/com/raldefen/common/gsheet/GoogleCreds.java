/*
 * Pairs a name with an OAuth2 Credential in one mutable holder; each setter returns the same
 * instance, so a caller can change both fields in one chained expression.
 */
package com.raldefen.common.gsheet;

import com.google.api.client.auth.oauth2.Credential;

public class GoogleCreds {
    private String name;
    private Credential creds;

    public GoogleCreds(String name, Credential creds) {
        this.name = name;
        this.creds = creds;
    }

    public String getName() {
        return name;
    }

    public Credential getCreds() {
        return creds;
    }

    public GoogleCreds setName(String name) {
        this.name = name;
        return this;
    }

    public GoogleCreds setCreds(Credential creds) {
        this.creds = creds;
        return this;
    }
}
