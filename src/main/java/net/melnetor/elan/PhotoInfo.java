/*
 * Serializable holder for one photo's details: index, flag, a Firebase URL, a local file path, a
 * filename, a photo type and an MD5 hash, all stored as strings. Every field starts empty except
 * flag, which starts as "O". Setters store values as given, with no checks, and each getter
 * returns its field unchanged.
 */
package net.melnetor.elan;

import java.io.Serializable;

public class PhotoInfo implements Serializable {
    private String idx = "";
    private String flag = "O";
    private String firebaseUrl = "";
    private String localFilePath = "";
    private String filename = "";
    private String photoType = "";
    private String md5hash = "";

    public String getFilename() {
        return filename;
    }

    public String getFirebaseUrl() {
        return firebaseUrl;
    }

    public String getFlag() {
        return flag;
    }

    public String getIdx() {
        return idx;
    }

    public String getLocalFilePath() {
        return localFilePath;
    }

    public String getMd5hash() {
        return md5hash;
    }

    public String getPhotoType() {
        return photoType;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public void setFirebaseUrl(String firebaseUrl) {
        this.firebaseUrl = firebaseUrl;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public void setIdx(String idx) {
        this.idx = idx;
    }

    public void setLocalFilePath(String localFilePath) {
        this.localFilePath = localFilePath;
    }

    public void setMd5hash(String md5hash) {
        this.md5hash = md5hash;
    }

    public void setPhotoType(String photoType) {
        this.photoType = photoType;
    }
}
