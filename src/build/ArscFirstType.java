/*
 * Build step, not app code (run by pom.xml right after aapt). aapt 1 always gives type id 1 to its
 * own "attr" type, which this app leaves empty, while R.java gives type id 1 to "array". So
 * res/values/public.xml pins the arrays under a spare type id, and this step swaps that type with
 * the empty attr type inside the packaged resources.arsc: the type names in the package's type
 * string pool and the ids of the typeSpec/type chunks. Nothing else refers to either type id.
 *
 * Usage: java ArscFirstType.java <resources.ap_> <type name>
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ArscFirstType {
    public static void main(String[] args) throws IOException {
        File ap = new File(args[0]);
        Map<ZipEntry, byte[]> entries = new LinkedHashMap<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(ap))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) entries.put(e, in.readAllBytes());
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (Map.Entry<ZipEntry, byte[]> e : entries.entrySet()) {
                byte[] data = e.getValue();
                if (e.getKey().getName().equals("resources.arsc")) swap(data, args[1]);
                ZipEntry copy = new ZipEntry(e.getKey().getName());
                copy.setTime(e.getKey().getTime());
                if (e.getKey().getMethod() == ZipEntry.STORED) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    copy.setMethod(ZipEntry.STORED);
                    copy.setSize(data.length);
                    copy.setCompressedSize(data.length);
                    copy.setCrc(crc.getValue());
                }
                out.putNextEntry(copy);
                out.write(data);
                out.closeEntry();
            }
        }
        try (FileOutputStream out = new FileOutputStream(ap)) {
            bytes.writeTo(out);
        }
    }

    /** Swaps the named type with type 1 (attr) in every package chunk of the table. */
    static void swap(byte[] arsc, String type) {
        ByteBuffer b = ByteBuffer.wrap(arsc).order(ByteOrder.LITTLE_ENDIAN);
        for (int c = b.getShort(2) & 0xffff; c < arsc.length; c += b.getInt(c + 4)) {
            if ((b.getShort(c) & 0xffff) == 0x0200) swapInPackage(b, c, type);
        }
    }

    static void swapInPackage(ByteBuffer b, int pkg, String type) {
        // ResTable_package: chunk header (8), id (4), name (128 UTF-16 units), typeStrings offset.
        int pool = pkg + b.getInt(pkg + 12 + 256);
        int count = b.getInt(pool + 8);
        int offsets = pool + (b.getShort(pool + 2) & 0xffff);
        int other = -1;
        for (int i = 0; i < count; i++) if (string(b, pool, i).equals(type)) other = i;
        if (!string(b, pool, 0).equals("attr") || other < 0)
            throw new IllegalStateException("type 1 is not attr, or no type " + type);
        int first = b.getInt(offsets);
        b.putInt(offsets, b.getInt(offsets + 4 * other));
        b.putInt(offsets + 4 * other, first);
        int end = pkg + b.getInt(pkg + 4);
        for (int c = pkg + (b.getShort(pkg + 2) & 0xffff); c < end; c += b.getInt(c + 4)) {
            int chunk = b.getShort(c) & 0xffff;
            if (chunk != 0x0201 && chunk != 0x0202) continue;
            int id = b.get(c + 8) & 0xff;
            if (id == 1) {
                if (b.getInt(c + 12) != 0) throw new IllegalStateException("the attr type is not empty");
                b.put(c + 8, (byte) (other + 1));
            } else if (id == other + 1) {
                b.put(c + 8, (byte) 1);
            }
        }
    }

    /** String i of a ResStringPool chunk, UTF-8 or UTF-16. */
    static String string(ByteBuffer b, int pool, int i) {
        boolean utf8 = (b.getInt(pool + 16) & 0x100) != 0;
        int at = pool + b.getInt(pool + 20) + b.getInt(pool + (b.getShort(pool + 2) & 0xffff) + 4 * i);
        if (utf8) {
            at += (b.get(at) & 0x80) != 0 ? 2 : 1;  // length in characters
            int n = b.get(at) & 0xff;
            if ((n & 0x80) != 0) n = ((n & 0x7f) << 8) | (b.get(++at) & 0xff);
            return new String(b.array(), at + 1, n, StandardCharsets.UTF_8);
        }
        int n = b.getShort(at) & 0xffff;
        if ((n & 0x8000) != 0) {
            n = ((n & 0x7fff) << 16) | (b.getShort(at + 2) & 0xffff);
            at += 2;
        }
        return new String(b.array(), at + 2, 2 * n, StandardCharsets.UTF_16LE);
    }
}
