/*
 * Records one image's name, type, source url and whether it has been downloaded, in public fields
 * that can change after construction.
 */
package app.model;

public class ImageEntry {
    public String imageName, type, url;
    public boolean downloaded;
    /**
     * encoding and timestamp are accepted but not kept.
     */
    public ImageEntry(String imageName, boolean downloaded, String type, String encoding, String url, long timestamp) {
        this.imageName = imageName;
        this.downloaded = downloaded;
        this.type = type;
        this.url = url;
    }
}
