/*
 * Stand-in for the phone's android.media.MediaFile file types. SDK 35 keeps only MIME types: its
 * getFileTypeForMimeType answers 0 and its is*FileType answer false. On the phone each kind of
 * MIME type has its own code; these methods replace or add to android-all's (MergeFramework).
 */
package android.media;

public class MediaFile {
    public static int getFileTypeForMimeType(String mimeType) {
        if (mimeType == null) {
            return 0;
        }
        switch (mimeType) {
            case "audio/x-mpegurl":
            case "audio/mpegurl":
            case "application/x-mpegurl":
            case "application/vnd.apple.mpegurl":
            case "audio/x-scpls":
            case "application/vnd.ms-wpl":
                return 41;
            case "text/plain":
                return 100;
            case "text/html":
                return 101;
            case "application/pdf":
                return 102;
            case "text/xml":
            case "application/xml":
                return 103;
            case "application/msword":
            case "application/vnd.openxmlformats-officedocument.wordprocessingml.document":
                return 104;
            case "application/vnd.ms-excel":
            case "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet":
                return 105;
            case "application/vnd.ms-powerpoint":
            case "application/vnd.openxmlformats-officedocument.presentationml.presentation":
                return 106;
            case "application/zip":
                return 107;
            case "application/epub+zip":
                return 110;
            default:
                break;
        }
        // Android's own MediaFile answers 0 for a MIME type it does not list, rather than the
        // first code of a range as here.
        if (mimeType.startsWith("audio/")) {
            return 1;
        } else if (mimeType.startsWith("video/")) {
            return 21;
        } else if (mimeType.startsWith("image/")) {
            return 31;
        }
        return 0;
    }

    public static boolean isAudioFileType(int fileType) {
        return fileType >= 1 && fileType <= 20;
    }

    public static boolean isVideoFileType(int fileType) {
        return fileType >= 21 && fileType <= 30;
    }

    public static boolean isImageFileType(int fileType) {
        return fileType >= 31 && fileType <= 40;
    }

    public static boolean isPlayListFileType(int fileType) {
        return fileType >= 41 && fileType <= 50;
    }

    public static boolean isDocumentFileType(int fileType) {
        return fileType >= 100 && fileType <= 106;
    }

    public static boolean isBookFileType(int fileType) {
        return fileType == 110;
    }
}
