package unnamed;

import javax.microedition.lcdui.Graphics;

public interface Drawable {
    
    void drawLabel(Graphics g, String s);
    
    void drawText(Graphics g, String s);
    
    void paintToggle(Graphics g, int row, int index, boolean labelOn);
    
    void paintArea(Graphics g, int xSrc, int ySrc, int w, int h);
    
    void paintBackground(Graphics g);
    
    void refresh();
}
