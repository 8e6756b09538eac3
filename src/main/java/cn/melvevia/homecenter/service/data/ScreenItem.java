/*
 * Holder for one screen. The title and imageUrl are fixed at construction. The image bytes are set
 * later with setImage, as ScreenDatabase does when loading, and they stay null until then.
 */
package cn.melvevia.homecenter.service.data;

/**
 * One boot screen: its title, the address of its image and the image itself as PNG bytes.
 */
public class ScreenItem {
    private final String title;
    private final String imageUrl;
    private byte[] image;

    public ScreenItem(String title, String imageUrl) {
        this.title = title;
        this.imageUrl = imageUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public byte[] getImage() {
        return image;
    }

    public void setImage(byte[] image) {
        this.image = image;
    }
}
