package nxd.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;

/**
 * File helpers. Nothing throws except extractTgz; failures show in the return values.
 */
public final class FileUtil {

    private FileUtil() {
    }

    /** The whole file; "" on any error. */
    public static String readFile(String path, String charset) {
        try {
            return new String(Files.readAllBytes(Paths.get(path)), Charset.forName(charset));
        } catch (Exception e) {
            return "";
        }
    }

    public static String readFile(String path) {
        return readFile(path, "UTF-8");
    }

    public static String readText(String path) {
        return readFile(path);
    }

    /** Lines without their ends; an empty array on error. */
    public static String[] readLines(String path, String charset) {
        try {
            return Files.readAllLines(Paths.get(path), Charset.forName(charset)).toArray(new String[0]);
        } catch (Exception e) {
            return new String[0];
        }
    }

    public static boolean writeFile(String path, String text) {
        return writeFile(path, text, "UTF-8");
    }

    public static boolean writeFile(String path, String text, String charset) {
        try {
            Files.write(Paths.get(path), text.getBytes(Charset.forName(charset)));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean writeText(String path, String text) {
        return writeFile(path, text);
    }

    public static boolean writeTextWithCharset(String path, String text, String charset) {
        return writeFile(path, text, charset);
    }

    /** null on failure. */
    public static Properties loadProperties(String path) {
        try (InputStream in = new FileInputStream(path)) {
            Properties p = new Properties();
            p.load(in);
            return p;
        } catch (Exception e) {
            return null;
        }
    }

    /** Like loadProperties, but an empty Properties on failure. */
    public static Properties readProperties(String path) {
        Properties p = loadProperties(path);
        return p != null ? p : new Properties();
    }

    public static boolean exists(String path) {
        return new File(path).exists();
    }

    public static boolean isDirectory(String path) {
        return new File(path).isDirectory();
    }

    public static boolean makeDirs(String path) {
        File f = new File(path);
        f.mkdirs();
        return f.isDirectory();
    }

    public static boolean deleteFile(String path) {
        return new File(path).delete();
    }

    /** Recursive delete. */
    public static boolean deleteDir(String path) {
        File d = new File(path);
        File[] fs = d.listFiles();
        if (fs != null) {
            for (File f : fs) {
                if (f.isDirectory()) deleteDir(f.getPath());
                else f.delete();
            }
        }
        return d.delete();
    }

    public static boolean moveFile(String src, String dest) {
        try {
            Files.move(Paths.get(src), Paths.get(dest), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Full paths of the regular files in dir, sorted; null when dir is missing. */
    public static String[] listFiles(String dir) {
        File[] fs = new File(dir).listFiles(File::isFile);
        if (fs == null) return null;
        String[] out = new String[fs.length];
        for (int i = 0; i < fs.length; i++) out[i] = fs[i].getPath();
        Arrays.sort(out);
        return out;
    }

    /** Full paths of files ending in "." + ext (any case), recursive, sorted. */
    public static String[] listFilesByExt(String dir, String ext) {
        String suffix = "." + ext.toLowerCase();
        List<String> out = new ArrayList<>();
        try (Stream<Path> s = Files.walk(Paths.get(dir))) {
            s.filter(Files::isRegularFile).map(Path::toString)
                    .filter(n -> n.toLowerCase().endsWith(suffix)).sorted(Comparator.naturalOrder()).forEach(out::add);
        } catch (Exception e) {
            // a missing dir gives an empty list
        }
        return out.toArray(new String[0]);
    }

    /** Unpacks a .tgz into destDir; links and devices are skipped. */
    public static void extractTgz(String tgzPath, String destDir) throws IOException {
        try (TarArchiveInputStream tin = new TarArchiveInputStream(
                new GzipCompressorInputStream(new BufferedInputStream(new FileInputStream(tgzPath))))) {
            TarArchiveEntry e;
            while ((e = tin.getNextEntry()) != null) {
                File f = new File(destDir, e.getName());
                if (e.isDirectory()) {
                    f.mkdirs();
                } else if (e.isFile()) {
                    f.getParentFile().mkdirs();
                    try (OutputStream out = Files.newOutputStream(f.toPath())) {
                        tin.transferTo(out);
                    }
                }
            }
        }
    }
}
