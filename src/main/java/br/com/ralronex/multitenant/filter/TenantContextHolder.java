package br.com.ralronex.multitenant.filter;

import br.com.ralronex.multitenant.domain.Tenant;

import lombok.experimental.UtilityClass;

/**
 * Holds the tenant of the current request for the current thread.
 */
@UtilityClass
public class TenantContextHolder {

    private static final ThreadLocal<Tenant> TENANT = new ThreadLocal<>();

    public static Tenant getTenant() {
        return TENANT.get();
    }

    public static void setTenant(Tenant tenant) {
        TENANT.set(tenant);
    }
}
