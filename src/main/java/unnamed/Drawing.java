/*
 * Static painting helpers that build frames and text panels from AssetLoader's tiled cursor
 * sprites on a MIDP Graphics. Sprite 0 is tiled as a bordered box of cursorWidth by cursorHeight
 * cells, and sprite 1 as a one-row strip of cursorSelWidth cells. Each draw reuses a single
 * sprite, setting its frame and position before each paint. Both panel painters draw their label
 * through drawShadowedText, so it gets a one-pixel shadow.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Drawing {
   /**
    * Maps an index to a y offset in whole cursorHeight cells. index * cursorSelHeight is rounded
    * down to cells, bumped up one more cell when its remainder reaches a quarter cell, and then
    * given one leading cell. Example with selection height 20 and cell height 16: index 3 gives
    * 60, remainder 12 is at least 4, so (3+1+1)*16 = 80; index 4 gives 80, remainder 0, so
    * (5+0+1)*16 = 96.
    */
   public static int computeRowPosition(int index) {
      int subPix = (AssetLoader.cursorSelHeight * index) % AssetLoader.cursorHeight < AssetLoader.cursorHeight / 4 ? 0 : 1;
      return (index * AssetLoader.cursorSelHeight / AssetLoader.cursorHeight + subPix + 1) * AssetLoader.cursorHeight;
   }

   public static void paintBorderFrame(Graphics graphics, int top, int height) {
      // Drops one column when the width divides exactly, so the frame is always narrower than the
      // screen. With width 176 and 16-pixel cells that gives 10 columns and an 8-pixel left
      // margin; with width 180 it gives 11 columns and a 2-pixel margin.
      int columns = GameMain.screenWidth / AssetLoader.cursorWidth;
      if(GameMain.screenWidth % AssetLoader.cursorWidth == 0) {
         --columns;
      }

      // Rows are truncated, so the frame can be shorter than height.
      int rows = height / AssetLoader.cursorHeight;
      int left = (GameMain.screenWidth - columns * AssetLoader.cursorWidth) / 2;

      for(int col = 0; col < columns; ++col) {
         for(int row = 0; row < rows; ++row) {
            // Frames 0 to 8 form a three by three grid: top row 0 to 2, middle 3 to 5, bottom 6 to
            // 8, each left to right. The row and column tests run top-first and left-first, so
            // with one row only top pieces are drawn and with one column only left pieces.
            if(row == 0) {
               if(col == 0) {
                  AssetLoader.cursorSprites[0].setFrame(0);
               } else if(col == columns - 1) {
                  AssetLoader.cursorSprites[0].setFrame(2);
               } else {
                  AssetLoader.cursorSprites[0].setFrame(1);
               }
            } else if(row == rows - 1) {
               if(col == 0) {
                  AssetLoader.cursorSprites[0].setFrame(6);
               } else if(col == columns - 1) {
                  AssetLoader.cursorSprites[0].setFrame(8);
               } else {
                  AssetLoader.cursorSprites[0].setFrame(7);
               }
            } else if(col == 0) {
               AssetLoader.cursorSprites[0].setFrame(3);
            } else if(col == columns - 1) {
               AssetLoader.cursorSprites[0].setFrame(5);
            } else {
               AssetLoader.cursorSprites[0].setFrame(4);
            }

            AssetLoader.cursorSprites[0].setPosition(left + col * AssetLoader.cursorWidth, top + row * AssetLoader.cursorHeight);
            AssetLoader.cursorSprites[0].paint(graphics);
         }
      }

   }

   /**
    * Paints the shadow first, one pixel down and right, then the text over it. Highlighted text is
    * black over a colored shadow; otherwise colored text sits on a black shadow.
    */
   public static void drawShadowedText(Graphics graphics, String text, int x, int y, int anchor, boolean highlighted) {
      graphics.setColor(highlighted?9030072:0);
      graphics.drawString(text.toString(), x + 1, y + 1, anchor);
      graphics.setColor(highlighted?0:16767232);
      graphics.drawString(text.toString(), x, y, anchor);
   }

   public static void paintCenteredBanner(Graphics graphics, String text) {
      int textWidth = GameMain.font.stringWidth(text);
      // Always pads at least one tile past the text: width 48 with 16-pixel tiles gives 3+1 = 4
      // tiles, and width 50 gives 3+2 = 5.
      int extra = textWidth % AssetLoader.cursorSelWidth == 0?1:2;
      int tiles = textWidth / AssetLoader.cursorSelWidth + extra;
      int left = (GameMain.screenWidth - tiles * AssetLoader.cursorSelWidth) / 2;
      int top = (GameMain.screenHeight - AssetLoader.cursorSelHeight) / 2;

      for(int tile = 0; tile < tiles; ++tile) {
         if(tile == 0) {
            AssetLoader.cursorSprites[1].setFrame(0);
         } else if(tile == tiles - 1) {
            AssetLoader.cursorSprites[1].setFrame(2);
         } else {
            AssetLoader.cursorSprites[1].setFrame(1);
         }

         AssetLoader.cursorSprites[1].setPosition(left + tile * AssetLoader.cursorSelWidth, top);
         AssetLoader.cursorSprites[1].paint(graphics);
      }

      // Anchor 17 is HCENTER|TOP, so the text centers on the strip's midpoint and sits vertically
      // centered within the tile height.
      drawShadowedText(graphics, text, left + tiles * AssetLoader.cursorSelWidth / 2, top + (AssetLoader.cursorSelHeight - GameMain.fontHeight) / 2, 17, true);
   }

   public static void paintSidePanel(Graphics graphics, String text, boolean alignLeft) {
      // The strip has at least three tiles, so short labels still get both end caps and a middle.
      // It is placed 2 pixels from the chosen side edge and 2 pixels from the bottom.
      int tiles = GameMain.font.stringWidth(text) / AssetLoader.cursorSelWidth + 1;
      if(tiles < 3) {
         tiles = 3;
      }

      int left = alignLeft?2:GameMain.screenWidth - tiles * AssetLoader.cursorSelWidth - 2;
      int top = GameMain.screenHeight - AssetLoader.cursorSelHeight - 2;

      for(int tile = 0; tile < tiles; ++tile) {
         if(tile == 0) {
            AssetLoader.cursorSprites[1].setFrame(0);
         } else if(tile == tiles - 1) {
            AssetLoader.cursorSprites[1].setFrame(2);
         } else {
            AssetLoader.cursorSprites[1].setFrame(1);
         }

         AssetLoader.cursorSprites[1].setPosition(left + tile * AssetLoader.cursorSelWidth, top);
         AssetLoader.cursorSprites[1].paint(graphics);
      }

      drawShadowedText(graphics, text, left + tiles * AssetLoader.cursorSelWidth / 2, top + (AssetLoader.cursorSelHeight - GameMain.fontHeight) / 2, 17, true);
   }
}
