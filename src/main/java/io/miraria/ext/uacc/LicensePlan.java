package io.miraria.ext.uacc;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The plans a licence can be for, from the lowest to the highest. COMMUNITY is the free plan in
 * force without a key.
 */
@AllArgsConstructor
@Getter
public enum LicensePlan {
    /**
     * Order matters: ProductFeature compares plans by declaration order, so a new plan goes at its
     * rank.
     */
    COMMUNITY("Community"),
    PROFESSIONAL("Professional");

    private final String displayName;
}
