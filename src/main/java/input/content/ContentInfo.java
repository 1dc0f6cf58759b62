/*
 * Wraps content committed from an input method behind ContentInfoImpl, so callers use one API on
 * every platform level. On API 25 and later the public constructor wraps a platform
 * InputContentInfo, and its permission request and unwrap reach that framework object. Earlier
 * releases get BaseContentInfo, which only stores the three values, does nothing on
 * requestPermission and unwraps to null. ContentCommitter reads impl directly and casts the result
 * of unwrap to InputContentInfo only after its own API 25 check.
 */
package input.content;

import android.content.ClipDescription;
import android.net.Uri;
import android.os.Build;
import android.view.inputmethod.InputContentInfo;

public final class ContentInfo {

    public final ContentInfoImpl impl;

    /**
     * Platform specific implementation of the API.
     */
    public interface ContentInfoImpl {
        ClipDescription getDescription();
        Uri getContentUri();
        void requestPermission();
        Uri getLinkUri();
        Object unwrap();
    }

    /**
     * Api25 specific implementation of {@link ContentInfoImpl}.
     */
    public static final class Api25ContentInfo implements ContentInfoImpl {
        public final InputContentInfo info;

        public Api25ContentInfo(
                Uri contentUri,
                ClipDescription description,
                Uri linkUri) {
            this.info = new InputContentInfo(contentUri, description, linkUri);
        }

        /**
         * The argument must be an InputContentInfo, or the cast throws ClassCastException.
         */
        public Api25ContentInfo(Object inputContentInfo) {
            this.info = (InputContentInfo) inputContentInfo;
        }

        @Override
        public Uri getContentUri() {
            return info.getContentUri();
        }

        @Override
        public ClipDescription getDescription() {
            return info.getDescription();
        }

        @Override
        public Uri getLinkUri() {
            return info.getLinkUri();
        }

        @Override
        public void requestPermission() {
            info.requestPermission();
        }

        @Override
        public Object unwrap() {
            return info;
        }
    }

    /**
     * Base specific implementation of {@link ContentInfoImpl}.
     */
    public static final class BaseContentInfo implements ContentInfoImpl {
        public final Uri contentUri;
        public final ClipDescription description;
        public final Uri linkUri;

        public BaseContentInfo(
                Uri contentUri,
                ClipDescription description,
                Uri linkUri) {
            this.contentUri = contentUri;
            this.description = description;
            this.linkUri = linkUri;
        }

        @Override
        public Uri getContentUri() {
            return contentUri;
        }

        @Override
        public ClipDescription getDescription() {
            return description;
        }

        @Override
        public Uri getLinkUri() {
            return linkUri;
        }

        @Override
        public void requestPermission() {}

        @Override
        public Object unwrap() {
            // No platform object exists below API 25, so callers must check the API level or
            // handle null.
            return null;
        }
    }

    public ContentInfo(
            Uri contentUri,
            ClipDescription description,
            Uri linkUri) {
        // N_MR1 is API 25, the first release with InputContentInfo, so older devices use the plain
        // value holder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            impl = new Api25ContentInfo(contentUri, description, linkUri);
        } else {
            impl = new BaseContentInfo(contentUri, description, linkUri);
        }
    }

    /**
     * Accepts any implementation, which bypasses the API-level choice the other constructor makes.
     */
    public ContentInfo(ContentInfoImpl impl) {
        this.impl = impl;
    }
}
