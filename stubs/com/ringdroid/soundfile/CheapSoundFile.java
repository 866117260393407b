/*
 * Stand-in for the outside library's CheapSoundFile, which no registry serves: a small reader of
 * MP3 (MPEG audio Layer III) files written from this app's callers. It finds each frame from its
 * header and writes a range of frames' bytes to a new file.
 */
package com.ringdroid.soundfile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;

public class CheapSoundFile {

    /** Progress while a file is read; false stops the reading. */
    public interface ProgressListener {
        boolean reportProgress(double fractionComplete);
    }

    // Bit rates in kbit/s by bitrate index: MPEG-1 Layer III, then MPEG-2 and 2.5 Layer III.
    private static final int[] BITRATES_V1 =
            {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0};
    private static final int[] BITRATES_V2 =
            {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0};
    private static final int[] SAMPLE_RATES_V1 = {44100, 48000, 32000, 0};

    private final File mFile;
    /** Byte offset of each frame, and one more entry: the end of the last frame. */
    private final int[] mOffsets;

    private CheapSoundFile(File file, int[] offsets) {
        mFile = file;
        mOffsets = offsets;
    }

    /**
     * Reads the frames of an .mp3 file; null for another file or one with no MPEG audio frame.
     */
    public static CheapSoundFile create(String fileName, ProgressListener listener)
            throws FileNotFoundException, IOException {
        File file = new File(fileName);
        if (!fileName.toLowerCase().endsWith(".mp3")) {
            return null;
        }
        byte[] data = readAll(file);
        int[] offsets = new int[16];
        int numFrames = 0;
        int pos = id3Length(data);
        while (pos + 4 <= data.length) {
            int length = frameLength(data, pos);
            if (length <= 0 || pos + length > data.length) {
                pos++;
                continue;
            }
            if (numFrames + 1 >= offsets.length) {
                offsets = Arrays.copyOf(offsets, offsets.length * 2);
            }
            offsets[numFrames++] = pos;
            pos += length;
            offsets[numFrames] = pos;
            if (listener != null && !listener.reportProgress((double) pos / data.length)) {
                break;
            }
        }
        if (numFrames == 0) {
            return null;
        }
        return new CheapSoundFile(file, Arrays.copyOf(offsets, numFrames + 1));
    }

    private static byte[] readAll(File file) throws IOException {
        byte[] data = new byte[(int) file.length()];
        InputStream in = new FileInputStream(file);
        try {
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
        } finally {
            in.close();
        }
        return data;
    }

    /** Size of a leading ID3v2 tag, whose length is stored in four 7-bit bytes. */
    private static int id3Length(byte[] d) {
        if (d.length < 10 || d[0] != 'I' || d[1] != 'D' || d[2] != '3') {
            return 0;
        }
        return 10 + ((d[6] & 0x7f) << 21 | (d[7] & 0x7f) << 14 | (d[8] & 0x7f) << 7 | (d[9] & 0x7f));
    }

    /** Length in bytes of the Layer III frame whose header starts at pos, or 0 for no header. */
    private static int frameLength(byte[] d, int pos) {
        int h1 = d[pos + 1] & 0xff;
        int h2 = d[pos + 2] & 0xff;
        if ((d[pos] & 0xff) != 0xff || (h1 & 0xe0) != 0xe0) {
            return 0;
        }
        int version = (h1 >> 3) & 3; // 0: MPEG-2.5, 1: reserved, 2: MPEG-2, 3: MPEG-1
        int layer = (h1 >> 1) & 3;   // 1: Layer III
        if (version == 1 || layer != 1) {
            return 0;
        }
        int bitrate = (version == 3 ? BITRATES_V1 : BITRATES_V2)[h2 >> 4] * 1000;
        int sampleRate = SAMPLE_RATES_V1[(h2 >> 2) & 3];
        if (bitrate == 0 || sampleRate == 0) {
            return 0;
        }
        if (version != 3) {
            sampleRate /= version == 2 ? 2 : 4;
        }
        int padding = (h2 >> 1) & 1;
        return (version == 3 ? 144 : 72) * bitrate / sampleRate + padding;
    }

    public int getNumFrames() {
        return mOffsets.length - 1;
    }

    /** Byte offset where the frame starts; the number of frames gives the end of the last. */
    public int getSeekableFrameOffset(int frame) {
        if (frame < 0 || frame >= mOffsets.length) {
            return -1;
        }
        return mOffsets[frame];
    }

    /** Writes numFrames frames from startFrame, as they stand in the source file. */
    public void WriteFile(File outputFile, int startFrame, int numFrames) throws IOException {
        int start = mOffsets[startFrame];
        int end = mOffsets[Math.min(startFrame + numFrames, mOffsets.length - 1)];
        byte[] data = new byte[end - start];
        RandomAccessFile in = new RandomAccessFile(mFile, "r");
        try {
            in.seek(start);
            in.readFully(data);
        } finally {
            in.close();
        }
        OutputStream out = new FileOutputStream(outputFile);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }
}
