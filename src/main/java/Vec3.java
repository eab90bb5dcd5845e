// a vector in 8.8 fixed point
class Vec3 {
    GameCanvas engine;
    int[] coords = new int[3];

    Vec3(GameCanvas engine) {
        this.engine = engine;
    }

    int length() {
        // Coordinates are widened to long before squaring so the sum doesn't overflow int.
        long x = this.coords[0];
        long y = this.coords[1];
        long z = this.coords[2];
        return (int) Math.sqrt((double) (x * x + y * y + z * z));
    }

    // to length 256
    void normalize() {
        int len = this.length();
        // A zero vector is left as it is.
        if (len == 0) {
            return;
        }
        for (int i = 0; i < 3; i++) {
            // Scales by 256/len; (512, 0, 0) has length 512 and becomes (256, 0, 0).
            this.coords[i] = (int) (((long) this.coords[i] << 8) / len);
        }
    }
}
