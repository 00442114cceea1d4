/*
 * Sorts a file path into one of a few integer categories, using the MediaFile tables it inherits
 * and Android's extension-to-MIME map as a fallback. getMediaTypeForFile gives 0 for a directory,
 * 10 for a missing path or an unknown type, and otherwise a code taken from the MIME type. MP4 and
 * 3GPP files are opened with a metadata retriever to tell audio from video. The MediaType helpers
 * group those codes for callers.
 */
package com.teltario.lock.utils;

import android.media.MediaFile;
import android.media.MediaMetadataRetriever;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;

public class AMediaFile extends MediaFile {
    public final static class MediaType {
        /**
         * True for 4 and 2, the codes getMediaTypeForFile gives to playlists and audio files.
         */
        public static final boolean isMusicType(int type) {
            return (type == 4 || type == 2);
        }

        /**
         * True for 6 and 1, the codes given to book and document files.
         */
        public static final boolean isDocumentType(int type) {
            return (type == 6 || type == 1);  
        }

        /**
         * 5 is the code getMediaTypeForFile gives to image files.
         */
        public static final boolean isImageType(int type) {
            return (type == 5);
        }
    }

    public static int getMediaTypeForFile(String path) {
        File f = new File(path);
        // Stays 10 when the path doesn't exist or when no branch below matches.
        int result = 10;

        if (f.exists()) {
            if (f.isDirectory()) {
                result = 0;
            } else {
                String mimetype = getMimeTypeForFile(path);

                if (mimetype == null) {
                    MimeTypeMap map = MimeTypeMap.getSingleton();
                    // Takes the text after the last dot. With no dot, lastIndexOf gives -1, so the
                    // whole name is looked up; for example, "README" is looked up as "README".
                    mimetype = map.getMimeTypeFromExtension(f.getName().substring(f.getName().lastIndexOf('.') + 1));
                }
                if (mimetype != null) {
                    // An MP4/3GPP file without a video track counts as audio
                    if (("video/mp4".equals(mimetype) || "video/3gpp".equals(mimetype)) && isAudioType(path)) {
                        result = 2;
                    } else {
                    // The checks run in order and the first match wins, so a type that two helpers
                    // accept gets the earlier code.
                    int mediaType = getFileTypeForMimeType(mimetype);
                    if (isImageFileType(mediaType))
                        result = 5;
                    else if (isAudioFileType(mediaType))
                        result = 2;
                    else if (isPlayListFileType(mediaType))
                        result = 4;
                    else if (isVideoFileType(mediaType))
                        result = 3;
                    else if (isDocumentFileType(mediaType))
                        result = 1;
                    else if (isBookFileType(mediaType))
                        result = 6;                    
                    else if (mediaType == 107)
                        result = 7;
                    else if (mimetype.startsWith("application/vnd.asus-appbackup"))
                        result = 9;
                    else if (mimetype.startsWith("application/vnd.android.package-archive"))
                        result = 8;
                }
                }
            }
        }

        return result;
    }

    /**
     * Treats the file as audio only when the retriever returns null for METADATA_KEY_HAS_VIDEO.
     * Any non-null value counts as having video. The retriever is released in every case.
     */
    private static boolean isAudioType(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An exception thrown here still reaches the caller of getMediaTypeForFile; the
            // finally block only makes sure the retriever is released.
            retriever.setDataSource(path);

            boolean isAudioType = true;

            String info = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);
            if (info == null) {
                isAudioType = true;
            } else {
                isAudioType = false;
            }
            return isAudioType;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
            }
        }
    }
}
