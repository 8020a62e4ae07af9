/**
 * Concrete development-token authentication model for Minonor clients.
 */
module com.minonor.development.auth {
    requires transitive com.minonor.client.core;
    requires com.fasterxml.jackson.databind;

    exports com.minonor.development.auth;

    opens com.minonor.development.auth to com.fasterxml.jackson.databind;
}
