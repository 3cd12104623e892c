/*
 * Holds two constant feature switches, both turned off.
 */
package com.welmeto.sigtrax.settings;

public class FeatureFlags {
    public final static Boolean featureFlagOne = false;
    public final static Boolean zoomControls = false;
}
