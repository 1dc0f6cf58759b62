// Stand-in for the device's asset listing: Robolectric lists the framework's assets as flat paths
// ("webkit/android-weberror.png") where a device lists a folder's direct children ("webkit").
// This shadow folds each path to its first name under the listed folder, as a device does.
package shadows;

import android.content.res.AssetManager;
import android.os.Build;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ResourceModeShadowPicker;
import org.robolectric.shadows.ShadowArscAssetManager;
import org.robolectric.shadows.ShadowArscAssetManager10;
import org.robolectric.shadows.ShadowArscAssetManager14;
import org.robolectric.shadows.ShadowArscAssetManager9;
import org.robolectric.shadows.ShadowAssetManager;
import org.robolectric.shadows.ShadowNativeAssetManager;

@Implements(value = AssetManager.class, minSdk = Build.VERSION_CODES.UPSIDE_DOWN_CAKE,
        shadowPicker = ShadowDeviceAssetManager.Picker.class, isInAndroidSdk = false)
public class ShadowDeviceAssetManager extends ShadowArscAssetManager14 {
    public static class Picker extends ResourceModeShadowPicker<ShadowAssetManager> {
        public Picker() {
            super(ShadowArscAssetManager.class, ShadowArscAssetManager9.class, ShadowArscAssetManager10.class,
                    ShadowDeviceAssetManager.class, ShadowNativeAssetManager.class);
        }
    }

    @Implementation(minSdk = Build.VERSION_CODES.Q)
    protected static String[] nativeList(long ptr, String path) throws IOException {
        String[] listed = ShadowArscAssetManager10.nativeList(ptr, path);
        if (listed == null) {
            return null;
        }
        Set<String> children = new LinkedHashSet<>();
        for (String name : listed) {
            int slash = name.indexOf('/');
            children.add(slash < 0 ? name : name.substring(0, slash));
        }
        return children.toArray(new String[0]);
    }
}
