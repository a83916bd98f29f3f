/*
 * A popup menu widget of up to 20 rows, each an EditField text row or a Divider, with a command
 * id, disabled flag and optional submenu stored per row. Callers add rows, attach submenus, then
 * call layout, which sizes the panel to its widest row and stacks the rows vertically; paint then
 * draws the frame, the rows and an arrow beside rows that have a submenu. handleKey moves the
 * selection, skipping dividers, and passes the selected row's command id to the listener. Digit,
 * star and pound keys are routed to four specific screen types.
 */
package com.Velletia.ui;

import com.Velletia.Velletia;
import com.Velletia.screen.BuyCreditsScreen;
import com.Velletia.screen.CallScreen;
import com.Velletia.screen.ContactListScreen;
import com.Velletia.screen.ContactScreen;
import com.Velletia.vo.Theme;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuPanel extends Widget
{
  public MenuPanel(SelectionListener theListener, BaseScreen theHost)
  {
    itemCommands = null;
    disabled   = null;
    selected   = 0;
    subMenus   = null;
    itemCount  = 0;
    items      = null;
    listener   = null;
    host       = null;
    arrowIcon  = null;
    filled     = false;
    bordered   = true;
    enabled    = true;
    selectedState = false;
    focused    = true;
    
    textColor      = Theme.colorHint;
    backColor      = Theme.colorTint;
    focusBackColor = Theme.colorPaper;
    focusTextColor = Theme.colorDeep;
    borderColor    = Theme.colorNight;
    font           = Theme.fontSmall;
    
    // All four arrays share one index per row, so items[i], itemCommands[i], disabled[i] and
    // subMenus[i] describe the same row; their fixed size of 20 is the menu's capacity.
    items      = new Widget[20];
    itemCommands = new int[20];
    disabled  = new boolean[20];
    subMenus   = new Widget[20];
    for(int i = 0;i < 20;i++)
    {
      subMenus[i] = null;
      disabled[i] = false;
    }

    setListener(theListener);
    setHost(theHost);
  }

  public final void addItem(String aLine, int anID)
  {
    // Once 20 rows exist, further adds return silently and the command id is never registered.
    if(itemCount >= 20)
      return;
    EditField newItem  = new EditField(aLine);
    newItem.deactivate();
    newItem.setTextColor(textColor);
    newItem.setBackColor(backColor);
    newItem.setFocusBackColor(focusBackColor);
    newItem.setFocusTextColor(focusTextColor);
    newItem.borderColor = borderColor;
    newItem.fitHeight();
    newItem.fitWidth();
    newItem.trailingSplit = true;
    items[itemCount]   = newItem;
    itemCommands[itemCount] = anID;
    itemCount++;
  }

  /**
   * These rows are gray from the start, but disabled[] stays false, so they can still be selected
   * and report their id.
   */
  public final void addPlainItem(String aLine, int anID, boolean isReadOnly)
  {
    if(itemCount >= 20)
      return;
    EditField newItem  = new EditField(aLine);
    newItem.deactivate();
    newItem.setTextColor(Theme.colorGray);
    newItem.setBackColor(Theme.colorGray);
    newItem.borderColor = Theme.colorGray;
    newItem.fitHeight();
    newItem.fitWidth();
    items[itemCount]   = newItem;
    itemCommands[itemCount] = anID;
    itemCount++;
  }

  public final void addSeparator()
  {
    if(itemCount >= 20)
      return;
    Divider newItem  = new Divider();
    newItem.setShowLine(true);
    newItem.setHeight(4);
    newItem.setWidth(10);
    newItem.setTextColor(borderColor);
    items[itemCount]   = newItem;
    // Separators carry command id -1; up/down navigation skips Divider rows, so key movement never
    // lands on one.
    itemCommands[itemCount] = -1;
    itemCount++;
  }

  public void paint(Graphics g)
  {
    super.paint(g);
    g.setColor(Theme.colorSurface);
    // The panel bounds are outlined in the surface color, with a second outline one pixel larger
    // on each side in the highlight color.
    g.drawRect(x, y, width, height);
    g.setColor(Theme.colorHighlight);
    g.drawRect(x - 1, y - 1, width + 2, height + 2);

    Widget selItem;
    for(int i = 0;i < itemCount;i++)
    {
      selItem = items[i];
      selItem.paint(g);
      // The arrow is anchored by its right edge at the panel's right side, level with the row's
      // top; layout widened such rows by the icon width to leave room for it.
      if(subMenus[i] != null)
        g.drawImage(arrowIcon, x + width, selItem.getY(), Graphics.RIGHT | Graphics.TOP);
    }
  }

  /**
   * Each game-action branch also requires that the code is not the matching digit (5, 8, 2, 4, 6),
   * so on devices that map those digits to actions the digit falls through to the number-key
   * branch instead.
   */
  public void handleKey(int code, int action)
  {
    // key press
    if(action == Canvas.FIRE && code != Canvas.KEY_NUM5)
    {
      // A disabled row absorbs FIRE without notifying the listener.
      if(disabled[selected] == false)
        listener.onSelect(itemCommands[selected]);
    }
    // key down
    else if(action == Canvas.DOWN && code != Canvas.KEY_NUM8)
    {
      items[selected].setFocused(false);
      // Moving down wraps: with 3 rows, selected 2 becomes 0, and the loop repeats while the row
      // reached is a Divider.
      do
      {
        selected++;
        if(selected >= itemCount)
          selected = 0;
      }while(items[selected] instanceof Divider);
      items[selected].setFocused(true);
    }
    // key up
    else if(action == Canvas.UP && code != Canvas.KEY_NUM2)
    {
      items[selected].setFocused(false);
      do
      {
        // Moving up wraps the other way, for example from 0 to 3 when there are 4 rows.
        selected--;
        if(selected < 0)
          selected = itemCount - 1;
      }while(items[selected] instanceof Divider);
      items[selected].setFocused(true);
    }
    // key left
    else if(action == Canvas.LEFT && code != Canvas.KEY_NUM4)
    {
    }
    // key right
    else if(action == Canvas.RIGHT && code != Canvas.KEY_NUM6)
    {
      // The submenu is handed to the host as its popup and the host repaints; rows without a
      // submenu ignore the right key.
      if(subMenus[selected] != null)
      {
        host.setPopup(subMenus[selected]);
        host.repaint();
      }
    }
    // back key
    else if(isLeftKey(code))
    {
      // The left soft key closes the menu by clearing the host's popup, while the right soft key
      // below acts like FIRE.
      host.setPopup(null);
    }  
    else if(isRightKey(code))
    {
      if(disabled[selected] == false)
        listener.onSelect(itemCommands[selected]);
    }
    // number key
    else if(code >= Canvas.KEY_NUM0 && code <= Canvas.KEY_NUM9)
    {
      // Digits are passed as raw key codes to the handler of the listener's screen type, and only
      // while the selected row is enabled; other listener types ignore digits.
      if(listener instanceof ContactListScreen)
      {
        if(disabled[selected] == false)
          ((ContactListScreen)listener).onShortcut(code);
      }
      else if(listener instanceof CallScreen)
      {
        if(disabled[selected] == false)
          ((CallScreen)listener).handleMenuDigit(code);
      }
      else if(listener instanceof ContactScreen)
      {
        if(disabled[selected] == false)
          ((ContactScreen)listener).onMenuKey(code);
      }
      else if(listener instanceof BuyCreditsScreen)
      {
        if(!disabled[selected])
          ((BuyCreditsScreen)listener).handleNumberKey(code);
      }
    }
    // '*' key
    else if(code == Canvas.KEY_STAR)
    {
      // back
      if(listener instanceof ContactListScreen)
      {
        ((ContactListScreen)listener).setPopup(null);
      }
      else if(listener instanceof CallScreen)
      {
        ((CallScreen)listener).setPopup(null);
      }
      else if(listener instanceof ContactScreen)
      {
        ((ContactScreen)listener).setPopup(null);
      }
      else if(listener instanceof BuyCreditsScreen)
      {
        ((BuyCreditsScreen)listener).setPopup(null);
      }
    }
    // '#' key
    else if(code == Canvas.KEY_POUND)
    {
      // select
      if(listener instanceof ContactListScreen ||
         listener instanceof CallScreen || listener instanceof ContactScreen ||
         listener instanceof BuyCreditsScreen)
      {
        // Pound selects like FIRE, but only for the four screen types checked above.
        if(disabled[selected] == false)
          listener.onSelect(itemCommands[selected]);
      }
    }
  }

  public final void setListener(SelectionListener theListener)
  {
    listener = theListener;
  }

  /**
   * Width becomes the widest row plus the arrow width where a submenu exists, and height sums each
   * row's height plus 1. With width and height at 0 on entry, rows 30 and 40 wide and 12 high give
   * width 40 + 10 = 50 and height 26 + 3 = 29.
   */
  public void layout(int theX, int theY, int anAnchor)
  {
    int tmpInt, selX = 0, selY = 0;

    // calculate width
    if(itemCount != 0)
    {
      for(tmpInt = 0;tmpInt < itemCount;tmpInt++)
      {
        int tIt = items[tmpInt].getWidth();
        if(subMenus[tmpInt] != null && arrowIcon != null)
          tIt += arrowIcon.getWidth();
        width = (width > tIt) ? width : tIt;
        height += items[tmpInt].getHeight();
        height++;
      }
      // splitOffset is set before the 10 pixels of padding are added, so it equals the widest row
      // width.
      for(tmpInt = 0;tmpInt < itemCount;tmpInt++)
        if(items[tmpInt] instanceof EditField)
          ((EditField)items[tmpInt]).splitOffset = width;
      width += 10;
      height += 3;
    }
    else
      width = height = 10;

    // calculate position
    if((anAnchor & Graphics.TOP) == Graphics.TOP)
      y = theY;
    if((anAnchor & Graphics.BOTTOM) == Graphics.BOTTOM)
      y = theY - height;
    if((anAnchor & Graphics.LEFT) == Graphics.LEFT)
      x = theX; 
    if((anAnchor & Graphics.RIGHT) == Graphics.RIGHT)
      x = host.getWidth() - theX - width;

    // Rows start 4 pixels in and 2 down, each gets width - 6, and they are spaced 1 pixel apart,
    // matching the per-row +1 in the height sum.
    selX = x + 4;
    selY  = y + 2;
    for(int i = 0;i < itemCount;i++)
    {
      Widget selItem = items[i];
      selItem.setBounds(selX, selY, width - 6, selItem.getHeight());
      selY += selItem.getHeight() + 1;
    }

    // focus the selected item
    items[selected].setFocused(true);
  }

  /**
   * Setting disabled[] blocks FIRE, the right soft key, digits and pound for this row, but
   * navigation can still focus it.
   */
  public final void disableItem(int iItem)
  {
    if(itemCount > 20)
      return;
    items[iItem].setTextColor(Theme.colorGray);
    items[iItem].setBackColor(Theme.colorGray);
    items[iItem].borderColor = Theme.colorGray;
    disabled[iItem] = true;
  }
  
  /**
   * Restores the menu's own colors, including the focus colors that rows get in addItem.
   */
  public final void enableItem(int iItem)
  {
    if(itemCount > 20)
      return;
    items[iItem].setTextColor(textColor);
    items[iItem].setBackColor(backColor);
    items[iItem].setFocusBackColor(focusBackColor);
    items[iItem].setFocusTextColor(focusTextColor);
    items[iItem].borderColor = borderColor;
    disabled[iItem] = false;
  }

  public final void setHost(BaseScreen theHost)
  {
    host      = theHost;
  }

  /**
   * The arrow image is loaded on the first attach only and shared by all rows; if loading fails
   * the error is shown and arrowIcon stays null, so layout adds no arrow width. iItem must be an
   * EditField row because of the cast below.
   */
  public final void attachSubMenu(int iItem, ArrowPanel aMenu)
  {
    subMenus[iItem] = aMenu;
    aMenu.setOwner(this);
    if(arrowIcon == null)
    {
      try
      {
        arrowIcon = Image.createImage("/Res/icons/arrow_right.png");
      }
      catch(IOException e)
      {
        Velletia.showError(e);
      }
    }
    ((EditField)items[iItem]).noSplit = true;
  }

  /**
   * Index of the focused row; handleKey keeps it between 0 and itemCount - 1 by wrapping.
   */
  public  int            selected;
  public  Widget[]       subMenus;

  // members
  protected         BaseScreen  host;

  int          itemCount;
  Widget[]     items;
  int[]        itemCommands;
  boolean[]    disabled;
  SelectionListener  listener;

  Image        arrowIcon;

}
