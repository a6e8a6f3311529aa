// Stand-in for PocketSphinx's Assets (edu.cmu.pocketsphinx), which is plain Java in the library and is
// kept real here: it copies the files listed in assets/sync/assets.lst (each with a sync/<path>.md5
// beside it) to <external files dir>/sync, copying only what changed and removing what is no longer
// listed, and returns that directory.
package edu.cmu.pocketsphinx;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Assets {
    private static final String SYNC_DIR = "sync";
    private static final String ASSET_LIST_NAME = "assets.lst";
    private static final String HASH_EXT = ".md5";

    private final AssetManager assetManager;
    private final File externalDir;

    public Assets(Context context) throws IOException {
        File appDir = context.getExternalFilesDir(null);
        if (appDir == null) {
            throw new IOException("cannot get external files dir, external storage state is "
                    + Environment.getExternalStorageState());
        }
        externalDir = new File(appDir, SYNC_DIR);
        assetManager = context.getAssets();
    }

    public File syncAssets() throws IOException {
        externalDir.mkdirs();
        Map<String, String> items = new HashMap<>();
        for (String path : readLines(assetManager.open(SYNC_DIR + "/" + ASSET_LIST_NAME))) {
            items.put(path, readLines(assetManager.open(SYNC_DIR + "/" + path + HASH_EXT)).get(0).split("\\s+")[0]);
        }

        Map<String, String> externalItems = new HashMap<>();
        File listFile = new File(externalDir, ASSET_LIST_NAME);
        if (listFile.isFile()) {
            for (String line : readLines(new FileInputStream(listFile))) {
                String[] fields = line.split(" ");
                externalItems.put(fields[0], fields[1]);
            }
        }

        for (Map.Entry<String, String> item : items.entrySet()) {
            File file = new File(externalDir, item.getKey());
            if (!item.getValue().equals(externalItems.get(item.getKey())) || !file.isFile()) {
                copy(item.getKey(), file);
            }
        }
        for (String path : externalItems.keySet()) {
            if (!items.containsKey(path)) {
                new File(externalDir, path).delete();
            }
        }

        try (PrintWriter writer = new PrintWriter(listFile, "UTF-8")) {
            for (Map.Entry<String, String> item : items.entrySet()) {
                writer.println(item.getKey() + " " + item.getValue());
            }
        }
        return externalDir;
    }

    private void copy(String path, File file) throws IOException {
        file.getParentFile().mkdirs();
        try (InputStream in = assetManager.open(SYNC_DIR + "/" + path);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
    }

    private static List<String> readLines(InputStream source) throws IOException {
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(source, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.trim().isEmpty()) {
                    lines.add(line.trim());
                }
            }
        }
        return lines;
    }
}
