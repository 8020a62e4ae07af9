/*
 * Roles a campaign member can hold, from OWNER to SPECTATOR.
 */
package com.minonor.domain;

public enum MemberRole {
    OWNER,
    GM,
    PLAYER,
    SCRIBE,
    SPECTATOR
}
