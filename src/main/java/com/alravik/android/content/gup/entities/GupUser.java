/*
 * Holds one GUP user's fields as read by GupContent, together with the JSON text they came from.
 * Every field is final and set once by the constructor, and the getters return them unchanged.
 */
package com.alravik.android.content.gup.entities;

import java.util.Map;

/**
 * A GUP user profile, as GUP sent it. rawJson keeps that JSON so it can be stored and read back.
 */
public class GupUser {
    private final String guid;
    private final String anonymousId;
    /**
     * False when the JSON lacks the flag, because GupContent reads it with optBoolean.
     */
    private final boolean anonymous;
    private final boolean newlyCreated;
    /**
     * Null when the JSON has no fireflyUserId.
     */
    private final String fireflyUserIdString;
    private final String userLicenseType;
    private final String pianoToken;
    private final boolean marketAccess;
    /**
     * Keys are entitlement names; the map is kept as passed, not copied, so changes to the
     * caller's map show through getEntitlements.
     */
    private final Map<String, Boolean> entitlements;
    /**
     * The whole response text, so the user can be rebuilt by passing it to
     * GupContent.deserializeGupUser again.
     */
    private final String rawJson;

    public GupUser(String guid, String anonymousId, boolean anonymous, boolean newlyCreated,
                   String fireflyUserIdString, String userLicenseType, String pianoToken,
                   boolean marketAccess, Map<String, Boolean> entitlements, String rawJson) {
        this.guid = guid;
        this.anonymousId = anonymousId;
        this.anonymous = anonymous;
        this.newlyCreated = newlyCreated;
        this.fireflyUserIdString = fireflyUserIdString;
        this.userLicenseType = userLicenseType;
        this.pianoToken = pianoToken;
        this.marketAccess = marketAccess;
        this.entitlements = entitlements;
        this.rawJson = rawJson;
    }

    public String getGuid() {
        return guid;
    }

    public String getAnonymousId() {
        return anonymousId;
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    public boolean isNewlyCreated() {
        return newlyCreated;
    }

    public String getFireflyUserIdString() {
        return fireflyUserIdString;
    }

    public String getUserLicenseType() {
        return userLicenseType;
    }

    public String getPianoToken() {
        return pianoToken;
    }

    /**
     * Whether the user's GUP account gives access to this market's content.
     */
    public boolean hasMarketAccess() {
        return marketAccess;
    }

    public Map<String, Boolean> getEntitlements() {
        return entitlements;
    }

    public String getRawJson() {
        return rawJson;
    }
}
