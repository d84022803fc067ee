package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextRenderer 
{
 public  Font font;        //font used for plain text
 public  Font smallFont;
 private Font tempFont;    //bold font set by the ~b tag
 public  Image image;
 public  Vector lines;
 public  String text;      //line currently being drawn
 public  StringBuffer linkTarget = new StringBuffer();
 public  StringBuffer linkAction = new StringBuffer();
 public  StringBuffer linkArg = new StringBuffer();
 public  StringBuffer linkDirection = new StringBuffer();
 public  static StringBuffer sharedBuffer;
 public  Vector rows;
 private int linesPerPage;
 private int currentColor;
 public  int lineCount;
 public  Vector colors;    //color in effect at the start of each line
 private boolean highlight = true;
 public  boolean centered;
 public  Vector links;   
 public  Vector offsets;  
 public  boolean wrapped = false;  

 public TextRenderer() 
 {
  image = null;
  font = null;
  highlight = true;
  lines = new Vector();
  rows = new Vector();
  colors = new Vector();
  links = new Vector();
  offsets = new Vector();
  sharedBuffer = new StringBuffer();
  Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
 }

public final int measureWidth(String text)
{
    return font != null ? font.stringWidth(text) : -1;
}

 private static int parseNumberAt(String text, int index)
 {
  int originalPos = 0;
  int searchPos = 0;
  int result = 0;
  int currentIndex = 0;

  while (currentIndex <= index)
  {
   originalPos = text.indexOf(" ", searchPos);
   result = text.indexOf(" ", originalPos + 1);
   currentIndex++;
   searchPos = result;
  }

  if (result != -1)
   return Integer.parseInt(text.substring(originalPos + 1, result));
  else
   return Integer.parseInt(text.substring(originalPos + 1, text.length()));
 }

 private void drawUnderlined(String s, int x, int y, int cardLength, Graphics card)
 {
 
  drawPlain(s, x, y, card);
  card.drawLine(x, y + font.getHeight() / cardLength, x + measureWidth(s), y + font.getHeight() / cardLength);
 }       

 private static void drawPlain(String string, int s, int y, Graphics card)
 {
  card.drawString(string, s, y, 20);
 }     

 // Draws one line; "~x" tags switch to bold (b), color (c), default (d), link (l), underline (u) or picture (p)
 private void drawMarkup(String text, int x, int y, int xDir, int index, int page, Graphics card)
 {
  int cursorX = 0;
  int featureStartPos = -1;
  int featureEndPos = -1;
  char selectedLetter = ' ';

  int originalColor;

  originalColor = card.getColor();
  card.getFont();
  
  this.text = text;



  if (this.text.length() != 0)
  {
   featureStartPos = this.text.indexOf("~");
   featureEndPos = this.text.indexOf("~", featureStartPos + 1);

   int colorIndex = index + page;

   if (colors.size() == 0)                             
   {
    colors.addElement(Integer.toString(originalColor));
    currentColor = originalColor;
   }
   if (colors.size() == colorIndex)
    colors.addElement(Integer.toString(currentColor));
   if (colors.size() >= colorIndex)
    card.setColor(Integer.parseInt(colors.elementAt(colorIndex).toString()));
   
   if (featureStartPos == -1)
   {
    featureStartPos = 0;
    drawPlain(text, x, y, card);
   }
   else
   {
    if (featureEndPos == -1)
    {
     featureEndPos = this.text.length();
    }
    
    String textString = this.text.substring(0, featureStartPos);
    selectedLetter = this.text.charAt(featureStartPos + 1);
    cursorX = measureWidth(textString);


    
    drawPlain(textString, x, y, card);
   }
   
   while (featureStartPos != -1)
   {
    switch (selectedLetter)
    {
     case 'd':
      {
       String textToPrintNow = this.text.substring(featureStartPos + 2, featureEndPos);
       card.setColor(originalColor);
       card.setFont(font);
       drawPlain(textToPrintNow, x + cursorX, y, card);
       cursorX += measureWidth(textToPrintNow);
       currentColor = originalColor;
       break;
      }
     case 'u':
      {
       String underlinedString = this.text.substring(featureStartPos + 2, featureEndPos);
       drawUnderlined(underlinedString, x + cursorX, y, 1, card);
       cursorX += measureWidth(underlinedString);
       break;
      }
     case 'l':
      {
       String linkedString = this.text.substring(featureStartPos + 2, featureEndPos);
       drawUnderlined(linkedString, x + cursorX, y, 2, card);
       cursorX += measureWidth(linkedString);
       break;
      }
     case 'c':
      {
       String colorFullString = this.text.substring(featureStartPos + 2, featureEndPos);
       String substring = colorFullString.substring(1, 7);
       int color = Integer.parseInt(substring, 16);
       String coloredString = this.text.substring(featureStartPos + 10, featureEndPos);
       card.setColor(color);
       drawPlain(coloredString, x + cursorX, y, card);       
       cursorX += measureWidth(coloredString);
       currentColor = color;
       break;
      }
     case 'b':
      {
       String boldString = this.text.substring(featureStartPos + 2, featureEndPos);
       tempFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
       card.setFont(tempFont);
       drawPlain(boldString, x + cursorX, y, card);
       cursorX += measureWidth(boldString);
       break;
      }
     case 'p':
      {
       String pictureString = this.text.substring(featureStartPos + 3, featureStartPos + 6);
       int picNumber = Integer.parseInt(pictureString);
      }
    }//end switch

    featureStartPos = this.text.indexOf("~", featureStartPos + 1);
    selectedLetter = (char)this.text.charAt(featureStartPos + 1);
    featureEndPos = this.text.indexOf("~", featureStartPos + 1);

    if (featureEndPos == -1)
     featureEndPos = this.text.length();
   }
   card.setColor(originalColor);
  }


 if (colors.size() == index + page)
 {
    colors.addElement(Integer.toString(currentColor));
 }

 }

public final void drawPage(Vector vector, int firstLineIndex, int x, int y, int areaWidth, int areaHeight, Graphics card)
 {
  int index = 0;
  int yOffset = 0;
  int lineHeight = font.getHeight();

  linesPerPage = areaHeight / lineHeight;

  int totalContentLines = vector.size() - 2;
  // the last element lists the line offsets separated by spaces
  String parsingLine = vector.elementAt(vector.size() - 1).toString();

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
   int count = 0;
   for (index = 0; index < lastLine; index++)
   {   
    if (centered)
     count = areaWidth - measureWidth(vector.elementAt(index).toString()) + parseNumberAt(parsingLine, index);
    else
     count = 0;
    
    if (highlight)
    {
     drawMarkup(vector.elementAt(firstLineIndex + index).toString(), x + count / 2, y + yOffset, index - firstLineIndex, index, firstLineIndex, card);
    }
    else if (!highlight)
    {
     drawPlain(vector.elementAt(firstLineIndex + index).toString(), x + count / 2, y + yOffset, card);
    }
 
    yOffset += lineHeight;
   }
  }
  else
  {
   int count = 0;
   for (index = 0; index < linesPerPage && index + firstLineIndex < totalContentLines; index++)
   {   
    if (centered)
     count = areaWidth - measureWidth(vector.elementAt(firstLineIndex + index).toString()) + parseNumberAt(parsingLine, index + firstLineIndex);
    else
     count = 0;
    
    if (highlight)
    {
     drawMarkup(vector.elementAt(firstLineIndex + index).toString(), x + count / 2, y + yOffset, index - firstLineIndex, index, firstLineIndex, card);
    }
    else if (!highlight)
    {
     drawPlain(vector.elementAt(firstLineIndex + index).toString(), x + count / 2, y + yOffset, card);
    }
 
    yOffset += lineHeight;
   }
  }
  

  card.setFont(font);
 }
 
}
