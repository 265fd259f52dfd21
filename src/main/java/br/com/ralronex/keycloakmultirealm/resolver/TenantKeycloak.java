/*
 * Resolves Keycloak adapter deployments and admin clients for the current or given tenant, keyed
 * by realm name in concurrent maps. Each deployment is parsed from the shared configuration bytes,
 * and multi-realm tenants override its realm. Each admin client is built from its deployment with
 * the client-credentials grant and a pooled RESTEasy client. For multi-realm tenants the secret a
 * client was built with is recorded, so a changed secret closes and replaces the cached client on
 * the next lookup. The ById lookups only read the caches, and evict removes entries so they are
 * rebuilt on demand.
 */
package br.com.ralronex.keycloakmultirealm.resolver;

import br.com.ralronex.multitenant.domain.Tenant;
import br.com.ralronex.multitenant.filter.TenantContextHolder;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.jboss.resteasy.client.jaxrs.ResteasyClientBuilder;
import org.keycloak.adapters.KeycloakDeployment;
import org.keycloak.adapters.KeycloakDeploymentBuilder;
import org.keycloak.admin.client.Keycloak;
import org.keycloak.admin.client.KeycloakBuilder;
import org.springframework.util.Assert;

/**
 * Caches one deployment and one admin client per realm, building each lazily, except the realm of
 * the "OxyRalronex" tenant, which the constructor builds eagerly.
 */
@Slf4j
public class TenantKeycloak implements KeycloakResolver {

    /**
     * Pooled connections older than this are dropped instead of reused.
     */
    private static final long CONNECTION_TTL_SECONDS = 60;

    // Falha rápido ao aguardar uma conexão do pool.
    private static final long CHECKOUT_TIMEOUT_SECONDS = 10;

    private static final long CONNECT_TIMEOUT_SECONDS = 10;
    private static final long READ_TIMEOUT_SECONDS = 30;
    /**
     * These limits apply to each admin client separately, because createKeycloak builds a new
     * RESTEasy client for every realm.
     */
    private static final int CONNECTION_POOL_SIZE = 50;

    private static final int CONNECTION_POOL_PER_ROUTE = 20;

    /**
     * Parsed again through a fresh stream on every createDeployment call, so each realm gets its
     * own deployment object that can be changed safely.
     */
    private final byte[] keycloakConfigurationFile;
    private final ConcurrentHashMap<String, KeycloakDeployment> deployments = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Keycloak> keycloakConfigs = new ConcurrentHashMap<>();

    /**
     * Holds the secret each multi-realm client was built with. Realms of non-multi-realm tenants
     * or tenants with blank secrets never get an entry.
     */
    private final ConcurrentHashMap<String, String> secretsEmUso = new ConcurrentHashMap<>();

    /**
     * Builds directly, not via computeIfAbsent, and records no secret. If this tenant is
     * multi-realm with a non-blank secret, the first getKeycloak sees a null stored secret, closes
     * this eager client and builds a new one.
     */
    public TenantKeycloak(byte[] keycloakConfigurationFile) {
        this.keycloakConfigurationFile = keycloakConfigurationFile;
        Tenant tenantRalronex = Tenant.of("OxyRalronex");
        KeycloakDeployment deployment = createDeployment(tenantRalronex);
        deployments.put(tenantRalronex.getRealm(), deployment);
        keycloakConfigs.put(tenantRalronex.getRealm(), createKeycloak(deployment, tenantRalronex));
    }

    @Override
    public Keycloak getKeycloak() {
        // Uses the tenant bound to the current thread; if it is null, the overload's assertion
        // fails.
        return this.getKeycloak(TenantContextHolder.getTenant());
    }

    @Override
    public Keycloak getKeycloak(Tenant tenant) {
        Assert.notNull(tenant, "Tenant não pode ser nulo!");

        // Resolving the deployment first ensures it is cached before the client reads its resource
        // name, realm and server URL.
        KeycloakDeployment deployment = getKeycloakDeployment(tenant);
        String realm = tenant.getRealm();

        // Example: the client was built with secret s1 and the tenant now carries s2. The old
        // client is removed and closed here, and computeIfAbsent below builds a client with s2 and
        // records s2.
        if (secretAlterada(realm, tenant)) {
            Keycloak antigo = keycloakConfigs.get(realm);
            String secretAntiga = secretsEmUso.get(realm);
            // Only one caller closes the old client; a client rebuilt meanwhile and its secret stay.
            if (Objects.nonNull(antigo) && !Objects.equals(secretAntiga, tenant.getRealmSecret())
                    && keycloakConfigs.remove(realm, antigo)) {
                log.info(
                        "Secret do realm [{}] mudou. Invalidando client Keycloak em cache.", realm);
                secretsEmUso.remove(realm, secretAntiga);
                this.close(antigo);
            }
        }

        // The builder runs only when the realm is absent. The secret is recorded inside it, so it
        // matches the client that gets stored.
        return keycloakConfigs.computeIfAbsent(
                realm,
                r -> {
                    if (tenant.isMultiRealm() && StringUtils.isNotBlank(tenant.getRealmSecret())) {
                        secretsEmUso.put(r, tenant.getRealmSecret());
                    }
                    return createKeycloak(deployment, tenant);
                });
    }

    /**
     * Returns false for non-multi-realm tenants and blank secrets, so their cached clients are
     * never replaced by the secret check.
     */
    private boolean secretAlterada(String realm, Tenant tenant) {
        if (!tenant.isMultiRealm() || StringUtils.isBlank(tenant.getRealmSecret())) {
            return false;
        }
        String emUso = secretsEmUso.get(realm);
        return !Objects.equals(emUso, tenant.getRealmSecret());
    }

    @Override
    public KeycloakDeployment getKeycloakDeployment() {
        return this.getKeycloakDeployment(TenantContextHolder.getTenant());
    }

    @Override
    public KeycloakDeployment getKeycloakDeployment(Tenant tenant) {
        Assert.notNull(tenant, "Tenant não pode ser nulo!");

        // Keyed by the tenant's realm even for non-multi-realm tenants, whose deployment keeps the
        // realm from the configuration file.
        return deployments.computeIfAbsent(tenant.getRealm(), realm -> this.createDeployment(tenant));
    }

    @Override
    public Keycloak getKeycloakById(String tenantRealm) {
        Assert.notNull(tenantRealm, "tenantRealm não pode ser nulo!");
        // Returns only what tenant-based calls or the constructor have cached. An unbuilt realm
        // gives null, and requireNonNull throws NullPointerException with this message.
        return Objects.requireNonNull(
                keycloakConfigs.get(tenantRealm),
                "Keycloak não inicializado para o tenant " + tenantRealm);
    }

    @Override
    public KeycloakDeployment getKeycloakDeploymentById(String tenantRealm) {
        Assert.notNull(tenantRealm, "TenantId não pode ser nulo!");
        return Objects.requireNonNull(
                deployments.get(tenantRealm),
                "KeycloakDeployment não inicializado para o tenant " + tenantRealm);
    }

    @Override
    public boolean evict(String tenantId) {
        Assert.notNull(tenantId, "tenantId não pode ser nulo!");

        boolean evicted = false;
        List<Keycloak> removidos = new ArrayList<>();

        // Clears the given id and the id with the "-externo" suffix. The result is true if either
        // realm had a deployment or a client.
        for (String realm : new String[] {tenantId, tenantId + "-externo"}) {
            KeycloakDeployment deployment = deployments.remove(realm);
            Keycloak keycloak = keycloakConfigs.remove(realm);
            secretsEmUso.remove(realm);

            if (Objects.nonNull(keycloak)) {
                removidos.add(keycloak);
            }
            if (ObjectUtils.anyNotNull(deployment, keycloak)) {
                log.info("Evict da configuração de Keycloak do realm [{}].", realm);
                evicted = true;
            }
        }

        // Clients are closed only after both realms are out of the maps, so later lookups build
        // new clients.
        removidos.forEach(this::close);
        return evicted;

    }

    /**
     * Package-private; closing the admin client also releases its HTTP connection pool.
     */
    void close(Keycloak keycloak){
        keycloak.close();
    }

    private KeycloakDeployment createDeployment(Tenant tenant) {
        log.debug("Creating Keycloak Deployment for tenant: {}",tenant);
        KeycloakDeployment deployment = KeycloakDeploymentBuilder
                .build(new ByteArrayInputStream(keycloakConfigurationFile));
        // Non-multi-realm tenants keep the realm written in the configuration file.
        if (tenant.isMultiRealm()) {
            deployment.setRealm(tenant.getRealm());
        }
        return deployment;
    }

    static Client createResteasyClient() {
        return resteasyClientBuilder().build();
    }

    static ResteasyClientBuilder resteasyClientBuilder() {
        // The cast requires the JAX-RS ClientBuilder to be RESTEasy's; any other implementation
        // throws ClassCastException.
        ResteasyClientBuilder builder = (ResteasyClientBuilder) ClientBuilder.newBuilder();
        builder.connectionTTL(CONNECTION_TTL_SECONDS, TimeUnit.SECONDS)
                .connectionPoolSize(CONNECTION_POOL_SIZE)
                .maxPooledPerRoute(CONNECTION_POOL_PER_ROUTE)
                .connectionCheckoutTimeout(CHECKOUT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .connectTimeout(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .readTimeout(READ_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        // Every admin client's HTTP client gets this provider, registered with priority 100.
        builder.register(new TolerantJacksonProvider(), 100);
        return builder;
    }

    private Keycloak createKeycloak(KeycloakDeployment deployment, Tenant tenant) {
        log.debug("Creating Keycloak instance for tenant: {}", tenant);
        // Multi-realm tenants use their own secret. Others use the "secret" credential from the
        // configuration, which throws NullPointerException if it is missing.
        return KeycloakBuilder.builder()
                .clientId(deployment.getResourceName())
                .clientSecret(tenant.isMultiRealm() ? tenant.getRealmSecret() :
                        deployment.getResourceCredentials().get("secret").toString())
                .realm(deployment.getRealm())
                .grantType("client_credentials")
                .serverUrl(deployment.getAuthServerBaseUrl())
                .resteasyClient(createResteasyClient())
                .build();
    }

}
