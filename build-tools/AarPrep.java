/*
 * Prepares Android library archives (AARs) for a Maven build by unpacking the entries of each
 * archive's classes.jar into a class folder and, when asked, copying resources and writing a
 * properties file for aapt. main walks the AAR list once. For each archive it first extracts
 * classes. Then, only for archives with a non-empty R.txt, it reads the manifest package, copies
 * the res/ files (rewriting id tags in values XML) and records a -S argument. read and write do
 * all the archive and file I/O. The properties file is written after the loop, even when the list
 * is empty.
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build helper that antrun runs as "java AarPrep.java classesOut resOut|- aar:aar:...".
 * Copies each AAR's classes.jar into classesOut (Maven puts no AAR on a class path). Unless resOut is "-",
 * extracts the res/ of each AAR that has resources into resOut/name/res (aapt v1 wants <item type="id">
 * for <id>) and writes resOut/aapt.properties: aar.res.args (-S dirs) and aar.extra.packages.
 */
public class AarPrep {
    /**
     * Captures the package attribute inside the manifest start tag. [^>]*? keeps the match within
     * that tag, and the required whitespace before package means an attribute such as
     * android:package does not match.
     */
    private static final Pattern PACKAGE = Pattern.compile("<manifest[^>]*?\\spackage\\s*=\\s*\"([^\"]+)\"");

    public static void main(String[] args) throws IOException {
        Path classesOut = Paths.get(args[0]);
        // null turns off resource copying and the properties file; classes are still extracted.
        Path resOut = args[1].equals("-") ? null : Paths.get(args[1]);
        List<String> resArgs = new ArrayList<>();
        List<String> packages = new ArrayList<>();
        // A missing or blank third argument gives an empty loop. The list is split on
        // File.pathSeparator, so "a.aar:b.aar" on Unix gives two archives.
        for (String aar : args.length > 2 && !args[2].isBlank() ? args[2].split(File.pathSeparator) : new String[0]) {
            try (ZipFile zip = new ZipFile(aar)) {
                ZipEntry classes = zip.getEntry("classes.jar");
                if (classes != null) {
                    // The nested jar is read as a stream, one entry at a time, from inside the
                    // outer archive.
                    try (ZipInputStream in = new ZipInputStream(zip.getInputStream(classes))) {
                        for (ZipEntry c; (c = in.getNextEntry()) != null; ) {
                            // Files.write truncates existing files, so when two AARs hold the same
                            // class name, the later one in the list wins.
                            if (!c.isDirectory() && !c.getName().startsWith("META-INF/")
                                    && !c.getName().equals("module-info.class")) {
                                // readAllBytes on a ZipInputStream returns only the current
                                // entry's bytes.
                                write(in.readAllBytes(), classesOut.resolve(c.getName()));
                            }
                        }
                    }
                }
                ZipEntry symbols = zip.getEntry("R.txt");
                // getSize is -1 when unknown, so an unknown size is skipped like an empty R.txt;
                // classes were already extracted above.
                if (resOut == null || symbols == null || symbols.getSize() <= 0) {
                    continue;
                }
                Matcher m = PACKAGE.matcher(new String(read(zip, zip.getEntry("AndroidManifest.xml")), StandardCharsets.UTF_8));
                // Each package is listed once, in the order first seen.
                if (m.find() && !packages.contains(m.group(1))) {
                    packages.add(m.group(1));
                }
                // The folder is named after the whole AAR file name, so /x/foo-1.0.aar writes
                // under resOut/foo-1.0.aar/res/.
                Path libDir = resOut.resolve(Paths.get(aar).getFileName().toString());
                for (ZipEntry e : Collections.list(zip.entries())) {
                    if (e.getName().startsWith("res/") && !e.isDirectory()) {
                        byte[] b = read(zip, e);
                        // Matches only files directly in a values folder:
                        // res/values-km/strings.xml matches, res/values/sub/a.xml and
                        // res/layout/a.xml do not.
                        if (e.getName().matches("res/values[^/]*/[^/]+\\.xml")) {
                            // <id name="a"/> becomes <item type="id" name="a"/>. The captured
                            // whitespace is kept, and tags such as <ids are left alone because a
                            // whitespace character must follow id.
                            b = new String(b, StandardCharsets.UTF_8).replaceAll("<id(\\s)", "<item type=\"id\"$1")
                                    .replace("</id>", "</item>").getBytes(StandardCharsets.UTF_8);
                        }
                        write(b, libDir.resolve(e.getName()));
                    }
                }
                // True only when at least one res/ file was written for this AAR.
                if (Files.isDirectory(libDir.resolve("res"))) {
                    // Backslashes become forward slashes because a Java properties reader treats a
                    // backslash as an escape.
                    resArgs.add("-S " + libDir.resolve("res").toAbsolutePath().toString().replace('\\', '/'));
                }
            }
        }
        if (resOut != null) {
            Files.createDirectories(resOut);
            // With no resources found this writes "aar.res.args=" and "aar.extra.packages=" with
            // empty values.
            Files.writeString(resOut.resolve("aapt.properties"), "aar.res.args=" + String.join(" ", resArgs)
                    + "\naar.extra.packages=" + String.join(":", packages) + "\n");
        }
    }

    private static byte[] read(ZipFile zip, ZipEntry e) throws IOException {
        try (InputStream in = zip.getInputStream(e)) {
            return in.readAllBytes();
        }
    }

    private static void write(byte[] bytes, Path target) throws IOException {
        // Creates any missing folders for nested entry paths such as com/a/B.class.
        Files.createDirectories(target.getParent());
        Files.write(target, bytes);
    }
}
