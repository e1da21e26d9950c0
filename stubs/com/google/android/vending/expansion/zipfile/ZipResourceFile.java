// Stand-in for ZipResourceFile of Google's APK Expansion Zip Library (not served on Maven Central):
// reads entries of one or more expansion zip files (a later patch file's entries win), as streams or,
// for stored (uncompressed) entries, as a file descriptor on the entry's bytes.
package com.google.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipResourceFile {
    /** Where an entry sits: its zip file, compression method, local header offset and stored length. */
    private static final class Entry {
        final ZipFile zipFile;
        final File file;
        final int method;
        final long localHeaderOffset;
        final long length;

        Entry(ZipFile zipFile, File file, int method, long localHeaderOffset, long length) {
            this.zipFile = zipFile;
            this.file = file;
            this.method = method;
            this.localHeaderOffset = localHeaderOffset;
            this.length = length;
        }
    }

    private final HashMap<String, Entry> mEntries = new HashMap<>();

    public ZipResourceFile(String zipFileName) throws IOException {
        addPatchFile(zipFileName);
    }

    /** Reads the zip's central directory (end record, then one 46-byte header per entry). */
    void addPatchFile(String zipFileName) throws IOException {
        File file = new File(zipFileName);
        ZipFile zipFile = new ZipFile(file);
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            int tailLength = (int) Math.min(raf.length(), 0xffff + 22);
            ByteBuffer tail = read(raf, raf.length() - tailLength, tailLength);
            int end = tailLength - 22;
            while (tail.getInt(end) != 0x06054b50) {
                end--;
            }
            ByteBuffer dir = read(raf, tail.getInt(end + 16) & 0xffffffffL, tail.getInt(end + 12));
            for (int i = 0, pos = 0; i < (tail.getShort(end + 10) & 0xffff); i++) {
                int nameLength = dir.getShort(pos + 28) & 0xffff;
                String name = new String(dir.array(), pos + 46, nameLength, StandardCharsets.UTF_8);
                mEntries.put(name, new Entry(zipFile, file, dir.getShort(pos + 10),
                        dir.getInt(pos + 42) & 0xffffffffL, dir.getInt(pos + 20) & 0xffffffffL));
                pos += 46 + nameLength + (dir.getShort(pos + 30) & 0xffff) + (dir.getShort(pos + 32) & 0xffff);
            }
        }
    }

    private static ByteBuffer read(RandomAccessFile raf, long offset, int length) throws IOException {
        byte[] bytes = new byte[length];
        raf.seek(offset);
        raf.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** Throws FileNotFoundException for a path that is in none of the files. */
    public InputStream getInputStream(String assetPath) throws IOException {
        Entry entry = mEntries.get(assetPath);
        if (entry == null) {
            // A missing path throws here, while the library's getInputStream returns null.
            throw new FileNotFoundException(assetPath + " is not in the expansion file");
        }
        return entry.zipFile.getInputStream(entry.zipFile.getEntry(assetPath));
    }

    /** Null unless the entry is there and stored uncompressed. */
    public AssetFileDescriptor getAssetFileDescriptor(String assetPath) {
        Entry entry = mEntries.get(assetPath);
        if (entry == null || entry.method != ZipEntry.STORED) {
            return null;
        }
        try (RandomAccessFile raf = new RandomAccessFile(entry.file, "r")) {
            ByteBuffer local = read(raf, entry.localHeaderOffset, 30);
            long start = entry.localHeaderOffset + 30 + (local.getShort(26) & 0xffff) + (local.getShort(28) & 0xffff);
            return new AssetFileDescriptor(ParcelFileDescriptor.open(entry.file, ParcelFileDescriptor.MODE_READ_ONLY), start, entry.length);
        } catch (IOException e) {
            return null;
        }
    }
}
