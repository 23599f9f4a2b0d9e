/*
 * Lifecycle contract: FrameworkManager calls init after construction and destroy before clearing
 * its cache.
 */
package com.alrono.wisoapp.framework;

public interface Framework {
    public void init();
    public void destroy();
}
