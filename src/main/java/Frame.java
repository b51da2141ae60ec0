import javax.microedition.lcdui.Image;

/**
 * One animation frame: an image drawn with its anchor point at the sprite's position, shown for
 * duration ms (0 holds it).
 */
public class Frame {
    public Image image;
    public int anchorX;
    public int anchorY;
    public int duration;

    public Frame(Image image, int anchorX, int anchorY, int duration) {
        this.image = image;
        this.anchorX = anchorX;
        this.anchorY = anchorY;
        this.duration = duration;
    }

    public int getWidth() {
        return image.getWidth();
    }

    public int getHeight() {
        return image.getHeight();
    }
}
