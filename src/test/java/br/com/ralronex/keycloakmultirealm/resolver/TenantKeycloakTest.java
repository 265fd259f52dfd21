/*
 * Tests TenantKeycloak's per-realm caching from example/keycloak.json with no server running:
 * deployments and admin clients are built once per tenant and reused, tenants that are not
 * multi-realm fall back to the OxyRalronex realm, the no-argument methods follow
 * TenantContextHolder, lookups by id fail before a realm is built, a changed secret rebuilds the
 * client and closes the old one, and evict drops a tenant's realms. The subclass made in setUp
 * records, in order, every client passed to close.
 */
package br.com.ralronex.keycloakmultirealm.resolver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.ralronex.multitenant.domain.Tenant;
import br.com.ralronex.multitenant.filter.TenantContextHolder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Semaphore;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.keycloak.adapters.KeycloakDeployment;
import org.keycloak.admin.client.Keycloak;

class TenantKeycloakTest {

    static final Tenant ACME = new Tenant("acme", true, "segredo-acme");

    private final List<Keycloak> fechados = new ArrayList<>();
    private TenantKeycloak resolver;

    static byte[] config() throws IOException {
        return Files.readAllBytes(Path.of("example", "keycloak.json"));
    }

    @BeforeEach
    void setUp() throws IOException {
        // The override has no access modifier, so close in TenantKeycloak is package-private and
        // this test must stay in its package.
        resolver = new TenantKeycloak(config()) {
            @Override
            void close(Keycloak keycloak) {
                fechados.add(keycloak);
                super.close(keycloak);
            }
        };
    }

    @AfterEach
    void tearDown() {
        // The tenant sits in a ThreadLocal of the test thread, so it is cleared to keep one test's
        // tenant from leaking into the next.
        TenantContextHolder.setTenant(null);
    }

    @Test
    void construcaoJaServeOxyRalronexEFalhaComConfigQuebrada() {
        assertEquals("OxyRalronex", resolver.getKeycloakDeploymentById("OxyRalronex").getRealm());
        // The OxyRalronex client exists right after construction, and a non-multi-realm tenant of
        // that realm gets that same instance.
        assertSame(resolver.getKeycloakById("OxyRalronex"), resolver.getKeycloak(Tenant.of("OxyRalronex")));
        // Truncated JSON must fail in the constructor itself, not on first use.
        assertThrows(RuntimeException.class,
                () -> new TenantKeycloak("{\"realm\":".getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void deploymentPorTenant() {
        KeycloakDeployment acme = resolver.getKeycloakDeployment(ACME);
        assertEquals("acme", acme.getRealm());
        // loja is not multi-realm, so it gets the keycloak.json realm, OxyRalronex, and not a
        // realm named loja.
        assertEquals("OxyRalronex", resolver.getKeycloakDeployment(Tenant.of("loja")).getRealm());
        assertEquals("OxyRalronex", resolver.getKeycloakDeploymentById("OxyRalronex").getRealm());
        assertSame(acme, resolver.getKeycloakDeployment(ACME));
    }

    @Test
    void adminClientPorTenant() {
        Keycloak acme = resolver.getKeycloak(ACME);
        Keycloak loja = resolver.getKeycloak(Tenant.of("loja"));
        assertSame(acme, resolver.getKeycloak(ACME));
        assertSame(loja, resolver.getKeycloak(Tenant.of("loja")));
        assertNotSame(acme, loja);
        // Building and rereading clients closes none of them.
        assertTrue(fechados.isEmpty());
        assertThrows(IllegalArgumentException.class, () -> resolver.getKeycloak((Tenant) null));
    }

    @Test
    void metodosSemArgumentoSeguemOTenantCorrente() {
        TenantContextHolder.setTenant(ACME);
        assertSame(resolver.getKeycloak(ACME), resolver.getKeycloak());
        assertSame(resolver.getKeycloakDeployment(ACME), resolver.getKeycloakDeployment());
        TenantContextHolder.setTenant(Tenant.of("OxyRalronex"));
        assertEquals("OxyRalronex", resolver.getKeycloakDeployment().getRealm());
    }

    @Test
    void buscaPorRealmAindaNaoConstruidoFalha() {
        // acme is built only on first use by a multi-realm tenant, so before that both lookups by
        // id throw NullPointerException with these messages.
        assertEquals("Keycloak não inicializado para o tenant acme",
                assertThrows(NullPointerException.class, () -> resolver.getKeycloakById("acme"))
                        .getMessage());
        assertEquals("KeycloakDeployment não inicializado para o tenant acme",
                assertThrows(NullPointerException.class,
                        () -> resolver.getKeycloakDeploymentById("acme")).getMessage());
    }

    @Test
    void secretAlteradaReconstroiOClient() throws Exception {
        Keycloak antigo = resolver.getKeycloak(ACME);
        assertSame(antigo, resolver.getKeycloak(new Tenant("acme", true, "segredo-acme")));
        // A blank secret does not count as a change: the cached client is kept, not rebuilt.
        assertSame(antigo, resolver.getKeycloak(new Tenant("acme", true, " ")));

        Keycloak novo = resolver.getKeycloak(new Tenant("acme", true, "segredo-novo"));
        assertNotSame(antigo, novo);
        // Only the replaced client is closed, and the new one becomes the cached one for lookups
        // by id too.
        assertEquals(List.of(antigo), fechados);
        assertSame(novo, resolver.getKeycloak(new Tenant("acme", true, "segredo-novo")));
        assertSame(novo, resolver.getKeycloakById("acme"));

        // A caller paused in its secret check keeps the client another caller just built.
        Semaphore chegou = new Semaphore(0);
        Semaphore segue = new Semaphore(0);
        // On its second call getRealmSecret releases chegou and waits on segue, so the async
        // caller stops partway through getKeycloak while the main thread builds the segredo-3
        // client.
        Tenant pausado = new Tenant("acme", true, "segredo-3") {
            int leituras;

            @Override
            public String getRealmSecret() {
                if (++leituras == 2) {
                    chegou.release();
                    segue.acquireUninterruptibly();
                }
                return super.getRealmSecret();
            }
        };
        CompletableFuture<Keycloak> primeiro = CompletableFuture.supplyAsync(() -> resolver.getKeycloak(pausado));
        chegou.acquire();
        Keycloak terceiro = resolver.getKeycloak(new Tenant("acme", true, "segredo-3"));
        segue.release();
        // The paused caller, holding the same secret, returns the client the main thread built;
        // the closed list still holds just antigo and novo, so that client was not replaced.
        assertSame(terceiro, primeiro.get());
        assertEquals(List.of(antigo, novo), fechados);
    }

    @Test
    void evictDescartaOsDoisRealmsDoTenant() {
        Keycloak acme = resolver.getKeycloak(ACME);
        // evict("acme") also drops acme-externo, as the closed list and the failed lookup below
        // show.
        Keycloak externo = resolver.getKeycloak(new Tenant("acme-externo", true, "segredo-externo"));

        assertTrue(resolver.evict("acme"));
        assertEquals(List.of(acme, externo), fechados);
        assertThrows(NullPointerException.class, () -> resolver.getKeycloakDeploymentById("acme"));
        assertThrows(NullPointerException.class, () -> resolver.getKeycloakById("acme-externo"));
        // A second evict finds nothing left and returns false.
        assertFalse(resolver.evict("acme"));

        // After eviction getKeycloak builds a fresh client rather than reusing the closed one.
        assertNotSame(acme, resolver.getKeycloak(ACME));
    }
}
