/**
 * Declares the domain module and exports its package to other modules.
 */
module com.minonor.domain {
    exports com.minonor.domain;
}
