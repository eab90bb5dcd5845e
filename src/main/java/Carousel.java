// the rolling ball sprite of the menus and the intro
class Carousel {
    /**
     * Drawn at y - bob, so the ball rises from its resting y.
     */
    GameCanvas canvas;
    int imageId;
    int frame;

    void reset() {
        this.frame = 0;
    }

    void setEntry(int imageId, boolean b, boolean b2) {
        this.imageId = imageId;
    }

    void update(int elapsed, boolean b) {
        this.frame = (this.frame + elapsed) % 1600;
    }

    // the ball bobs and its shine turns with the frame
    void setPosition(int x, int y, boolean b) {
        // The bob climbs from 0 to 6 px over the first 800 ms of the cycle and falls back to 0
        // over the next 800.
        int bob = this.frame < 800 ? this.frame >> 7 : 12 - (this.frame >> 7);
        this.canvas.drawImage(this.imageId, x, y - bob);
        int w = this.canvas.imageWidth(this.imageId);
        // One full turn of the shine per 1600 ms cycle; frame 400 gives 90 degrees.
        int angle = this.frame * 360 / 1600;
        javax.microedition.lcdui.Graphics g = GameCanvas.graphics;
        g.setColor(0xFFFFFF);
        g.fillArc(x + (w >> 2), y - bob + (w >> 2), w >> 1, w >> 1, angle, 40);
    }
}
