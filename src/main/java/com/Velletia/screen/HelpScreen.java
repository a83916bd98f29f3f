/*
 * Shows a help screen with a numbered list of section titles, where choosing one replaces the list
 * with that section's body text, wrapped to the screen width. enter fills the titles and bodies,
 * wraps each body into lines and calls layoutItems, which works out how many titles fit or how the
 * chosen body splits into pages. keyPressed changes the selection, page or view, calls layoutItems
 * again when the view switches, then repaints. paint draws from the shared state: selected,
 * topIndex and visibleCount for the list, and scrollTop, scrollEnd and pageIndex for the body.
 */
package com.Velletia.screen;

import com.Velletia.Velletia;
import com.Velletia.vo.Theme;
import com.Velletia.ui.BaseScreen;
import com.Velletia.ui.ImageWidget;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class HelpScreen extends BaseScreen {
  public String[] titles;
  public String[] bodies;
  /**
   * Holds one Vector of wrapped String lines per section, in the same order as titles and bodies.
   */
  public Vector[] wrappedLines;
  public int[] sectionHeights;
  /**
   * The body view draws the lines from scrollTop up to scrollEnd, not including scrollEnd;
   * pageIndex only places the scroll indicator thumb.
   */
  int scrollTop, scrollEnd, pageIndex, pageSize, pageCount;
  /**
   * Starts at 100, the same value the static block gives MODE_LIST.
   */
  public byte mode = 100;
  public static byte MODE_LIST;
  /**
   * When true, the selected section's body is shown in place of the title list.
   */
  public boolean showingDetail = false;
  public int selected;
  public boolean expanded[] = {false, false, false};
  public static byte MODE_EXPANDED;

  private int lineHeight;
  public int itemWidth;
  Font font;
  /**
   * Index of the first title drawn when the list is taller than the content area.
   */
  int topIndex;
  int visibleCount;
  int scrollStep;
  private boolean scrollable;

  public BaseScreen previousScreen;

  protected final void initMenu() {
  initTitleBar("/Res/icons/help.png", "Help");
  hideLeftArrow();
  hideRightArrow();
  }

  public final void initCanvas() {
  super.initCanvas();
  setPopup(null);
  }

  protected final void loadContent() {
  }

  public final void enter(BaseScreen previous) {
  titles = new String[]{"0. Rates", "1. Trial and free credits", "2. How to make a call", "3. Dial by email address", "4. Add a call-back number", "5. Set Dialora number", "6. Sync contacts", "7. Invite a friend", "8. Buy more credits", "9. Security"};
  bodies = new String[]{
	  	"Dialora offers extremely low rates on global mobile long distance calls, starting from USD $0.03 per minute. The local voice, roaming, and data charge may apply from your mobile carrier.  Regardless of the call length, Dialora transmits and receives less than 0.5 kilo bytes of data per call.", 
		"Free trial for Dialora up to 3 calls, after that you will be required to register. Registered users will receive 300 free Dialora credits.  Each time you refer a friend and they register, you will receive an additional 50 Dialora credits.", 
		"On Home Screen, enter your number in the 'Call from' field. Enter the number you wish to call in the 'Call to' field. Click on call. In a few moments, your phone will ring. Answer the phone and Dialora will connect you. The phone number format is numbers only, country code and area code in the front, without any '0' prefix for either the country code or the area code.", 
		"On Home screen, 'Call To' field, put in the email address you want to call. Dialora will connect you if you are in that user's Dialora network.", 
		"If you have multiple SIM cards or wish to use a landline, you can add these numbers in the 'Call from' field. You can add up to 3 call-back numbers. When you switch your SIM, make sure to set it as your Dialora number.", 
		"You can assign one of the call-back numbers to be your Dialora number, which is the number you'd like to be reached at when people call you on Dialora. You can set it on My Account screen, 'My Dialora number' field.", 
		"To sync contacts on Contacts screen, click on 'Options' > 'Network' > and 'Upload' to back up your contacts and 'Download' to restore your contacts. This service is free, but data charge may apply from the local mobile carrier.", 
		"On Contacts screen, you can invite friends to join Dialora.  You will receive 50 free Dialora credits for each invited friend who sign up.", 
		"Under My Account screen, you can buy more Dialora credits using the credit card you registered with Dialora on the web. USD $1 buys 100 Dialora credits.", 
		"User's password and sensitive personal information are never sent out from the phone. Other data are encrypted using 128 bits block size Rijndael algorithm, the process is fully secure."
	  };
  
  font = Theme.fontPlainMedium;
  
  wrappedLines = new Vector[titles.length];
  sectionHeights = new int[titles.length];
  for (int i = 0; i < titles.length; ++i)
    {
    // Bodies are wrapped once per enter, so the line counts used for paging always match the
    // current font and screen width.
    wrappedLines[i] = Velletia.wrapText(bodies[i], screenWidth - ( 2 * 15), font);  // padding
    // Uses the same per-line spacing as lineHeight, so a section's height equals its line count
    // times the row spacing paint uses.
    sectionHeights[i] = wrappedLines[i].size() * ( font.getHeight() + 2 );
    }
  
  // Must be set before layoutItems runs, because the paging sums divide by lineHeight.
  lineHeight = font.getHeight() + 2;
  
  topIndex = 0;
  
  showingDetail = false;
  
  mode = MODE_LIST;

  layoutItems();

  // Right or # from the title list returns to this screen; selected is not reset, so the last
  // chosen section stays selected.
  previousScreen = previous;
  }

  // Computes paging for the detail text or the visible window of the title list.
  public final void layoutItems() {
  scrollable = false; 

  if (mode == MODE_LIST)
    {
    if (showingDetail)
      {
      if ((wrappedLines[selected].size() * lineHeight) > (softKeyTop - contentTop - 4))
        {
        scrollable = true;
        // With the example numbers, pageCount is 320 / 180 + 1 = 2, pageSize is 180 / 16 = 11
        // lines and scrollStep is 180 / 2 = 90 pixels of indicator travel per page.
        pageCount = (((wrappedLines[selected].size() * lineHeight) / (softKeyTop - (contentTop) - ( 2 * 10))) + 1);
        pageSize = (softKeyTop - (contentTop) - ( 2 * 10)) / lineHeight;
        scrollStep = ((softKeyTop - (contentTop) - ( 2 * 10)) / pageCount);
        pageIndex = 0;
        scrollTop = 0;
        scrollEnd = scrollTop + pageSize;
        }
      else
        {
        scrollTop = 0;
        scrollEnd = wrappedLines[selected].size();
        }
      return;
      }


    if (titles.length * lineHeight > (softKeyTop - contentTop - 4))
      {
      scrollable = true;
      visibleCount = 0;
      // Counts rows until one would pass the area less 5 pixels, then drops one. For an area of
      // 100 and lineHeight 16, the loop stops at 6 because 96 is not below 95, and the decrement
      // leaves 5 rows.
      while (visibleCount * lineHeight < (softKeyTop - contentTop - 5))
        {
        ++visibleCount;
        }
      --visibleCount;

      scrollStep = ((softKeyTop - (contentTop) - ( 2 * 10)) / titles.length);
      }
    else
      {
      visibleCount = titles.length;
      }
    }
  }

  protected final void buildLayout() {
  }

  protected final void updateLayout() {
  // Labels name the soft keys together with the * and # keys that also trigger them.
  setLeftLabel("Select(*)");
  setRightLabel("Back(#)");
  }

  public HelpScreen() {
  wrappedLines = null;
  itemWidth = 120;
  font = null;
  previousScreen = null;
  scrollable = false;
  lineHeight = 2;
  topIndex = 0;
  visibleCount = 0;
  scrollStep = 0;
  pageCount = 0;
  pageSize = 0;
  pageIndex = 0;
  scrollTop = 0;
  scrollEnd = 0;
  }

  public final void handleKey(int key) {
  }

  public final void keyPressed(int key) {
  // Many handsets map the 2, 5 and 8 keys to the UP, FIRE and DOWN game actions, so each of those
  // digits is excluded and falls through to the digit branch, which jumps to that section.
  if ((this.getGameAction(key) == Canvas.FIRE) && (key != '5'))
    {
    if (mode == MODE_LIST)
      {
      showingDetail = true;
      setLeftLabel(null);
      scrollTop = 0;
      layoutItems();
      }
    else if (mode == MODE_EXPANDED)
      expanded[selected] = !expanded[selected];
    }
  else if ((this.getGameAction(key) == Canvas.DOWN) && (key != '8'))
    {
    if (showingDetail)
      {
      if (scrollable)
        {
        // Moves forward only when a further page exists. For 20 lines and pageSize 11, scrollTop
        // goes from 0 to 11 and scrollEnd is capped at 20 rather than 22.
        if ((scrollTop + pageSize) < wrappedLines[selected].size())
          {
          scrollTop += pageSize;
          scrollEnd = (((scrollTop + pageSize) >= wrappedLines[selected].size()) ? (wrappedLines[selected].size()) : (scrollTop + pageSize));
          }
        // pageIndex is clamped to the last page even when scrollTop did not move, so the thumb
        // never runs past the end of the track.
        pageIndex = (((++pageIndex) >= pageCount) ? (pageCount - 1) : (pageIndex));
        }
      }
    else
      {
      // Selection stops at the last title instead of wrapping around.
      selected = ((++selected) == titles.length) ? (titles.length - 1) : selected;
      if (scrollable)
        {
        if (selected >= topIndex + visibleCount)
          {
          // Scrolls the window down one row to follow the selection, undoing the step if the
          // window would pass the last title.
          ++topIndex;
          if (topIndex + visibleCount > titles.length)
            --topIndex;
          }
        }
      }
    }
  else if (this.getGameAction(key) == Canvas.UP && key != '2')
    {
    if (showingDetail)
      {
      if (scrollable)
        {
        // Steps back one page, clamped at the first line, and recomputes scrollEnd the same way
        // the DOWN branch does.
        scrollTop = (((scrollTop - pageSize) < 0) ? 0 : (scrollTop - pageSize));
        scrollEnd = (((scrollTop + pageSize) >= wrappedLines[selected].size()) ? (wrappedLines[selected].size()) : (scrollTop + pageSize));
        pageIndex = (((--pageIndex) < 0) ? 0 : (pageIndex));
        }
      }
    else
      {
      selected = ((--selected) == -1) ? 0 : (selected);
      if (scrollable)
        {
        if (selected < topIndex)
          {
          topIndex = ((--topIndex) < 0) ? 0 : topIndex;
          }
        }
      }
    }
  else if (key >= KEY_NUM0 && key <= KEY_NUM9)
    {
    switch (key)
      {
      case KEY_NUM0:
      selected = 0;
      break;
      case KEY_NUM1:
      selected = 1;
      break;
      case KEY_NUM2:
      selected = 2;
      break;
      case KEY_NUM3:
      selected = 3;
      break;
      case KEY_NUM4:
      selected = 4;
      break;
      case KEY_NUM5:
      selected = 5;
      break;
      case KEY_NUM6:
      selected = 6;
      break;
      case KEY_NUM7:
      selected = 7;
      break;
      case KEY_NUM8:
      selected = 8;
      break;
      case KEY_NUM9:
      selected = 9;
      break;
      }
    // Keeps a digit inside the title range if there are fewer sections than digits.
    if (selected >= titles.length)
      selected = titles.length - 1;
      if (mode == MODE_LIST)
        {
        showingDetail = true;
        setLeftLabel(null);
        scrollTop = 0;
        layoutItems();
        }
      // Chooses a window that contains the jumped-to title. With visibleCount 5 and 10 titles,
      // pressing 8 gives topIndex 5, which shows titles 5 to 9.
      if (selected >= visibleCount)
        {
        topIndex = titles.length - visibleCount;
        }
      else
        topIndex = 0;
    }
  else if (isLeftKey(key) || key == '*')
    {
    if (mode == MODE_LIST)
      {
      showingDetail = true;
      setLeftLabel(null);
      scrollTop = 0;
      layoutItems();
      }
    }
  else if (isRightKey(key) || key == '#')
    {
    // From the list, this key leaves the screen; from a body, it returns to the list and lays the
    // list out again.
    if (showingDetail == false)
      Velletia.instance.display.setCurrent(previousScreen);
    else
      {
      showingDetail = false;
      setLeftLabel("OK(*)");
      layoutItems();
      }
    }
  repaint();
  }

  public final void paint(Graphics g) {
  super.paint(g);

  int xtop = 0;
  g.setColor(Theme.colorSelection);
  g.setFont(font);
  int currentY = contentTop + 5;

  // Clips drawing to the band between the title bar and the soft keys; the last line of paint
  // widens the clip back to the full screen.
  g.setClip(0, contentTop, screenWidth, softKeyTop - contentTop + 2);

  if (mode == MODE_LIST)
    {
    if (showingDetail)
      {
      if (scrollable)
        {
        g.drawRect(screenWidth - 5, contentTop, 5, softKeyTop - contentTop);
        // The 20-pixel thumb is pinned to the bottom of the track on the last page, so it ends
        // flush even when pageIndex times scrollStep does not reach that far.
        if (pageIndex == pageCount - 1)
          g.fillRect(screenWidth - 5, softKeyTop - 10 - 10, 5, 10 + 10);
        else
          g.fillRect(screenWidth - 5, contentTop + pageIndex * (scrollStep), 5, 10 + 10);
        }
      
      g.setColor(Theme.colorSelection);
      for (int i = scrollTop; i < scrollEnd; ++i)
        g.drawString((String)wrappedLines[selected].elementAt(i), xtop + 6, currentY + (i - scrollTop) * (lineHeight), Graphics.TOP | Graphics.LEFT);
      }
    else
      {
      ImageWidget arrowIcon = null;
      try {
      // The arrow image is loaded again on every paint; a load failure is passed to showError.
      arrowIcon = new ImageWidget("/Res/icons/arrow_right.png");
      } catch (IOException ex) { Velletia.showError(ex); } 
      
      if (scrollable)
        {
        // Row positions are relative to topIndex, so the highlight bar and pointer follow the
        // visible window rather than the absolute index.
        arrowIcon.setPosition(xtop + 1, currentY + (selected - topIndex) * (lineHeight) + 3);
        g.setColor(Theme.colorHeader);
        g.fillRect(xtop + 10, currentY + (selected - topIndex) * (lineHeight), screenWidth - xtop - 11, lineHeight);
        // Rotated copies of the arrow at the right edge show that there are titles above or below
        // the selection.
        if (selected > 0)
          arrowIcon.drawRegion(g, 0, 0, Sprite.TRANS_MIRROR_ROT90, xtop + screenWidth - 10, contentTop, Graphics.TOP | Graphics.LEFT);
        if (selected < titles.length - 1)
          arrowIcon.drawRegion(g, 0, 0, Sprite.TRANS_ROT90, xtop + screenWidth - 10, softKeyTop - 10, Graphics.TOP | Graphics.LEFT);
        }
      else
        {
        arrowIcon.setPosition(xtop + 1, currentY + (selected) * (lineHeight) + 3);
        g.setColor(Theme.colorHeader);
        g.fillRect(xtop + 10, currentY - 1 + (selected) * (lineHeight), screenWidth - xtop - 11, lineHeight);
        }
      arrowIcon.drawImage(g, Graphics.TOP | Graphics.LEFT);

      for (int i = 0 + topIndex; i < topIndex + visibleCount; ++i)
        {
        if (i == selected)
          g.setColor(Theme.colorWhite);
        else
          g.setColor(Theme.colorSelection);
        g.drawString(titles[i], xtop + 11, currentY + (i - topIndex) * (lineHeight), Graphics.TOP | Graphics.LEFT);
        }
      }
    }
  else if (mode == MODE_EXPANDED)
    {
    g.setColor(Theme.colorSelection);
    g.fillRect(xtop + 1, currentY - 3 + (selected) * (font.getHeight() + 2), itemWidth + 10, font.getHeight() + 5);

    for (int i = 0; i < titles.length; i++)
      {
      if (i == selected)
        g.setColor(Theme.colorWhite);
      else
        g.setColor(Theme.colorBlue);
      g.drawString(titles[i], xtop + 6, currentY, Graphics.TOP | Graphics.LEFT);

      currentY += font.getHeight() + 2;

      // An expanded section draws its lines under its title and pushes the following titles down
      // by sectionHeights[i].
      if (expanded[i])
        {
        g.setColor(Theme.colorSelection);
        for (int j = 0; j < wrappedLines[i].size(); ++j)
          g.drawString((String)wrappedLines[i].elementAt(j), xtop + 6, currentY + (j) * (font.getHeight() + 2), Graphics.TOP | Graphics.LEFT);
        currentY += sectionHeights[i];
        }
      }
    }
  g.setClip(0, 0, screenWidth, screenHeight);
  }

  static {
  MODE_LIST = 100;
  // MODE_EXPANDED is 110, so it never equals MODE_LIST or the starting value of mode.
  MODE_EXPANDED = (byte)(MODE_LIST + 10);
  }
}
