package br.com.ralronex.multitenant.domain;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * A tenant and the Keycloak realm it authenticates in. A multi-realm tenant brings its own realm
 * and client secret; any other tenant takes both from keycloak.json.
 */
@Getter
@ToString
@AllArgsConstructor
public class Tenant {

    private final String realm;

    private final boolean multiRealm;

    @ToString.Exclude
    private final String realmSecret;

    public static Tenant of(String realm) {
        return new Tenant(realm, false, null);
    }
}
