/**
 * Exports the protocol package, opens it to Jackson databind for reflection, and passes domain and
 * databind on transitively.
 */
module com.minonor.protocol {
    requires transitive com.minonor.domain;
    requires transitive com.fasterxml.jackson.databind;
    requires com.fasterxml.jackson.datatype.jsr310;
    requires com.fasterxml.jackson.module.paramnames;

    exports com.minonor.protocol;

    opens com.minonor.protocol to com.fasterxml.jackson.databind;
}
