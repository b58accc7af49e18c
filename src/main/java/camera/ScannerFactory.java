/*
 * Each call builds a new, unopened driver for the given context.
 */
package camera;

import android.content.Context;

/**
 * Creates the camera driver a camera connection uses.
 */
public abstract class ScannerFactory {
    public static CameraDriverConfig create(Context context) {
        return new CameraDriverConfig(context);
    }
}
