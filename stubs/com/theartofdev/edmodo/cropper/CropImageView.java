// Replacement for the Android Image Cropper library (not served by Maven Central): only the members the app calls.
package com.theartofdev.edmodo.cropper;

public class CropImageView {
    public enum Guidelines {
        OFF, ON_TOUCH, ON
    }
}
