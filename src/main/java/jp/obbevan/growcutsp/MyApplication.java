/*
 * Holds one bitmap for the whole process, so one activity can set it and another can read it.
 */
package jp.obbevan.growcutsp;

import android.app.Application;
import android.graphics.Bitmap;

public class MyApplication extends Application {
    private Bitmap bitmap = null;

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
