// Stands in for androidx.core's IconCompat: a bitmap icon (type 1) or a resource icon (type 2),
// turned into a framework Icon.
package androidx.core.graphics.drawable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;

public final class IconCompat {

    public final int type;
    public Bitmap bitmap; // type 1
    public int resId;     // type 2

    public IconCompat(int type) {
        this.type = type;
    }

    public static IconCompat createWithResource(int resId) {
        IconCompat icon = new IconCompat(2);
        icon.resId = resId;
        return icon;
    }

    /**
     * Returns resId for any type; androidx throws IllegalStateException unless the icon is a
     * resource one.
     */
    public final int getResId() {
        return resId;
    }

    // An empty package name stands for the app's own package, resolved when the icon is loaded.
    public final Icon toIcon(Context context) {
        return type == 1 ? Icon.createWithBitmap(bitmap) : Icon.createWithResource("", resId);
    }
}
