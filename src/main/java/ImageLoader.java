/*
 * Loads the numbered PNG from the application's resources, or returns null if loading fails.
 */
import javax.microedition.lcdui.Image;

// images by id, from /img/<id>.png
class ImageLoader {
    static Image loadImage(int id) {
        try {
            return Image.createImage("/img/" + id + ".png");
        } catch (Exception e) {
            return null;
        }
    }
}
