package com.melvivex.plugin.screenshot;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.webkit.WebView;

import com.melvivex.unity.UnityInterface;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Captures the web view overlay and saves it as a JPEG file.
 */
public class ScreenShotHandler {

    /**
     * Draws the web view into a bitmap of its size; null when the view has no size yet.
     */
    public static Bitmap TakeScreenShot(WebView webView) {
        // createBitmap throws for a zero width or height, so an unlaid-out view returns null
        // instead.
        if (webView == null || webView.getWidth() <= 0 || webView.getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(webView.getWidth(), webView.getHeight(), Bitmap.Config.ARGB_8888);
        // The view draws at its own size; nothing is scaled.
        webView.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Writes the bitmap to path as a JPEG and returns whether it was written.
     */
    public static boolean SavePicture(Bitmap bitmap, String path) {
        if (bitmap == null) {
            return false;
        }
        // try-with-resources closes the file on success and failure; an existing file at path is
        // overwritten.
        try (FileOutputStream out = new FileOutputStream(path)) {
            // Quality 90 of 100; compress itself returns false when it cannot write.
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            UnityInterface.Log("SavePicture failed : " + e.getMessage());
            return false;
        }
    }
}
