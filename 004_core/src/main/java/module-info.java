/**
 * Exports client core, passes domain and protocol on transitively, and opens the package to
 * Jackson.
 */
module com.minonor.client.core {
    requires transitive com.minonor.domain;
    requires transitive com.minonor.protocol;

    exports com.minonor.client.core;

    opens com.minonor.client.core to com.fasterxml.jackson.databind;
}
