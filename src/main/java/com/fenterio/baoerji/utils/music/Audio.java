/*
 * Holds one song's fields as read from the media library, with plain getters and setters and
 * equality by path alone. Because equals and hashCode both use only path, two objects with the
 * same path but different titles count as one song in a set or map. A null path equals only
 * another null path.
 */
package com.fenterio.baoerji.utils.music;

/**
 * One song of the device's media library, with the MediaStore.Audio columns the app reads.
 * Two songs are the same song when their paths are.
 */
public class Audio {
    /**
     * The file path from the DATA column and the only field equality uses; changing it while the
     * object is in a hash set or used as a map key leaves it in the wrong bucket.
     */
    private String path;
    private String title;
    private String artist;
    /**
     * Length as given by the DURATION column, which MediaStore reports in milliseconds.
     */
    private int duration;
    private String album;
    /**
     * Like albumKey and titleKey, a sorting key MediaStore derives from the name, not text for
     * display.
     */
    private String artistKey;
    private String composer;
    private String mimeType;
    private String displayName;
    private String albumKey;
    private String titleKey;

    public Audio() {
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public String getArtistKey() {
        return artistKey;
    }

    public void setArtistKey(String artistKey) {
        this.artistKey = artistKey;
    }

    public String getComposer() {
        return composer;
    }

    public void setComposer(String composer) {
        this.composer = composer;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getAlbumKey() {
        return albumKey;
    }

    public void setAlbumKey(String albumKey) {
        this.albumKey = albumKey;
    }

    public String getTitleKey() {
        return titleKey;
    }

    public void setTitleKey(String titleKey) {
        this.titleKey = titleKey;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Audio)) {
            return false;
        }
        String other = ((Audio) o).path;
        // Null-safe comparison: two null paths are equal, a null and a non-null path are not.
        return path == null ? other == null : path.equals(other);
    }

    @Override
    public int hashCode() {
        // Matches equals: a null path hashes to 0, so equal songs always share a hash.
        return path == null ? 0 : path.hashCode();
    }
}
