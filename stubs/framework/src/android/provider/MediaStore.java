/*
 * Stand-in for the phone framework's name of the secure still-image camera action (SDK 35 calls it
 * INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE); merged into android-all by MergeFramework.
 */
package android.provider;

public final class MediaStore {
    public static final String ACTION_STILL_IMAGE_CAMERA_SECURE =
            "android.media.action.STILL_IMAGE_CAMERA_SECURE";
}
