/*
 * Stand-in for the common archive library's zip access (no registry serves the library).
 */
package app.common.lib.archive;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

/**
 * A zip archive opened for random access. An entry stored without compression can be read and
 * rewritten in place (same length); its CRC-32 is updated in the local and central headers.
 */
public class ArchiveFile {
  private static final int END_SIG = 0x06054b50;
  private static final int CENTRAL_SIG = 0x02014b50;
  private static final int LOCAL_SIG = 0x04034b50;
  private static final int DESCRIPTOR_SIG = 0x08074b50;

  private final RandomAccessFile file;

  /** Opens the archive at path with a RandomAccessFile mode ("r" or "rw"). */
  public ArchiveFile(String path, String mode) throws FileNotFoundException {
    file = new RandomAccessFile(path, mode);
  }

  /** The entry of that name, or null when the archive holds none. */
  public Entry getEntry(String name) throws IOException {
    long end = findEnd();
    int count = readShort(end + 10);
    long pos = readInt(end + 16) & 0xffffffffL;
    for (int i = 0; i < count; i++) {
      if (readInt(pos) != CENTRAL_SIG) {
        throw new IOException("Bad zip central directory");
      }
      int nameLength = readShort(pos + 28);
      byte[] entryName = new byte[nameLength];
      file.seek(pos + 46);
      file.readFully(entryName);
      if (name.equals(new String(entryName, StandardCharsets.UTF_8))) {
        return new Entry(pos);
      }
      pos += 46 + nameLength + readShort(pos + 30) + readShort(pos + 32);
    }
    return null;
  }

  public void close() {
    try {
      file.close();
    } catch (IOException e) {
    }
  }

  /** Finds the end-of-central-directory record, searching back over a trailing comment. */
  private long findEnd() throws IOException {
    for (long pos = file.length() - 22; pos >= 0 && pos >= file.length() - 22 - 0xffff; pos--) {
      if (readInt(pos) == END_SIG) {
        return pos;
      }
    }
    throw new IOException("Not a zip archive");
  }

  private int readInt(long pos) throws IOException {
    file.seek(pos);
    return Integer.reverseBytes(file.readInt());
  }

  private int readShort(long pos) throws IOException {
    file.seek(pos);
    return Short.reverseBytes(file.readShort()) & 0xffff;
  }

  private void writeInt(long pos, int value) throws IOException {
    file.seek(pos);
    file.writeInt(Integer.reverseBytes(value));
  }

  /** One entry of the archive, found through its central directory header. */
  public class Entry {
    private final long central;
    private final long local;
    private final int method;
    private final int flags;
    private final int size;

    Entry(long central) throws IOException {
      this.central = central;
      flags = readShort(central + 8);
      method = readShort(central + 10);
      size = readInt(central + 20);
      local = readInt(central + 42) & 0xffffffffL;
      if (readInt(local) != LOCAL_SIG) {
        throw new IOException("Bad zip local header");
      }
    }

    private long dataOffset() throws IOException {
      return local + 30 + readShort(local + 26) + readShort(local + 28);
    }

    private void checkStored() throws IOException {
      if (method != 0) {
        throw new IOException("Zip entry is compressed, not stored");
      }
    }

    public byte[] readData() throws IOException {
      checkStored();
      byte[] data = new byte[size];
      file.seek(dataOffset());
      file.readFully(data);
      return data;
    }

    /** Rewrites the entry's bytes in place; data must be as long as the entry. */
    public void writeData(byte[] data) throws IOException {
      checkStored();
      if (data.length != size) {
        throw new IOException("Zip entry length cannot change");
      }
      CRC32 crc = new CRC32();
      crc.update(data);
      file.seek(dataOffset());
      file.write(data);
      writeInt(central + 16, (int) crc.getValue());
      if ((flags & 8) == 0) {
        writeInt(local + 14, (int) crc.getValue());
      } else {
        long descriptor = dataOffset() + size;
        writeInt(readInt(descriptor) == DESCRIPTOR_SIG ? descriptor + 4 : descriptor,
            (int) crc.getValue());
      }
    }
  }
}
