/*
 * A caller of the library: builds a TenantKeycloak from a keycloak.json and, with each tenant as
 * the current one, prints the realm that its admin client reads and its deployment's token URL.
 *
 * Exemplo.java KEYCLOAK_JSON REALM SECRET
 */
import br.com.ralronex.keycloakmultirealm.resolver.KeycloakResolver;
import br.com.ralronex.keycloakmultirealm.resolver.TenantKeycloak;
import br.com.ralronex.multitenant.domain.Tenant;
import br.com.ralronex.multitenant.filter.TenantContextHolder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.keycloak.adapters.KeycloakDeployment;

public class Exemplo {

    public static void main(String[] args) throws IOException {
        KeycloakResolver resolver = new TenantKeycloak(Files.readAllBytes(Path.of(args[0])));
        for (Tenant tenant : List.of(new Tenant(args[1], true, args[2]), Tenant.of("OxyRalronex"))) {
            TenantContextHolder.setTenant(tenant);
            KeycloakDeployment deployment = resolver.getKeycloakDeployment();
            System.out.println(tenant + ": realm "
                    + resolver.getKeycloak().realm(deployment.getRealm()).toRepresentation().getRealm()
                    + ", token URL " + deployment.getTokenUrl());
        }
        System.out.println("evict(" + args[1] + "): " + resolver.evict(args[1]));
    }
}
