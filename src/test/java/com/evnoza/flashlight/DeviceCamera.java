/*
 * Stands in for android.hardware.Camera in the tests as a Robolectric shadow. Every open() is
 * noted in last and can be made to throw. getParameters hands out a detached copy, and
 * setParameters records each flash mode and then stores the new parameters. Tests read the stored
 * flash mode through flashMode(), which skips the copy.
 */
package com.evnoza.flashlight;

import android.hardware.Camera;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The phone's camera in the tests: Robolectric's shadow camera, which hands out its parameters
 * as copies the way a device does, records each flash mode set, and can fail to open.
 */
@Implements(Camera.class)
public class DeviceCamera extends ShadowCamera {
    /**
     * The strobe writes to this list from a background thread while the test thread reads it, so a
     * copy-on-write list keeps iteration free of errors.
     */
    static final List<String> flashModesSet = new CopyOnWriteArrayList<>();
    /**
     * volatile because the strobe thread may open cameras while the test thread reads this field.
     */
    static volatile DeviceCamera last;
    static boolean failToOpen;

    @RealObject Camera real;

    /** A device whose camera lists the torch mode. */
    static void withTorch() {
        Camera.open().release(); // the first open stores the device's parameters
        Camera camera = Camera.open();
        Camera.Parameters params = camera.getParameters();
        Shadows.shadowOf(params).setSupportedFlashModes("off", "on", "auto", "torch");
        camera.setParameters(params);
        camera.release();
        // Clears the camera and flash mode that this setup itself recorded, so tests see only
        // their own.
        reset();
    }

    static void reset() {
        flashModesSet.clear();
        last = null;
        failToOpen = false;
    }

    @Implementation
    protected static Camera open() {
        if (failToOpen) {
            throw new RuntimeException("Fail to connect to camera service");
        }
        Camera camera = ShadowCamera.open();
        last = Shadow.extract(camera);
        return camera;
    }

    @Implementation
    @Override
    protected Camera.Parameters getParameters() {
        // A new Parameters tied to the real camera, filled from the flattened stored parameters,
        // so changes made by the caller take effect only after setParameters.
        Camera.Parameters copy = ReflectionHelpers.callConstructor(Camera.Parameters.class,
                ClassParameter.from(Camera.class, real));
        copy.unflatten(super.getParameters().flatten());
        return copy;
    }

    @Implementation
    @Override
    protected void setParameters(Camera.Parameters params) {
        // String.valueOf records a null flash mode as "null", so the entry is kept.
        flashModesSet.add(String.valueOf(params.getFlashMode()));
        super.getParameters().unflatten(params.flatten());
    }

    /**
     * Reads the stored parameters directly, so the result is the mode most recently applied and
     * not one from a copy.
     */
    String flashMode() {
        return super.getParameters().getFlashMode();
    }
}
