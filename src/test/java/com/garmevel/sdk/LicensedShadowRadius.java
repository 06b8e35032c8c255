/*
 * Replaces ShadowRadius's refusing licence check with a grant, so any token that passes its format
 * check creates a Radius without an error callback or exception.
 */
package com.garmevel.sdk;

import com.garmevel.radius.Radius;

import org.robolectric.annotation.Implements;

import standin.ShadowRadius;

/**
 * For tests alone, named in their @Config(shadows = ...): the licence server grants the token, so
 * that tests begin behind the licence check. Nothing else uses it.
 */
@Implements(Radius.class)
public class LicensedShadowRadius extends ShadowRadius {

    @Override
    protected boolean licenceServerGrants(String token) {
        return true;
    }
}
