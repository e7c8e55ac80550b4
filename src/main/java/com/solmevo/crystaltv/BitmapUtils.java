/*
 * Static bitmap helpers: one draws a scaled bitmap into the bottom-right corner of a copy of
 * another, and one decodes byte arrays, logging out-of-memory errors instead of throwing them.
 */
package com.solmevo.crystaltv;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Debug;

import com.evnezo.crashreporter.MemLog;

import java.io.IOException;

public class BitmapUtils {

    // draws bmp2, scaled, into the bottom right corner of a copy of bmp1
    public static Bitmap overlayRBCorner(Bitmap bmp1, Bitmap bmp2, float scale2)
    {
        Bitmap bmOverlay = null;
        // Null inputs, or a bmp1 whose getConfig returns null, give a null result.
        if(bmp1 != null && bmp2 != null && bmp1.getConfig()!=null) {
            int padding = 0;

            try {
                bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), bmp1.getConfig());
                Canvas canvas = new Canvas(bmOverlay);
                canvas.drawBitmap(bmp1, new Matrix(), null);                    
                Matrix m2 = new Matrix();
                // A 100x40 bmp2 at scale 0.5 becomes 50x20 and is placed at (width - 50, height -
                // 20) of bmp1.
                Bitmap scaled2 = Bitmap.createScaledBitmap(bmp2, Math.round(bmp2.getWidth() * scale2), Math.round(bmp2.getHeight() * scale2), false);
                m2.setTranslate(bmp1.getWidth() - scaled2.getWidth() - padding, bmp1.getHeight() - scaled2.getHeight() - padding);
                canvas.drawBitmap(scaled2, m2, null);                    
            } catch (OutOfMemoryError ex) {
                // On out-of-memory the input bmp1 itself is returned, not a copy.
                bmOverlay = bmp1;
                MemLog.e("ctv", "BitmapUtils: overlayRBCorner(): " + ex.toString());
            }
        }
        
        return bmOverlay;
    }
    
    static Bitmap decodeBitmapFromBytearray(byte[] img) {
    	return decodeBitmapFromBytearray(img, null);
    }
    
    static Bitmap decodeBitmapFromBytearray(byte[] img, BitmapFactory.Options options) {
    	Bitmap b = null;
		// A null array gives null without decoding.
		if (img != null) {
			try {
				b = BitmapFactory.decodeByteArray(img, 0, img.length, options);
			} catch (OutOfMemoryError e) {
				// A heap dump is attempted only in debuggable builds; its failures are swallowed
				// and the result stays null.
				if (ApplicationInfo.getInstance().isAppDebuggable()) {
					try {
						Debug.dumpHprofData("/sdcard/dump.hprof");
					} catch (IOException ioe) {
					}  catch (RuntimeException re) {
	          MemLog.w("ctv", "Dump is not supported", re);
					}
				}
				MemLog.w("ctv", "BitmapUtils: OOM while decoding bitmap");
			}
		}
		return b;
    }
}
