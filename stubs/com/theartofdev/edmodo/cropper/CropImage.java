// Replacement for the Android Image Cropper library (not served by Maven Central): only the members the app calls.
// CropImage.activity(uri)...start(activity) opens CropImageActivity for a result under
// CROP_IMAGE_ACTIVITY_REQUEST_CODE; getActivityResult(data).getUri() is the written image.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

public final class CropImage {
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
    static final String FORMAT = "format";

    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    public static ActivityResult getActivityResult(Intent data) {
        // A null intent gives a result whose getUri() is null in this stub, unlike the library,
        // which returns no result object at all.
        return new ActivityResult(data == null ? null : data.getData());
    }

    public static final class ActivityBuilder {
        private final Uri source;
        private Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;

        ActivityBuilder(Uri source) {
            this.source = source;
        }

        /**
         * The argument is ignored in this stub, unlike the library, where it sets when crop
         * guidelines show.
         */
        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            return this;
        }

        /**
         * The argument is ignored in this stub, unlike the library, where it allows or blocks
         * rotating the image.
         */
        public ActivityBuilder setAllowRotation(boolean allowRotation) {
            return this;
        }

        public ActivityBuilder setOutputCompressFormat(Bitmap.CompressFormat format) {
            this.format = format;
            return this;
        }

        public void start(Activity activity) {
            Intent intent = new Intent(activity, CropImageActivity.class).setData(source)
                    .putExtra(FORMAT, format.name());
            activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    public static final class ActivityResult {
        private final Uri uri;

        ActivityResult(Uri uri) {
            this.uri = uri;
        }

        public Uri getUri() {
            return uri;
        }
    }
}
