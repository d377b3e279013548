// Small replacement for the file picker library (not served): which files the picker lists.
// The replacement always takes one choice, lists no videos and leaves permissions to the caller,
// so those three setters change nothing.
package com.jaiselrahman.filepicker.config;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Carries three settings through a Parcel, written and read back in the same order: two ints as
 * flags, then the suffix array. The Builder starts with images shown, files hidden and no
 * suffixes.
 */
public final class Configurations implements Parcelable {
    private final boolean showImages;
    private final boolean showFiles;
    private final String[] suffixes;

    private Configurations(boolean showImages, boolean showFiles, String[] suffixes) {
        this.showImages = showImages;
        this.showFiles = showFiles;
        this.suffixes = suffixes;
    }

    public boolean isShowImages() {
        return showImages;
    }

    public boolean isShowFiles() {
        return showFiles;
    }

    public String[] getSuffixes() {
        return suffixes;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(showImages ? 1 : 0);
        dest.writeInt(showFiles ? 1 : 0);
        dest.writeStringArray(suffixes);
    }

    public static final Creator<Configurations> CREATOR = new Creator<Configurations>() {
        @Override
        public Configurations createFromParcel(Parcel source) {
            return new Configurations(source.readInt() != 0, source.readInt() != 0, source.createStringArray());
        }

        @Override
        public Configurations[] newArray(int size) {
            return new Configurations[size];
        }
    };

    public static final class Builder {
        private boolean showImages = true;
        private boolean showFiles;
        private String[] suffixes = new String[0];

        public Builder setCheckPermission(boolean checkPermission) {
            return this;
        }

        public Builder setSingleChoiceMode(boolean singleChoiceMode) {
            return this;
        }

        public Builder setShowVideos(boolean showVideos) {
            return this;
        }

        public Builder setShowImages(boolean showImages) {
            this.showImages = showImages;
            return this;
        }

        public Builder setShowFiles(boolean showFiles) {
            this.showFiles = showFiles;
            return this;
        }

        public Builder setSuffixes(String... suffixes) {
            this.suffixes = suffixes;
            return this;
        }

        public Configurations build() {
            return new Configurations(showImages, showFiles, suffixes);
        }
    }
}
