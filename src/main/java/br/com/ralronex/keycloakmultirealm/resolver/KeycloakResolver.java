package br.com.ralronex.keycloakmultirealm.resolver;

import br.com.ralronex.multitenant.domain.Tenant;

import org.keycloak.adapters.KeycloakDeployment;
import org.keycloak.admin.client.Keycloak;

/**
 * Resolves Keycloak admin clients and adapter deployments per tenant realm. The no-argument
 * methods use the tenant that TenantContextHolder holds for the current request.
 */
public interface KeycloakResolver {

    /**
     * Este método injeta o Keycloak client com credencial do tenant do qual realm está armazenado
     * no ThreadLocal das requests
     *
     * @return Keycloak atual
     */
    Keycloak getKeycloak();

    /**
     * Este método injeta o Keycloak client com credencial do tenant
     *
     * @param tenant para injeção
     * @return Keycloak atual
     */
    Keycloak getKeycloak(Tenant tenant);

    /**
     * Este método injeta o Keycloak Deployment com credencial do tenant do qual realm está
     * armazenado no ThreadLocal das requests
     *
     * @return KeycloakDeployment atual
     */
    KeycloakDeployment getKeycloakDeployment();


    /**
     * Este método injeta o Keycloak Deployment com credencial do tenant informado
     *
     * @param tenant para injeção
     * @return KeycloakDeployment atual
     */
    KeycloakDeployment getKeycloakDeployment(Tenant tenant);


    /**
     * Este método injeta o Keycloak client com credencial de um tenant específico
     *
     * @param tenantRealm identificador do tenant ao qual deseja obter o Keycloak
     * @return Keycloak do tenant
     */
    Keycloak getKeycloakById(String tenantRealm);


    /**
     * Este método injeta o Keycloak Deployment do tenant informado
     *
     * @param tenantRealm identificador do tenant ao qual deseja obter o Keycloak
     */
    KeycloakDeployment getKeycloakDeploymentById(String tenantRealm);

    /**
     * Descarta a config Keycloak cacheada do tenant e libera seu pool de conexões, para que a
     * próxima chamada reconstrua o cliente sob demanda.
     *
     * @param tenantId id do tenant
     * @return true se havia alguma config cacheada para evictar
     */
    default boolean evict(String tenantId) {
        // An implementation without a cache has nothing to discard, so by default it reports that
        // nothing was evicted.
        return false;
    }
}
