/*
 * Keeps cached files in a "files" folder under the app cache directory, with a JSON catalog,
 * catalog.json, that maps each cache key to an expiry date. The catalog is read lazily into a
 * static map on first use and rewritten in full after every change. putEntry, removeEntry,
 * contains and evictExpired all lock on that one map. Keys become file names through toFileName
 * and resolveFile, which refuses any path outside the folder. A key counts as cached only when it
 * is in the catalog, whether or not its file exists.
 */
package app.adcache;

import app.util.CommonUtils;
import app.util.Predicate;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class CacheStore {

    private static File directory;
    /**
     * Stays null until loadIndex first runs. After that the same instance serves both as the
     * catalog and as the lock.
     */
    private static HashMap<String, CatalogEntry> index;

    /**
     * Overwrites any earlier entry for the key and then writes the whole catalog to disk.
     */
    public static void putEntry(String key, Date expire) {
        final HashMap<String, CatalogEntry> dic = loadIndex();
        synchronized (dic) {
            dic.put(key, new CatalogEntry(key, expire));
            saveIndex(dic);
        }
    }

    /**
     * Expired entries are first gathered into a separate list, so the map is not changed while its
     * values are being walked. The catalog is rewritten only when something expired.
     */
    public static void evictExpired() {
        final HashMap<String, CatalogEntry> dic = loadIndex();
        synchronized (dic) {
            ArrayList<CatalogEntry> list = CommonUtils.filter(dic.values(),
                    new Predicate<CatalogEntry>() {
                        @Override
                        public boolean test(CatalogEntry o) {
                            return o.getExpiry().getTime() < System.currentTimeMillis();
                        }
                    });
            if (list.size() > 0) {
                for (CatalogEntry entry : list) {
                    if (dic.remove(entry.getCacheKey()) != null) {
                        deleteFile(entry.getCacheKey());
                    }
                }
                saveIndex(dic);
            }
        }
    }

    public static boolean contains(String key) {
        HashMap<String, CatalogEntry> dic = loadIndex();
        synchronized (dic) {
            return dic.containsKey(key);
        }
    }

    /**
     * Returns quietly when the key resolves outside the folder. It never touches the catalog.
     */
    public static void deleteFile(String cacheKey) {
        File file;
        try {
            file = resolveFile(cacheKey);
        } catch (FileNotFoundException ex) {
            return;
        }
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Created once per process; later calls return the stored File.
     */
    private static File getDirectory() {
        if (directory == null) {
            directory = new File(CommonUtils.getCacheDir(), "files");
            if (!directory.exists()) {
                directory.mkdir();
            }
        }
        return directory;
    }

    /**
     * Returns null when the key is not in the catalog or its file is missing. The caller must
     * close the stream.
     */
    public static InputStream openStream(String key) {
        InputStream result = null;
        boolean found = contains(key);
        if (found) {
            try {
                File file = resolveFile(key);
                result = new BufferedInputStream(new FileInputStream(file));
            } catch (FileNotFoundException ex) {
                ex.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Canonical paths are compared, so a key containing ".." or separators cannot reach outside
     * the folder. The trailing separator keeps a sibling such as "files2" from passing the prefix
     * check. Any failure is raised as FileNotFoundException, which openOutputStream passes on to
     * downloadAd.
     */
    private static File resolveFile(String key) throws FileNotFoundException {
        File dir = getDirectory();
        File file = new File(dir, toFileName(key));
        String basePath;
        String filePath;
        try {
            basePath = dir.getCanonicalPath() + File.separator;
            filePath = file.getCanonicalPath();
        } catch (IOException ex) {
            throw new FileNotFoundException(file.getPath());
        }
        if (!filePath.startsWith(basePath)) {
            throw new FileNotFoundException(file.getPath());
        }
        return file;
    }

    /**
     * Appends ".bin" when the key has no dot after its first character. So "ab1img" becomes
     * "ab1img.bin", "ab1a.png" stays as it is, ".x" becomes ".x.bin", and a null key gives
     * "null.bin".
     */
    private static String toFileName(String key) {
        int i = key != null ? key.lastIndexOf(".") : -1;
        if (i <= 0) {
            key += ".bin";
        }
        return key;
    }

    /**
     * A missing file yields an empty catalog. On a parse error the entries read so far are kept
     * and the file is not read again, because index is already non-null.
     */
    private static HashMap<String, CatalogEntry> loadIndex() {
        if (index == null) {
            index = new HashMap<>();
            File file = new File(getDirectory(), "catalog.json");
            if (file.exists()) {
                try {
                    BufferedInputStream input = new BufferedInputStream(new FileInputStream(file));
                    JsonParser parser = new JsonFactory().createParser(input);
                    JsonToken t = parser.nextToken();
                    if (t != JsonToken.START_ARRAY) {
                        throw new JsonParseException(parser, "Unexpected token: " +
                                t, parser.getCurrentLocation());
                    }

                    // Each pass leaves the parser on an object's START_OBJECT, which
                    // CatalogEntry.parse requires.
                    while (parser.nextToken() != JsonToken.END_ARRAY) {
                        CatalogEntry entry = CatalogEntry.parse(parser);
                        index.put(entry.getCacheKey(), entry);
                    }
                    parser.close();
                    input.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return index;
    }

    public static OutputStream openOutputStream(String key) throws FileNotFoundException {
        File file = resolveFile(key);
        return new BufferedOutputStream(new FileOutputStream(file));
    }

    public static void removeEntry(String key) {
        final HashMap<String, CatalogEntry> dic = loadIndex();
        synchronized (dic) {
            if (dic.remove(key) != null) {
                deleteFile(key);
                saveIndex(dic);
            }
        }
    }

    /**
     * Writes all entries as one JSON array in UTF-8, replacing the previous file. A null map
     * deletes the catalog file instead.
     */
    private static void saveIndex(HashMap<String, CatalogEntry> dic) {
        index = dic;
        File file = new File(getDirectory(), "catalog.json");
        if (dic != null) {
            String json = CommonUtils.toJsonArrayString(dic.values());
            try {
                BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(file));
                output.write(json.getBytes("UTF-8"));
                output.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        } else {
            file.delete();
        }
    }
}
