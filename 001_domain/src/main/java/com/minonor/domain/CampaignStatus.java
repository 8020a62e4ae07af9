/*
 * Lifecycle states of a campaign: active or archived.
 */
package com.minonor.domain;

public enum CampaignStatus {
    ACTIVE,
    ARCHIVED
}
