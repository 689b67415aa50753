package dev.daltavik.android;

import android.os.PowerManager;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * Stand-in for the phone's thermal service behind PowerManager: Robolectric's own shadow keeps
 * listeners added without an executor, and the framework's method with one (what PackService
 * calls) fails there with "Listener failed to set". This keeps those too, so
 * ShadowPowerManager.setCurrentThermalStatus reaches them.
 */
@Implements(PowerManager.class)
public class ShadowThermalPowerManager extends ShadowPowerManager {
    @Implementation
    protected void addThermalStatusListener(Executor executor,
            PowerManager.OnThermalStatusChangedListener listener) {
        addThermalStatusListener(listener);
    }
}
