/*
 * Turns the app's resources and the library AARs into one compiled resource apk plus R sources for
 * the Robolectric tests. main clears the old output, unpacks each AAR's jars into the class
 * directories and its resources into aar-res, and adds each resource tree to a single aapt package
 * command. Only after aapt succeeds does swapApk copy resources.ap_ entry by entry: resources.arsc
 * goes through swapTable and swapPackage, compiled XML through swapXml, and all of them share
 * swapId and swapValue. The chunk walkers move from chunk to chunk by each chunk's own size field.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Build step run from the pom: unpacks the AARs, compiles the resources with Debian's aapt into
 * target/resources.ap_ and the R classes, and tells Robolectric where the apk is.
 *
 * The committed R.java holds aapt2's ids, where anim is type 0x01. Debian's aapt always gives
 * type 0x01 to attr, so res/values/public.xml pins anim at 0x02 and this step swaps the two type
 * ids afterwards, in resources.arsc, in every compiled XML and in the generated R.java files.
 *
 * Usage: java tools/AaptStep.java BASEDIR TARGETDIR FRAMEWORK_RES_APK
 */
public class AaptStep {
    /**
     * Matches only a self-closing <id name="..."/> whose one attribute is name, with optional
     * spaces before "/>".
     */
    private static final Pattern ID_ITEM = Pattern.compile("<id name=\"([^\"]+)\"\\s*/>");
    private static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");

    public static void main(String[] args) throws Exception {
        File base = new File(args[0]);
        File target = new File(args[1]);
        File classes = new File(target, "classes");
        File testClasses = new File(target, "test-classes");
        File aarRes = new File(target, "aar-res");
        File gen = new File(target, "generated-sources/aapt");
        File apk = new File(target, "resources.ap_");
        // Both trees are cleared first, so only this run's unpacked resources and generated R
        // files are present when they are used and swapped.
        deleteTree(aarRes);
        deleteTree(gen);
        gen.mkdirs();

        // --auto-add-overlay lets each later -S directory add resources that the app's own res
        // does not define.
        List<String> cmd = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "--auto-add-overlay",
                "-M", new File(base, "src/main/AndroidManifest.xml").getPath(),
                "-S", new File(base, "src/main/res").getPath()));
        List<String> packages = new ArrayList<>();
        // Only AARs that carry a res directory join the command, and their package names go to
        // --extra-packages so aapt writes an R class for each.
        for (File aar : sorted(new File(target, "aars"))) {
            File res = new File(aarRes, aar.getName().replace(".aar", ""));
            String pkg = unpackAar(aar, res, classes);
            if (new File(res, "res").isDirectory()) {
                cmd.add("-S");
                cmd.add(new File(res, "res").getPath());
                packages.add(pkg);
            }
        }
        // Test AARs have no resource directory passed, so they contribute classes to test-classes
        // only.
        for (File aar : sorted(new File(target, "test-aars"))) {
            unpackAar(aar, null, testClasses);
        }
        // -m with -J writes each R.java under its package's directory in gen; -I gives the
        // framework apk that framework references resolve against.
        cmd.addAll(Arrays.asList("-A", new File(base, "src/main/assets").getPath(), "-I", args[2],
                "--extra-packages", String.join(":", packages), "-m", "-J", gen.getPath(), "-F", apk.getPath()));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // A non-zero exit stops the build before any swap, so a half-written apk is never
        // rewritten.
        if (p.waitFor() != 0) {
            throw new IllegalStateException("aapt failed: " + String.join(" ", cmd));
        }

        // The apk and the R sources are swapped in the same run, so the ids in resources.arsc, the
        // compiled XML and R.java keep matching.
        swapApk(apk);
        try (Stream<java.nio.file.Path> files = Files.walk(gen.toPath())) {
            for (java.nio.file.Path r : (Iterable<java.nio.file.Path>) files.filter(Files::isRegularFile)::iterator) {
                String src = new String(Files.readAllBytes(r), StandardCharsets.UTF_8);
                // The placeholder stops a value from being swapped twice: 0x7f010003 becomes
                // 0x7f020003, and 0x7f020007 becomes 0x7f010007.
                src = src.replace("0x7f01", "0x7fXX").replace("0x7f02", "0x7f01").replace("0x7fXX", "0x7f02");
                Files.write(r, src.getBytes(StandardCharsets.UTF_8));
            }
        }

        // Robolectric reads this properties file from the test classpath to find the resource apk.
        File config = new File(testClasses, "com/android/tools/test_config.properties");
        config.getParentFile().mkdirs();
        Files.write(config.toPath(), ("android_resource_apk=" + apk.getAbsolutePath() + "\n").getBytes(StandardCharsets.UTF_8));
    }

    private static File[] sorted(File dir) {
        // listFiles gives null for a missing directory, which is returned as no AARs; sorting
        // keeps the -S order the same from run to run.
        File[] files = dir.listFiles((d, n) -> n.endsWith(".aar"));
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    /** Extracts the AAR's classes into classesDir and, when resDir is given, its resources. */
    private static String unpackAar(File aar, File resDir, File classesDir) throws IOException {
        // The result stays null when the AAR has no manifest or no package attribute in it.
        String pkg = null;
        try (ZipFile zip = new ZipFile(aar)) {
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                String name = entry.getName();
                if (entry.isDirectory()) {
                    continue;
                }
                // ZipFile needs a real file, so each nested jar is copied to a temporary file,
                // unpacked, and then deleted.
                if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                    File jar = File.createTempFile("aar", ".jar");
                    try (InputStream in = zip.getInputStream(entry)) {
                        Files.copy(in, jar.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                    }
                    extractJar(jar, classesDir);
                    jar.delete();
                } else if (name.equals("AndroidManifest.xml")) {
                    Matcher m = PACKAGE.matcher(new String(readAll(zip.getInputStream(entry)), StandardCharsets.UTF_8));
                    pkg = m.find() ? m.group(1) : null;
                } else if (resDir != null && name.startsWith("res/")) {
                    byte[] data = readAll(zip.getInputStream(entry));
                    if (name.startsWith("res/values") && name.endsWith(".xml")) {
                        // Debian's aapt does not know <id name="x"/>
                        String xml = new String(data, StandardCharsets.UTF_8);
                        // For example, <id name="x"/> becomes <item type="id" name="x"/>.
                        data = ID_ITEM.matcher(xml).replaceAll("<item type=\"id\" name=\"$1\"/>").getBytes(StandardCharsets.UTF_8);
                    }
                    write(new File(resDir, name), data);
                }
            }
        }
        return pkg;
    }

    private static void extractJar(File jar, File dir) throws IOException {
        try (ZipFile zip = new ZipFile(jar)) {
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                // Nothing under META-INF is copied into the class directory.
                if (!entry.isDirectory() && !entry.getName().startsWith("META-INF/")) {
                    write(new File(dir, entry.getName()), readAll(zip.getInputStream(entry)));
                }
            }
        }
    }

    /** Rewrites the apk with type ids 0x01 and 0x02 of package 0x7f swapped. */
    private static void swapApk(File apk) throws IOException {
        File out = new File(apk.getPath() + ".tmp");
        try (ZipFile zip = new ZipFile(apk); ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(out))) {
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                byte[] data = readAll(zip.getInputStream(entry));
                // Android's binary resource chunks are little-endian.
                ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                if (entry.getName().equals("resources.arsc")) {
                    swapTable(buf);
                } else if (data.length > 8 && buf.getShort(0) == 0x0003) {
                    swapXml(buf);
                }
                ZipEntry copy = new ZipEntry(entry.getName());
                copy.setMethod(entry.getMethod());
                // ZipOutputStream needs the size, compressed size and CRC of a STORED entry before
                // its data is written; deflated entries get theirs computed.
                if (entry.getMethod() == ZipEntry.STORED) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    copy.setSize(data.length);
                    copy.setCompressedSize(data.length);
                    copy.setCrc(crc.getValue());
                }
                zos.putNextEntry(copy);
                zos.write(data);
                zos.closeEntry();
            }
        }
        // The apk is only replaced once the whole copy has been written.
        Files.move(out.toPath(), apk.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Only ids of package 0x7f with type 1 or 2 change, and 3 - type maps each to the other:
     * 0x7f010005 becomes 0x7f020005, while framework ids such as 0x01xxxxxx pass through
     * unchanged.
     */
    private static int swapId(int id) {
        if ((id >>> 24) == 0x7f) {
            int type = (id >>> 16) & 0xff;
            if (type == 1 || type == 2) {
                return (id & 0xff00ffff) | ((3 - type) << 16);
            }
        }
        return id;
    }

    /** Swaps the data of a Res_value at pos when it refers to a resource or an attribute. */
    private static void swapValue(ByteBuffer buf, int pos) {
        // In a Res_value the data type is byte 3 and the data starts at byte 4; only references
        // and attributes (plain or dynamic) hold ids, so numbers and strings are left alone.
        int dataType = buf.get(pos + 3) & 0xff;
        if (dataType == 0x01 || dataType == 0x02 || dataType == 0x07 || dataType == 0x08) {
            buf.putInt(pos + 4, swapId(buf.getInt(pos + 4)));
        }
    }

    private static void swapTable(ByteBuffer buf) {
        // The walk starts after the table header; the global string pool and any chunk that is not
        // package 0x7f are skipped by their size.
        int pos = buf.getShort(2) & 0xffff;
        while (pos < buf.limit()) {
            int type = buf.getShort(pos) & 0xffff;
            int size = buf.getInt(pos + 4);
            if (type == 0x0200 && buf.getInt(pos + 8) == 0x7f) {
                swapPackage(buf, pos);
            }
            pos += size;
        }
    }

    private static void swapPackage(ByteBuffer buf, int pkg) {
        // the type names: string 0 names type 1, string 1 names type 2
        int typeStrings = pkg + buf.getInt(pkg + 268);
        // The string offsets array starts right after the pool's header, so swapping its first two
        // entries swaps the names of types 1 and 2.
        int offsets = typeStrings + (buf.getShort(typeStrings + 2) & 0xffff);
        int first = buf.getInt(offsets);
        buf.putInt(offsets, buf.getInt(offsets + 4));
        buf.putInt(offsets + 4, first);

        int end = pkg + buf.getInt(pkg + 4);
        int pos = pkg + (buf.getShort(pkg + 2) & 0xffff);
        while (pos < end) {
            int type = buf.getShort(pos) & 0xffff;
            int header = buf.getShort(pos + 2) & 0xffff;
            int size = buf.getInt(pos + 4);
            // Both type chunks and type-spec chunks keep their type id in byte 8, so both are
            // renumbered.
            if (type == 0x0201 || type == 0x0202) {
                int id = buf.get(pos + 8) & 0xff;
                if (id == 1 || id == 2) {
                    buf.put(pos + 8, (byte) (3 - id));
                }
            }
            if (type == 0x0201) {
                // The entry count is at byte 12 and the entries start at byte 16; the per-entry
                // offset table follows the chunk header.
                int count = buf.getInt(pos + 12);
                int entries = pos + buf.getInt(pos + 16);
                for (int i = 0; i < count; i++) {
                    int offset = buf.getInt(pos + header + 4 * i);
                    // An offset of -1 means the entry has no value in this configuration.
                    if (offset == -1) {
                        continue;
                    }
                    int entry = entries + offset;
                    int entrySize = buf.getShort(entry) & 0xffff;
                    int flags = buf.getShort(entry + 2) & 0xffff;
                    // A complex entry holds its parent id at byte 8 and its item count at byte 12,
                    // with 12-byte items after the entry header; each item's name is an attribute
                    // id, so it is swapped too.
                    if ((flags & 0x0001) != 0) {
                        buf.putInt(entry + 8, swapId(buf.getInt(entry + 8)));
                        int maps = buf.getInt(entry + 12);
                        for (int m = 0, map = entry + entrySize; m < maps; m++, map += 12) {
                            buf.putInt(map, swapId(buf.getInt(map)));
                            swapValue(buf, map + 4);
                        }
                    } else {
                        // A simple entry's Res_value follows directly after its entry header.
                        swapValue(buf, entry + entrySize);
                    }
                }
            }
            pos += size;
        }
    }

    private static void swapXml(ByteBuffer buf) {
        int pos = buf.getShort(2) & 0xffff;
        while (pos < buf.limit()) {
            int type = buf.getShort(pos) & 0xffff;
            int header = buf.getShort(pos + 2) & 0xffff;
            int size = buf.getInt(pos + 4);
            // The resource map holds one attribute id per 4 bytes, for the attribute names in the
            // string pool.
            if (type == 0x0180) {
                for (int i = pos + header; i < pos + size; i += 4) {
                    buf.putInt(i, swapId(buf.getInt(i)));
                }
            } else if (type == 0x0102) {
                // In a start element the attribute block is located by its start offset, item size
                // and count; each attribute's typed value sits 12 bytes into the attribute.
                int ext = pos + header;
                int start = buf.getShort(ext + 8) & 0xffff;
                int attrSize = buf.getShort(ext + 10) & 0xffff;
                int count = buf.getShort(ext + 12) & 0xffff;
                for (int i = 0; i < count; i++) {
                    swapValue(buf, ext + start + i * attrSize + 12);
                }
            } else if (type == 0x0104) {
                // A CDATA node's typed value follows its 4-byte string index.
                swapValue(buf, pos + header + 4);
            }
            pos += size;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        // The stream passed in is closed here, so callers can hand over zip.getInputStream
        // directly.
        try (InputStream is = in) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            is.transferTo(bos);
            return bos.toByteArray();
        }
    }

    private static void write(File file, byte[] data) throws IOException {
        file.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(file)) {
            os.write(data);
        }
    }

    private static void deleteTree(File dir) throws IOException {
        if (dir.exists()) {
            try (Stream<java.nio.file.Path> files = Files.walk(dir.toPath())) {
                // Reverse order puts each file before the directory that holds it, so directories
                // are already empty when they are deleted.
                files.sorted((a, b) -> b.compareTo(a)).forEach(f -> f.toFile().delete());
            }
        }
    }
}
