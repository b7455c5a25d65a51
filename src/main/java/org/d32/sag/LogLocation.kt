package org.d32.sag

import org.d32.sag.di.AppContainer

/**
 * Returns Unit whatever locationLogger holds, so callers receive no location.
 */
suspend fun logLocation(container: AppContainer) {
    // Only reads the location logger; the value is not used
    container.locationLogger
}
