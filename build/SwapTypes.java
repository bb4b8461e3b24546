/*
 * Rewrites an aapt-built resource archive where it lies. main reads each zip entry into a
 * little-endian ByteBuffer and hands resources.arsc to table and binary XML files to xml. It then
 * writes every entry to a sibling ".tmp" zip and moves that over the input. table finds each
 * package chunk with id 0x7f, appPackage swaps the type names and retags type chunks, and entries
 * rewrites the values inside them. All paths pass single 32-bit ids through swapRef and typed
 * values through value, overwriting bytes in the array, so no chunk changes size.
 */
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Build step: exchanges the resource types 0x01 and 0x03 of the app package (0x7f) in an .ap_ written by
 * aapt, in resources.arsc (type names, type chunks, references, style parents and keys) and in every
 * compiled XML file (resource map and attribute values). Usage: java SwapTypes.java app.ap_
 */
public class SwapTypes {
    /**
     * Only 1 and 3 trade places and every other type index comes back unchanged, so applying the
     * swap twice restores the input.
     */
    static int swapType(int type) {
        return type == 1 ? 3 : type == 3 ? 1 : type;
    }

    static int swapRef(int ref) {
        // An id is package (top byte), type (next byte) and entry (low 16 bits). For package 0x7f
        // the mask clears the type byte and the swapped type is ORed back, so 0x7f01002a becomes
        // 0x7f03002a, while 0x01010000 passes through untouched.
        return (ref >>> 24) == 0x7f ? (ref & 0xff00ffff) | swapType((ref >>> 16) & 0xff) << 16 : ref;
    }

    /** A Res_value: size, res0, dataType, data; references, attributes and their dynamic forms. */
    static void value(ByteBuffer b, int at) {
        // Byte 3 is the dataType. Every other type, such as a string index or an integer, keeps
        // its data word as it is.
        int type = b.get(at + 3);
        if (type == 1 || type == 2 || type == 7 || type == 8) b.putInt(at + 4, swapRef(b.getInt(at + 4)));
    }

    static int u16(ByteBuffer b, int at) {
        // Masking stops sign extension, so a field holding 0x8001 reads as 32769 rather than
        // -32767.
        return b.getShort(at) & 0xffff;
    }

    static void table(ByteBuffer b) {
        // Each chunk header holds its type (u16 at 0), header size (u16 at 2) and total size (int
        // at 4). The walk starts after the table header and steps by each chunk's size until it
        // reaches the table's size.
        for (int p = u16(b, 2); p < b.getInt(4); p += b.getInt(p + 4)) {
            if (u16(b, p) == 0x0200 && b.getInt(p + 8) == 0x7f) appPackage(b, p);
        }
    }

    static void appPackage(ByteBuffer b, int start) {
        // The int at 268 is the type-name pool's offset from the package start, and the pool's
        // header size locates its string offset array. Swapping entries 0 and 2 exchanges the
        // names of types 1 and 3, since type ids are 1-based indexes into that pool.
        int pool = start + b.getInt(start + 268);
        int offsets = pool + u16(b, pool + 2);
        int first = b.getInt(offsets);
        b.putInt(offsets, b.getInt(offsets + 8));
        b.putInt(offsets + 8, first);
        // Both type-spec (0x0202) and type (0x0201) chunks carry the type id at offset 8, but only
        // type chunks hold entries.
        for (int p = start + u16(b, start + 2); p < start + b.getInt(start + 4); p += b.getInt(p + 4)) {
            int chunk = u16(b, p);
            if (chunk == 0x0201 || chunk == 0x0202) b.put(p + 8, (byte) swapType(b.get(p + 8)));
            if (chunk == 0x0201) entries(b, p);
        }
    }

    static void entries(ByteBuffer b, int p) {
        // In a type chunk the offset array follows the header, the entry count is at 12 and the
        // entries start at the offset stored at 16. An offset of -1 marks an entry absent in this
        // configuration.
        int offsets = p + u16(b, p + 2), entries = p + b.getInt(p + 16);
        for (int i = 0; i < b.getInt(p + 12); i++) {
            int offset = b.getInt(offsets + 4 * i);
            if (offset == -1) continue;
            int e = entries + offset;
            // With flag bit 1 clear the entry is simple, and its one Res_value follows the entry
            // header. Otherwise it is a map with a parent reference at 8, a count at 12 and
            // 12-byte items.
            if ((u16(b, e + 2) & 1) == 0) {
                value(b, e + u16(b, e));
                continue;
            }
            b.putInt(e + 8, swapRef(b.getInt(e + 8)));
            // Each item is a 4-byte name id followed by an 8-byte Res_value, so the second item
            // starts at e + header size + 12.
            for (int k = 0, m = e + u16(b, e); k < b.getInt(e + 12); k++, m += 12) {
                b.putInt(m, swapRef(b.getInt(m)));
                value(b, m + 4);
            }
        }
    }

    static void xml(ByteBuffer b) {
        for (int p = u16(b, 2); p < b.getInt(4); p += b.getInt(p + 4)) {
            // The resource map (0x0180) is an array of attribute ids filling the body. In a start
            // element (0x0102) the body gives the attribute start at 8, the attribute size at 10
            // and the count at 12, and each attribute's typed value sits 12 bytes in. A CDATA
            // chunk (0x0104) keeps its typed value 4 bytes into the body.
            int chunk = u16(b, p), body = p + u16(b, p + 2);
            if (chunk == 0x0180) {
                for (int q = body; q < p + b.getInt(p + 4); q += 4) b.putInt(q, swapRef(b.getInt(q)));
            } else if (chunk == 0x0102) {
                for (int k = 0; k < u16(b, body + 12); k++) value(b, body + u16(b, body + 8) + k * u16(b, body + 10) + 12);
            } else if (chunk == 0x0104) {
                value(b, body + 4);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        // The output zip is moved over the input only after both zips close, so an exception
        // before then leaves the input file as it was.
        Path apk = Path.of(args[0]), swapped = Path.of(args[0] + ".tmp");
        try (ZipFile in = new ZipFile(apk.toFile()); OutputStream file = Files.newOutputStream(swapped);
             ZipOutputStream out = new ZipOutputStream(file)) {
            for (ZipEntry entry : Collections.list(in.entries())) {
                byte[] data = in.getInputStream(entry).readAllBytes();
                ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                if (entry.getName().equals("resources.arsc")) table(b);
                else if (entry.getName().endsWith(".xml") && data.length > 8 && b.getShort(0) == 3) xml(b);
                ZipEntry copy = new ZipEntry(entry.getName());
                // A STORED entry needs its size and CRC before putNextEntry, so both are computed
                // from the possibly edited bytes. Other entries take ZipOutputStream's default
                // method.
                if (entry.getMethod() == ZipEntry.STORED) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    copy.setMethod(ZipEntry.STORED);
                    copy.setSize(data.length);
                    copy.setCrc(crc.getValue());
                }
                out.putNextEntry(copy);
                out.write(data);
                out.closeEntry();
            }
        }
        Files.move(swapped, apk, StandardCopyOption.REPLACE_EXISTING);
    }
}
