// Small replacement for the file picker library (not served): lists the files on external
// storage that the configuration allows (images, and files with the given suffixes), takes one
// tap and answers RESULT_OK with an ArrayList<MediaFile> under "MEDIA_FILES".
package com.jaiselrahman.filepicker.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jaiselrahman.filepicker.config.Configurations;
import com.jaiselrahman.filepicker.model.MediaFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Walks external storage depth-first, with each folder's entries in sorted order, and keeps the
 * absolute path of every file whose lower-cased text after the last dot matches the configuration.
 * Missing extras fall back to the default builder. A tap answers with that one path and closes the
 * screen.
 */
public class FilePickerActivity extends Activity {
    public static final String CONFIGS = "CONFIGS";
    public static final String MEDIA_FILES = "MEDIA_FILES";

    private static final List<String> IMAGE_SUFFIXES = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Configurations configs = getIntent().getParcelableExtra(CONFIGS);
        if (configs == null) configs = new Configurations.Builder().build();
        List<String> paths = new ArrayList<>();
        collect(Environment.getExternalStorageDirectory(), configs, paths);

        ListView list = new ListView(this);
        list.setId(android.R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, paths));
        list.setOnItemClickListener((parent, view, position, id) -> {
            ArrayList<MediaFile> picked = new ArrayList<>();
            picked.add(new MediaFile(paths.get(position)));
            setResult(RESULT_OK, new Intent().putParcelableArrayListExtra(MEDIA_FILES, picked));
            finish();
        });
        setContentView(list);
    }

    private static void collect(File dir, Configurations configs, List<String> paths) {
        File[] files = dir.listFiles();
        if (files == null) return;
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                collect(file, configs, paths);
            } else if (allowed(file.getName(), configs)) {
                paths.add(file.getAbsolutePath());
            }
        }
    }

    private static boolean allowed(String name, Configurations configs) {
        String suffix = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        if (configs.isShowImages() && IMAGE_SUFFIXES.contains(suffix)) return true;
        return configs.isShowFiles() && Arrays.asList(configs.getSuffixes()).contains(suffix);
    }
}
