/*
 * Runs TenantKeycloak against a local server started by KeycloakStandIn, which knows two realms,
 * each with a client id and secret. Setup points the keycloak.json config at that server's port
 * once for all tests. The test then checks that each tenant's admin client reads its own realm and
 * that a wrong secret is refused.
 */
package br.com.ralronex.keycloakmultirealm.resolver;

import static br.com.ralronex.keycloakmultirealm.resolver.TenantKeycloakTest.ACME;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import br.com.ralronex.multitenant.domain.Tenant;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.ws.rs.NotAuthorizedException;
import javax.ws.rs.ProcessingException;

import keycloak.KeycloakStandIn;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.keycloak.admin.client.Keycloak;

class TenantKeycloakServerTest {

    private static KeycloakStandIn keycloak;
    private static TenantKeycloak resolver;

    @BeforeAll
    static void start() throws IOException {
        keycloak = KeycloakStandIn.start(0, Map.of(
                "OxyRalronex", "ralronex-api:segredo-oxy", "acme", "ralronex-api:segredo-acme"));
        // Rewrites every :8180 in the config to the server's port, so the token URL asserted below
        // carries that port.
        String config = new String(TenantKeycloakTest.config(), StandardCharsets.UTF_8)
                .replace(":8180", ":" + keycloak.port());
        resolver = new TenantKeycloak(config.getBytes(StandardCharsets.UTF_8));
    }

    @AfterAll
    static void stop() {
        keycloak.stop();
    }

    @Test
    void adminClientLeORealmDoTenantComASecretCerta() {
        assertEquals("acme", resolver.getKeycloak(ACME).realm("acme").toRepresentation().getRealm());
        assertEquals("http://127.0.0.1:" + keycloak.port() + "/realms/acme/protocol/openid-connect/token",
                resolver.getKeycloakDeployment(ACME).getTokenUrl());
        assertEquals("OxyRalronex", resolver.getKeycloak(Tenant.of("OxyRalronex"))
                .realm("OxyRalronex").toRepresentation().getRealm());

        // Building this client doesn't throw; the wrong secret only fails on the first request, as
        // a ProcessingException caused by NotAuthorizedException.
        Keycloak errado = resolver.getKeycloak(new Tenant("acme", true, "segredo-errado"));
        assertInstanceOf(NotAuthorizedException.class, assertThrows(ProcessingException.class,
                () -> errado.realm("acme").toRepresentation()).getCause());
    }
}
