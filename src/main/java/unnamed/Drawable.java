/*
 * Drawing callbacks an implementer supplies: labels, text, toggle rows with top, row height and
 * selection, rectangles, background, and refresh.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface Drawable {
    
    void drawLabel(Graphics g, String s);
    
    void drawText(Graphics g, String s);
    
    void paintToggle(Graphics g, int top, int rowHeight, boolean selected);
    
    void paintArea(Graphics g, int x, int y, int width, int height);
    
    void paintBackground(Graphics g);
    
    void refresh();
}
