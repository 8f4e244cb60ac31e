// Replacement for the Android Image Cropper library (not served by Maven Central): only the members the app calls.
// Keeps the whole picture (no crop frame): decodes the picked image, writes it in the requested
// format to a new file in the cache dir and returns that file's Uri.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bitmap.CompressFormat format = Bitmap.CompressFormat.valueOf(getIntent().getStringExtra(CropImage.FORMAT));
        try (InputStream in = getContentResolver().openInputStream(getIntent().getData())) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) throw new IOException("not an image: " + getIntent().getData());
            File file = File.createTempFile("cropped", "." + format.name().toLowerCase(), getCacheDir());
            try (OutputStream out = new FileOutputStream(file)) {
                bitmap.compress(format, 100, out);
            }
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        } catch (IOException e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
