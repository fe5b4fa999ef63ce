/*
 * Plain holder for one image entry's idx, url and flag strings; each starts empty, so a getter
 * returns non-null until its setter is given null.
 */
package net.melnetor.elan;

public class ImageItem {

    private String idx = "";
    private String url = "";
    private String flag = "";

    public String getFlag() {
        return flag;
    }

    public String getIdx() {
        return idx;
    }

    public String getUrl() {
        return url;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public void setIdx(String idx) {
        this.idx = idx;
    }

    public void setUrl(String url) {
        this.url = url;
    }

}
