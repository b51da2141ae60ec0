/**
 * A rectangle of the screen that DCTuxedo.createPanel and buildOptionPanel deal in; Menu is the
 * only kind. setSize(240, 320) makes a full-screen panel at 0, 0 that draws its own frame;
 * setBounds(5, 80, 230, 160) makes a boxed one, whose frame its caller draws (World.drawPanelOverlay,
 * DCTuxedo.drawPanelSlide).
 */
public abstract class Panel {
    protected int x;
    protected int y;
    protected int width;
    protected int height;
    protected boolean boxed;

    public void setSize(int w, int h) {
        width = w;
        height = h;
        boxed = false;
    }

    public void setBounds(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        width = w;
        height = h;
        boxed = true;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
