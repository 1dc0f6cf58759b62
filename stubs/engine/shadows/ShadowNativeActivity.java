// Stand-in for the native engine loader (libLimbo is not here and is not rebuilt): under
// Robolectric, NativeActivity.onCreate cannot load a native library, so this shadow runs
// Activity.onCreate and, as NativeActivity.onCreate does, sets a plain view as the content that
// the engine would draw in. Robolectric's own shadows make NativeActivity's other native calls
// no-ops.
package shadows;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {
    @RealObject
    private NativeActivity realActivity;

    @Implementation
    protected void onCreate(Bundle savedInstanceState) {
        reflector(ActivityReflector.class, realActivity).onCreate(savedInstanceState);
        realActivity.setContentView(new View(realActivity));
    }

    @ForType(Activity.class)
    interface ActivityReflector {
        @Direct
        void onCreate(Bundle savedInstanceState);
    }
}
