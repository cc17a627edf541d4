/*
 * Exposes a renderer's dirty version as a long value.
 */
package com.example.chandlersoptimizations.client.terrain;

public interface AsyncMultiDrawRendererVersionAccess {
    long chandlersoptimizations$getDirtyVersion();
}
