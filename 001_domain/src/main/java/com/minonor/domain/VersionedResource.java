package com.minonor.domain;

import java.util.UUID;

/** A domain resource with an identity and a version number. */
public interface VersionedResource {
    UUID id();
    long version();
}
