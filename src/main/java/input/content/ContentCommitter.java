/*
 * Turns content committed by an input method into a ClipData payload and hands it to the view
 * through ViewContentHelper.receiveContent. When the read-grant flag is set on API 25 and later,
 * it first requests URI permission and puts the platform InputContentInfo into the extras, so the
 * grant travels with the payload. It returns true only when receiveContent returns null.
 */
package input.content;

import viewsupport.ClipDataCompat;
import viewsupport.ViewContentHelper;

import android.content.ClipData;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputContentInfo;

public final class ContentCommitter implements CommitCallback {
    public final View view;

    public ContentCommitter(View view) {
        this.view = view;
    }

    @Override
    public final boolean commitContent(
            ContentInfo info,
            int flags,
            Bundle opts) {
        // This flag asks for a permission grant on the content before it is committed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 && (flags & InputConnection.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0) {
            // A failed permission request ends the commit with false before any payload is built.
            try {
                info.impl.requestPermission();
            } catch (Exception e) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() "
                        + "failed", e);
                return false;
            }
            // For transferring URI permission grant to the destination view.
            InputContentInfo inputContentInfo =
                    (InputContentInfo) info.impl.unwrap();
            // The caller's bundle is copied, or a new one is created for null, so adding the extra
            // leaves the caller's opts unchanged.
            opts = opts == null ? new Bundle() : new Bundle(opts);
            opts.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", inputContentInfo);
        }
        ClipData clip = new ClipData(info.impl.getDescription(),
                new ClipData.Item(info.impl.getContentUri()));
        ClipDataCompat.Builder builder;
        // Both builders receive the same clip and source value 2; only the builder class depends
        // on API 31 (S).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder = new ClipDataCompat.Api31Builder(clip, 2);
        } else {
            builder = new ClipDataCompat.BaseBuilder(clip, 2);
        }
        builder.setLinkUri(info.impl.getLinkUri());
        builder.setExtras(opts);
        return ViewContentHelper.receiveContent(view, builder.build()) == null;
    }
}
