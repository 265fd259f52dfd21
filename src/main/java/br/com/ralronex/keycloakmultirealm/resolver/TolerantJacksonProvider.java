package br.com.ralronex.keycloakmultirealm.resolver;

import com.fasterxml.jackson.databind.DeserializationFeature;

import org.jboss.resteasy.plugins.providers.jackson.ResteasyJackson2Provider;

/**
 * JSON provider of the admin clients' RESTEasy clients. It ignores fields that the admin client's
 * classes don't know, as a newer Keycloak server sends them.
 */
class TolerantJacksonProvider extends ResteasyJackson2Provider {

    TolerantJacksonProvider() {
        configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }
}
