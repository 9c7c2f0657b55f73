package com.nortafen.m2m;

/**
 * The SDK's configuration as the host app may see it; implemented by the internal service config.
 */
public interface M2MConfig {
}
