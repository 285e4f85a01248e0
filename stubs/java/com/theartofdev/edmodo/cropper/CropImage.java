// Stand-in for the image cropper's entry point: starts CropImageActivity and reads its result.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class CropImage {
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;
    static final String SOURCE = "crop.source", ASPECT_X = "crop.aspectX", ASPECT_Y = "crop.aspectY",
            MIN_W = "crop.minWidth", MIN_H = "crop.minHeight", RESULT = "crop.result", ERROR = "crop.error";

    public static ActivityBuilder activity(Uri uri) { return new ActivityBuilder(uri); }

    // null when the crop activity answered no intent (e.g. cancelled).
    public static ActivityResult getActivityResult(Intent data) {
        return data == null ? null : new ActivityResult(data.getParcelableExtra(RESULT), (Exception) data.getSerializableExtra(ERROR));
    }

    public static final class ActivityBuilder {
        private final Intent options = new Intent();

        ActivityBuilder(Uri uri) { options.putExtra(SOURCE, uri); }

        // No UI here, so guidelines change nothing.
        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) { return this; }

        public ActivityBuilder setAspectRatio(int x, int y) {
            options.putExtra(ASPECT_X, x).putExtra(ASPECT_Y, y);
            return this;
        }

        public ActivityBuilder setMinCropResultSize(int width, int height) {
            options.putExtra(MIN_W, width).putExtra(MIN_H, height);
            return this;
        }

        /**
         * This stub passes the options on without checking them, unlike the library, whose start
         * validates them first and throws IllegalArgumentException for values such as a zero
         * aspect ratio.
         */
        public void start(Activity activity) {
            activity.startActivityForResult(new Intent(options).setClass(activity, CropImageActivity.class), CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    public static final class ActivityResult {
        private final Uri uri;
        private final Exception error;

        ActivityResult(Uri uri, Exception error) { this.uri = uri; this.error = error; }

        public Uri getUri() { return uri; }

        public Exception getError() { return error; }
    }
}
