/*
 * Lays out a scrolling text menu, wraps help text into lines, and draws the menu with a one-row
 * slide animation. initLayout fixes the menu rectangle and calls loadHelp, which reads the help
 * resource and turns each string into a page of wrapped lines in menuPages. setMenu puts one page
 * into the shared menuItems and resets the scroll state. scrollMenu starts a one-row slide, and
 * each drawMenu call moves that slide by scrollStep until scrollOffset reaches zero.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Menu {

  public static int menuIndex;
  public static String[] menuItems;
  public static int menuX;
  public static int lineHeight;
  public static int menuY;
  public static boolean scrolling = false;
  public static int rowOffsets[] = {53, 58, 62, 66, 70, 73};
  public static int menuHeight;
  public static int menuWidth;
  /**
   * Pixel offset added to every row while a slide runs; it starts at plus or minus lineHeight and
   * moves toward zero by scrollStep on each drawMenu call.
   */
  public static int scrollOffset;
  public static int scrollStep;
  public static String[] helpStrings;
  public static String menuPages[][];

  public Menu() {
  }

  public static void initLayout() {
    // Centres a 158-pixel span in 176: (176 - 158) / 2 = 9.
    Menu.menuX = ( 176 - 158 ) / 2;
    Menu.menuWidth = 155;
    Menu.menuY = 22;
    Menu.menuHeight = 160;
    // loadHelp wraps text with GameCanvas.smallFont, so that font must be set before this call.
    Menu.loadHelp();
  }

  // '|' ends a line, '~' is a non-breaking space, ' ' separates words
  public static String[] wrapText(String src, Font f, int width) {
    // Builds lines greedily. A word joins the current line while line, a space and the word fit
    // within width pixels; otherwise the line is emitted and the word starts the next one. A
    // single word wider than width is emitted on its own and never split. Example: if "ab cd" fits
    // but "ab cd ef" does not, the input "ab cd ef" yields "ab cd" and "ef".
    Vector ret = new Vector();
    StringBuffer text = new StringBuffer(src.trim());
    StringBuffer word = new StringBuffer();
    StringBuffer line = new StringBuffer();
    int i = 0;
    for (; i < text.length();) {
      char ch = text.charAt(i++);
      int what = 0;
      switch (ch) {
        case '|':
          what = 1;
          break;
        case '~':
          what = 2;
          // The '~' becomes a space only after it has been classified, so it stays inside the word
          // and never breaks a line.
          ch = 32;
          break;
        case ' ':
          what = 3;
          break;
        default:
          what = 2;
      }
      switch (what) {
        case 2:
          word.append(ch);
          break;
        case 3:
          if (f.stringWidth(line.length() == 0 ? word.toString() : line + " " + word) <= width) {
            if (line.length() == 0) line.append(word);
            else line.append(' ').append(word);
            word.delete(0, word.length());
          } else
            if (line.length() == 0) {
              ret.addElement(word.toString());
              word.delete(0, word.length());
            } else {
              ret.addElement(line.toString());
              line.delete(0, line.length());
              line.append(word);
              word.delete(0, word.length());
            }
            break;
        case 1:
          // A '|' flushes the pending line and word; with both empty it emits an empty string, so
          // "a||b" gives "a", "" and "b".
          if (line.length() == 0) {
            if (word.length() > 0) {
              ret.addElement(word.toString());
              word.delete(0, word.length());
            } else {
              ret.addElement("");
            }
          } else {
            if (word.length() > 0) {
              // The pending word joins the line if it fits; otherwise the two go out as separate
              // lines.
              if (f.stringWidth(line + " " + word) <= width) {
                ret.addElement(line + " " + word);
              } else {
                ret.addElement(line.toString());
                ret.addElement(word.toString());
              }
              word.delete(0, word.length());
            } else {
              ret.addElement(line.toString());
            }
            line.delete(0, line.length());
          }
      }
    }
    // Flushes the last word, which has no space or '|' after it; the same fit test decides between
    // one line and two.
    if (word.length() > 0) {
      if (f.stringWidth(line.length() == 0 ? word.toString() : line + " " + word) <= width) {
        if (line.length() == 0) {
          ret.addElement(word.toString());
        } else {
          ret.addElement(line + " " + word);
        }
      } else {
        if (line.length() != 0) {
          ret.addElement(line.toString());
        }
        ret.addElement(word.toString());
      }
    }
    String[] r = new String[ret.size()];
    ret.copyInto(r);
    return r;
  }

  public static void setMenu(int pageIndex, int lineHeightParam) {
    Menu.menuIndex = 0;
    // Pages are taken from menuPages starting at index 38, so pageIndex 0 selects menuPages[38];
    // menuItems refers to that same array rather than a copy.
    Menu.menuItems = Menu.menuPages[38 + pageIndex];
    Menu.lineHeight = lineHeightParam;
    Menu.scrollOffset = 0;
    Menu.scrolling = false;
  }

  public static void scrollMenu(int dir) {
    int speed = 5;
    // Ignores new input until drawMenu has finished the running slide.
    if (Menu.scrolling) return;
    // No scroll starts when menuWidth / lineHeight exceeds the item count.
    if (Menu.menuWidth / Menu.lineHeight > Menu.menuItems.length) return;
    switch (dir) {
      case 1:
        // Direction 1 moves up one item: the rows start lineHeight too high and slide down 5
        // pixels per frame, e.g. with lineHeight 15 the offset goes -15, -10, -5, 0.
        if (Menu.menuIndex == 0) return;
        menuIndex--;
        Menu.scrollStep = speed;
        Menu.scrollOffset = -Menu.lineHeight;
        break;
      case 2:
        // Direction 2 moves down one item, starting lineHeight lower and sliding up; any other
        // direction does nothing.
        if (Menu.menuIndex == Menu.menuItems.length - 1) return;
        menuIndex++;
        Menu.scrollStep = -speed;
        Menu.scrollOffset = Menu.lineHeight;
        break;
      default:
        return;
    }
    Menu.scrolling = true;
  }

  public static void drawMenu(int type) {
    GameCanvas.gfx.setClip(menuX, menuY, menuWidth, menuHeight);
    // While sliding down, drawing starts one item earlier and one row higher, so the item leaving
    // the top stays drawn during the slide.
    int menuSlice = Menu.menuIndex;
    int shift = 0;
    if (Menu.scrolling) {
      if (Menu.scrollStep < 0) {
        menuSlice--;
        shift--;
      }
      // The offset is checked before it is advanced, so the frame that draws at offset zero is the
      // one that ends the slide.
      if (Menu.scrollOffset == 0) {
        Menu.scrolling = false;
      } else Menu.scrollOffset += scrollStep;
    }
    switch (type) {
      // Types 1 and 2 overwrite the first nine entries of the current page in place before
      // drawing; other types draw the page as it stands.
      case 1:
        Menu.menuItems[0] = "\u65b9\u5411\u5de6/2:\u5de6\u79fb\u52a8";
        Menu.menuItems[1] = "\u65b9\u5411\u53f3/4:\u53f3\u79fb\u52a8";
        Menu.menuItems[2] = "\u65b9\u5411\u4e0a/1:\u4e0a\u79fb\u52a8";
        Menu.menuItems[3] = "\u65b9\u5411\u4e0b/3:\u4e0b\u79fb\u52a8";
        Menu.menuItems[4] = "5,6,7,8:\u659c\u7740\u79fb\u52a8";
        Menu.menuItems[5] = "#\u952e:\u63a7\u5236\u81ea\u52a8\u5f00\u706b";
        Menu.menuItems[6] = "9:\u9009\u62e9\u70b8\u5f39";
        Menu.menuItems[7] = "0:\u4f7f\u7528\u70b8\u5f39";
        Menu.menuItems[8] = "";
        break;
      case 2:
        Menu.menuItems[0] = "";
        Menu.menuItems[1] = "\u6e38\u620f\u540d\u79f0:\u96f7\u75352008";
        Menu.menuItems[2] = "\u7248\u672c\u53f7: V1.0.0";
        Menu.menuItems[3] = "\u63d0\u4f9b\u5546:\u793a\u4f8b\u79d1\u6280";
        Menu.menuItems[4] = "\u5ba2\u670d\u7535\u8bdd:01000000000";
        Menu.menuItems[5] = "E-mail:";
        Menu.menuItems[6] = "service@publisher.example";
        Menu.menuItems[7] = "";
        Menu.menuItems[8] = "";
        break;
      default:
        break;
    }
    // Row i shows item menuSlice + i at y = menuY + (i + shift) * (lineHeight + 4) + scrollOffset,
    // centred at x = 88. Rows past the end are skipped, and the clip set above hides rows outside
    // the menu box.
    for (int i = 0; i < Menu.menuItems.length; i++) {
      if (i + menuSlice < Menu.menuItems.length)
        GameCanvas.gfx.drawString(Menu.menuItems[i + menuSlice], 176 / 2, menuY + (i + shift) * (lineHeight + 4) + Menu.scrollOffset, Graphics.TOP | Graphics.HCENTER);
    }
    // Restores the clip to the rectangle 0, 0, 176, 208.
    GameCanvas.gfx.setClip(0, 0, 176, 208);
  }

  private static void loadHelp() {
    int count = 0;
    try {
      // The resource holds a signed count byte followed by that many UTF strings. A read error is
      // printed, and count keeps whatever value was read before the error.
      DataInputStream dis = new DataInputStream(Menu.class.getResourceAsStream("/hlp"));
      count = dis.readByte();
      Menu.helpStrings = new String[count];
      int i = 0;
      do {
        Menu.helpStrings[i] = dis.readUTF();
      } while (++i < count);
      dis.close();
    } catch (Exception e) {
      System.out.println("Failed to load menus strings " + e);
    }
    // Each string is wrapped to 166 pixels into its own page and released at once, so each raw
    // string is freed as soon as it is converted.
    Menu.menuPages = new String[count][];
    for (int i = 0; i < Menu.menuPages.length; i++) {
      Menu.menuPages[i] = wrapText(Menu.helpStrings[i], GameCanvas.smallFont, 166);
      Menu.helpStrings[i] = null;
      System.gc();
    }
    Menu.helpStrings = null;
    System.gc();
  }
}
