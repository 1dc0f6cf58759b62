package app.gameservices;

import android.view.Display;

import java.util.Comparator;

/**
 * Orders display modes by refresh rate, lowest first, so the last of a sorted list is the highest.
 */
public final class ModeComparator implements Comparator<Display.Mode> {
    public static final ModeComparator INSTANCE = new ModeComparator();

    @Override
    public final int compare(final Display.Mode a, final Display.Mode b) {
        return Float.compare(a.getRefreshRate(), b.getRefreshRate());
    }
}
