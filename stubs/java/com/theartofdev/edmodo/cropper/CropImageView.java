// Stand-in for the image cropper's view: only the Guidelines option type (there is no cropping UI).
package com.theartofdev.edmodo.cropper;

public class CropImageView {
    public enum Guidelines { ON }
}
