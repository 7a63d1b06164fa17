// Stand-in for Banner's ImageLoader (com.youth.banner.loader): the app's subclass loads each banner item into its ImageView.
package com.youth.banner.loader;

import android.content.Context;
import android.widget.ImageView;

public abstract class ImageLoader {
    public abstract void displayImage(Context context, Object path, ImageView imageView);
}
