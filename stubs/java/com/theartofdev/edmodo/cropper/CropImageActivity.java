// Stand-in for the image cropper's activity: no UI; crops the image centred to the aspect ratio,
// scales it up to the minimum size, saves it as JPEG in the cache dir and returns its file Uri.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import java.io.*;

public class CropImageActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent(), out = new Intent();
        try {
            Bitmap src;
            try (InputStream is = getContentResolver().openInputStream(in.getParcelableExtra(CropImage.SOURCE))) {
                src = BitmapFactory.decodeStream(is);
            }
            if (src == null) throw new IOException("The image could not be decoded");
            int w = src.getWidth(), h = src.getHeight();
            int ax = in.getIntExtra(CropImage.ASPECT_X, 0), ay = in.getIntExtra(CropImage.ASPECT_Y, 0);
            if (ax > 0 && ay > 0) {
                if ((long) w * ay > (long) h * ax) w = (int) ((long) h * ax / ay);
                else h = (int) ((long) w * ay / ax);
            }
            Bitmap crop = Bitmap.createBitmap(src, (src.getWidth() - w) / 2, (src.getHeight() - h) / 2, w, h);
            double s = Math.max((double) in.getIntExtra(CropImage.MIN_W, 0) / w, (double) in.getIntExtra(CropImage.MIN_H, 0) / h);
            // Small crops are scaled up to the minimum size: 200x100 with a 400x400 minimum gives
            // a scale of 4 and an 800x400 image, whereas the library limits the crop window
            // instead.
            if (s > 1) crop = Bitmap.createScaledBitmap(crop, (int) Math.round(w * s), (int) Math.round(h * s), true);
            File file = File.createTempFile("cropped", ".jpg", getCacheDir());
            try (OutputStream os = new FileOutputStream(file)) {
                if (!crop.compress(Bitmap.CompressFormat.JPEG, 90, os)) throw new IOException("The image could not be written as JPEG");
            }
            setResult(RESULT_OK, out.putExtra(CropImage.RESULT, Uri.fromFile(file)));
        } catch (Exception e) {
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, out.putExtra(CropImage.ERROR, e));
        }
        finish();
    }
}
