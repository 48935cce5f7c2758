package app.util;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads images shipped in the app's assets as drawables.
 */
public class AssetDrawableLoader {
    private final Context context;

    public AssetDrawableLoader(Context context) {
        this.context = context;
    }

    /**
     * @param asset path inside the assets folder
     * @param fallback returned when the asset is missing or not an image
     */
    public Drawable getAppIcon(String asset, Object fallback) {
        try (InputStream in = context.getAssets().open(asset)) {
            BitmapDrawable d = new BitmapDrawable(context.getResources(), in);
            if (d.getBitmap() != null)
                return d;
        } catch (IOException e) {
            AppUtils.logWarning("Can't load asset " + asset);
        }
        return (fallback instanceof Drawable) ? (Drawable) fallback : null;
    }
}
