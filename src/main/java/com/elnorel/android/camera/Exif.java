/*
 * Finds a JPEG's orientation without decoding the image. getOrientation walks the marker segments
 * after the start marker until it finds the EXIF APP1 segment. readOrientation then takes the byte
 * order from the TIFF header and scans the first IFD for the orientation tag. Every length is
 * checked against the array before it is read, and any malformed or missing part gives -1.
 */
package com.elnorel.android.camera;

/**
 * Reads the orientation that a camera wrote into the EXIF block of a JPEG.
 */
public class Exif {

    private static final int TAG_ORIENTATION = 0x0112;

    private Exif() {
    }

    /**
     * @param jpeg The JPEG bytes
     * @return The clockwise rotation the picture needs in degrees (0, 90, 180 or 270), or -1 when the JPEG has no
     * EXIF orientation
     */
    public static int getOrientation(byte[] jpeg) {
        // Arrays shorter than 4 bytes, or not starting with the two start bytes, are rejected
        // before any offset is read.
        if (jpeg == null || jpeg.length < 4 || (jpeg[0] & 0xff) != 0xff || (jpeg[1] & 0xff) != 0xd8) {
            return -1;
        }
        int offset = 2;
        // Walk the markers up to the start of the image data, looking for the APP1 block that holds EXIF.
        while (offset + 4 <= jpeg.length && (jpeg[offset] & 0xff) == 0xff) {
            int marker = jpeg[offset + 1] & 0xff;
            // Fill bytes before a marker are skipped one byte at a time.
            if (marker == 0xff) {
                offset++;
                continue;
            }
            // Either of these markers ends the header segments, so no EXIF block can follow.
            if (marker == 0xd9 || marker == 0xda) {
                break;
            }
            // The length is big-endian and counts its own two bytes but not the marker, hence the
            // step of 2 + length below. A length under 2, or one running past the array, ends the
            // walk.
            int length = readInt(jpeg, offset + 2, 2, false);
            if (length < 2 || offset + 2 + length > jpeg.length) {
                break;
            }
            // The segment must hold a 4-byte identifier and then two zero bytes. That is why the
            // TIFF block starts 10 bytes past the marker and is 8 bytes shorter than length.
            if (marker == 0xe1 && length >= 8 && readInt(jpeg, offset + 4, 4, false) == 0x45786966
                    && readInt(jpeg, offset + 8, 2, false) == 0) {
                return readOrientation(jpeg, offset + 10, length - 8);
            }
            offset += 2 + length;
        }
        return -1;
    }

    /**
     * Reads the orientation tag of the first IFD of the TIFF block at start.
     */
    private static int readOrientation(byte[] jpeg, int start, int length) {
        if (length < 8) {
            return -1;
        }
        int order = readInt(jpeg, start, 4, false);
        boolean little;
        // The first four bytes pick the byte order used for every later read; any other value
        // gives -1.
        if (order == 0x49492a00) {
            little = true;
        } else if (order == 0x4d4d002a) {
            little = false;
        } else {
            return -1;
        }
        // The IFD offset is relative to the TIFF start and must leave room for the 2-byte entry
        // count.
        int ifd = readInt(jpeg, start + 4, 4, little);
        if (ifd < 8 || ifd + 2 > length) {
            return -1;
        }
        int count = readInt(jpeg, start + ifd, 2, little);
        // Entries are 12 bytes each. The loop stops at the declared count or at the end of the
        // block, whichever comes first.
        for (int i = 0, entry = start + ifd + 2; i < count && entry + 12 <= start + length; i++, entry += 12) {
            if (readInt(jpeg, entry, 2, little) == TAG_ORIENTATION) {
                // The value is read from the first 2 bytes of the entry's value field, 8 bytes in.
                // 1 gives 0, 3 gives 180, 6 gives 90 and 8 gives 270; any other value gives 0.
                switch (readInt(jpeg, entry + 8, 2, little)) {
                    case 1:
                        return 0;
                    case 3:
                        return 180;
                    case 6:
                        return 90;
                    case 8:
                        return 270;
                    default:
                        return 0;
                }
            }
        }
        return -1;
    }

    private static int readInt(byte[] data, int offset, int length, boolean littleEndian) {
        int value = 0;
        for (int i = 0; i < length; i++) {
            // Builds the value most significant byte first, taking the bytes from the end when
            // little-endian. For example, the bytes 01 02 read as 0x0102 big-endian and as 0x0201
            // little-endian.
            int b = data[offset + (littleEndian ? length - 1 - i : i)] & 0xff;
            value = (value << 8) | b;
        }
        return value;
    }
}
