/*
 * Draws pages of pre-split text lines, optionally centred, with inline tilde tags that change
 * font, colour or underline within a line. drawPage picks the lines that fit the area height and
 * passes each one to drawMarkup, or draws it plainly when markup is off. The colors vector
 * records, for each absolute line number, the colour in effect when that line starts, so a colour
 * set by a ~c tag can continue on the next line. drawPage expects the line vector to end with a
 * space-separated list of per-line numbers used when centring.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextRenderer 
{
 public  Font font;        //font used for plain text
 public  Font smallFont;
 private Font boldFont;    //bold font set by the ~b tag
 public  Image image;
 public  Vector lines;
 public  String text;      //line currently being drawn
 public  StringBuffer lineBuffer = new StringBuffer();
 public  StringBuffer spaceCounts = new StringBuffer();
 public  StringBuffer tagWidths = new StringBuffer();
 public  StringBuffer scratchBuffer = new StringBuffer();
 public  static StringBuffer sharedBuffer;
 public  Vector rows;
 /**
  * Recomputed by each drawPage call from the area height.
  */
 private int linesPerPage;
 private int currentColor;
 public  int wrapWidth;
 public  Vector colors;    //color in effect at the start of each line
 /**
  * Starts true; drawPage draws plainly only when it is false.
  */
 private boolean markupEnabled = true;
 public  boolean centered;
 public  Vector wrapFlags;   
 public  Vector offsets;  
 public  boolean wrapped = false;  

 public TextRenderer() 
 {
  image = null;
  font = null;
  markupEnabled = true;
  lines = new Vector();
  rows = new Vector();
  colors = new Vector();
  wrapFlags = new Vector();
  offsets = new Vector();
  sharedBuffer = new StringBuffer();
  Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
 }

/**
 * Returns -1 when no font is set.
 */
public final int measureWidth(String text)
{
    return font != null ? font.stringWidth(text) : -1;
}

 /**
  * Returns the number after the (index+1)th space, so any text before the first space is skipped:
  * in "L 3 7 2", index 1 gives 7. The last number runs to the end of the string.
  */
 private static int parseNumberAt(String text, int index)
 {
  int spacePos = 0;
  int searchPos = 0;
  int nextSpacePos = 0;
  int currentIndex = 0;

  while (currentIndex <= index)
  {
   spacePos = text.indexOf(" ", searchPos);
   nextSpacePos = text.indexOf(" ", spacePos + 1);
   currentIndex++;
   searchPos = nextSpacePos;
  }

  if (nextSpacePos != -1)
   return Integer.parseInt(text.substring(spacePos + 1, nextSpacePos));
  else
   return Integer.parseInt(text.substring(spacePos + 1, text.length()));
 }

 /**
  * The line sits fontHeight / heightDivisor below y: divisor 1 draws it at the bottom of the text
  * and 2 through its middle, so with height 16 it is at y + 16 or y + 8.
  */
 private void drawUnderlined(String s, int x, int y, int heightDivisor, Graphics g)
 {
 
  drawPlain(s, x, y, g);
  g.drawLine(x, y + font.getHeight() / heightDivisor, x + measureWidth(s), y + font.getHeight() / heightDivisor);
 }       

 private static void drawPlain(String string, int x, int y, Graphics g)
 {
  g.drawString(string, x, y, Graphics.LEFT | Graphics.TOP);
 }     

 // Draws one line; "~x" tags switch to bold (b), color (c), default (d), link (l), underline (u) or picture (p)
 private void drawMarkup(String text, int x, int y, int xDir, int index, int page, Graphics g)
 {
  // Width already drawn from x; each segment starts here and adds its own width.
  int cursorX = 0;
  int featureStartPos = -1;
  int featureEndPos = -1;
  char tagLetter = ' ';

  int originalColor;

  // Kept so the caller's colour is restored after the line.
  originalColor = g.getColor();
  g.getFont();
  
  this.text = text;



  if (this.text.length() != 0)
  {
   // A tag runs from a tilde and its letter up to the next tilde or the end of the line; each
   // tilde both ends one segment and begins the next.
   featureStartPos = this.text.indexOf("~");
   featureEndPos = this.text.indexOf("~", featureStartPos + 1);

   // index plus page (the first visible line) gives the absolute line number that indexes colors.
   int colorIndex = index + page;

   // The first line ever drawn records the caller's colour as entry 0.
   if (colors.size() == 0)                             
   {
    colors.addElement(Integer.toString(originalColor));
    currentColor = originalColor;
   }
   // A line reached for the first time gets the colour the previous line left behind.
   if (colors.size() == colorIndex)
    colors.addElement(Integer.toString(currentColor));
   if (colors.size() >= colorIndex)
    g.setColor(Integer.parseInt(colors.elementAt(colorIndex).toString()));
   
   // Setting 0 lets the loop run once with no tag letter, find no further tilde, and stop.
   if (featureStartPos == -1)
   {
    featureStartPos = 0;
    drawPlain(text, x, y, g);
   }
   else
   {
    if (featureEndPos == -1)
    {
     featureEndPos = this.text.length();
    }
    
    // Text before the first tag is drawn in the line's starting colour.
    String textString = this.text.substring(0, featureStartPos);
    tagLetter = this.text.charAt(featureStartPos + 1);
    cursorX = measureWidth(textString);


    
    drawPlain(textString, x, y, g);
   }
   
   while (featureStartPos != -1)
   {
    switch (tagLetter)
    {
     case 'd':
      {
       String textToPrintNow = this.text.substring(featureStartPos + 2, featureEndPos);
       g.setColor(originalColor);
       g.setFont(font);
       drawPlain(textToPrintNow, x + cursorX, y, g);
       cursorX += measureWidth(textToPrintNow);
       currentColor = originalColor;
       break;
      }
     case 'u':
      {
       String underlinedString = this.text.substring(featureStartPos + 2, featureEndPos);
       drawUnderlined(underlinedString, x + cursorX, y, 1, g);
       cursorX += measureWidth(underlinedString);
       break;
      }
     case 'l':
      {
       String linkedString = this.text.substring(featureStartPos + 2, featureEndPos);
       drawUnderlined(linkedString, x + cursorX, y, 2, g);
       cursorX += measureWidth(linkedString);
       break;
      }
     case 'c':
      {
       // After the c, one character is skipped, six hex digits give the colour and one more
       // character is skipped: "~cxFF0000xHi" draws Hi in colour 0xFF0000 and makes that the
       // current colour.
       String colorFullString = this.text.substring(featureStartPos + 2, featureEndPos);
       String hexColor = colorFullString.substring(1, 7);
       int color = Integer.parseInt(hexColor, 16);
       String coloredString = this.text.substring(featureStartPos + 10, featureEndPos);
       g.setColor(color);
       drawPlain(coloredString, x + cursorX, y, g);       
       cursorX += measureWidth(coloredString);
       currentColor = color;
       break;
      }
     case 'b':
      {
       String boldString = this.text.substring(featureStartPos + 2, featureEndPos);
       // The bold font stays set for later segments until a ~d tag or the setFont at the end of
       // drawPage.
       boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
       g.setFont(boldFont);
       drawPlain(boldString, x + cursorX, y, g);
       cursorX += measureWidth(boldString);
       break;
      }
     case 'p':
      {
       String pictureString = this.text.substring(featureStartPos + 3, featureStartPos + 6);
       int picNumber = Integer.parseInt(pictureString);
      }
    }//end switch

    // After the last tilde, indexOf gives -1, charAt(0) is read and the loop ends.
    featureStartPos = this.text.indexOf("~", featureStartPos + 1);
    tagLetter = this.text.charAt(featureStartPos + 1);
    featureEndPos = this.text.indexOf("~", featureStartPos + 1);

    if (featureEndPos == -1)
     featureEndPos = this.text.length();
   }
   g.setColor(originalColor);
  }


 // An empty line skips the block above, so its colour entry is added here to keep colors aligned
 // with line numbers.
 if (colors.size() == index + page)
 {
    colors.addElement(Integer.toString(currentColor));
 }

 }

/**
 * linesPerPage is areaHeight divided by the font height, e.g. 100 / 16 = 6. When all content fits,
 * lines are drawn from the top; otherwise up to linesPerPage lines are drawn from firstLineIndex,
 * stopping at the end of the content. Centring shifts x by half of areaWidth minus the line width
 * plus that line's number from the list: 200 - 120 + 10 gives 90, so x + 45.
 */
public final void drawPage(Vector pageLines, int firstLineIndex, int x, int y, int areaWidth, int areaHeight, Graphics g)
 {
  int index = 0;
  int yOffset = 0;
  int lineHeight = font.getHeight();

  linesPerPage = areaHeight / lineHeight;

  // The last two elements are not drawn as lines.
  int totalContentLines = pageLines.size() - 2;
  // the last element lists the line offsets separated by spaces
  String tagWidthList = pageLines.elementAt(pageLines.size() - 1).toString();

  int lastLine;
  if (totalContentLines >= linesPerPage)
  {
   lastLine = linesPerPage;
  }
  else
  {
   lastLine = totalContentLines;
  }
  
  if (totalContentLines < linesPerPage)
  {
   int freeWidth = 0;
   for (index = 0; index < lastLine; index++)
   {   
    if (centered)
     freeWidth = areaWidth - measureWidth(pageLines.elementAt(index).toString()) + parseNumberAt(tagWidthList, index);
    else
     freeWidth = 0;
    
    if (markupEnabled)
    {
     drawMarkup(pageLines.elementAt(firstLineIndex + index).toString(), x + freeWidth / 2, y + yOffset, index - firstLineIndex, index, firstLineIndex, g);
    }
    else if (!markupEnabled)
    {
     drawPlain(pageLines.elementAt(firstLineIndex + index).toString(), x + freeWidth / 2, y + yOffset, g);
    }
 
    yOffset += lineHeight;
   }
  }
  else
  {
   int freeWidth = 0;
   for (index = 0; index < linesPerPage && index + firstLineIndex < totalContentLines; index++)
   {   
    if (centered)
     freeWidth = areaWidth - measureWidth(pageLines.elementAt(firstLineIndex + index).toString()) + parseNumberAt(tagWidthList, index + firstLineIndex);
    else
     freeWidth = 0;
    
    if (markupEnabled)
    {
     drawMarkup(pageLines.elementAt(firstLineIndex + index).toString(), x + freeWidth / 2, y + yOffset, index - firstLineIndex, index, firstLineIndex, g);
    }
    else if (!markupEnabled)
    {
     drawPlain(pageLines.elementAt(firstLineIndex + index).toString(), x + freeWidth / 2, y + yOffset, g);
    }
 
    yOffset += lineHeight;
   }
  }
  

  // Restores the plain font after any bold tag.
  g.setFont(font);
 }
 
}
