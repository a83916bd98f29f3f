/*
 * Holds static color values and system fonts that drawing code reads directly. The class has no
 * methods, and its fonts are fetched once, when the class is first initialized.
 */
package com.Velletia.vo;

import javax.microedition.lcdui.Font;

/**
 * Shared palette and fonts. Colors are 0xRRGGBB ints as Graphics.setColor takes them. They are not
 * final, so they can be reassigned at runtime.
 */
public final class Theme
{
    public static int colorBackground = 0xcee4fb;
    public static int colorPaper = 0xffffff;
    public static int colorText = 0xa9d4eb;
    public static int colorLink = 0x165697;
    public static int colorNote = 0x004088;
    public static int colorHint = 0xfed55a;
    /**
     * colorHeader has the same starting value as colorNote and colorTitle. Each is still a
     * separate int, so reassigning one at runtime leaves the other two unchanged.
     */
    public static int colorHeader = 0x004088;
    public static int colorSelection = 0xff7f7f;
    /**
     * colorCard, colorPaper and colorWhite all start as 0xffffff but change independently.
     */
    public static int colorCard = 0xffffff;
    public static int colorTint = 0xf3ffc8;
    public static int colorDeep = 0x688ab2;
    public static int colorNight = 0x48ba00;
    public static int colorWhite = 0xffffff;
    public static int colorGray = 0x999999;
    public static int colorBlack = 0x000000;
    public static int colorBlue = 0x0000FF;
    
    public static int colorSlate = 0xa8ddf8;
    public static int colorShadow = 0x3a71a8;
    public static int colorPanel = 0xd3ebf7;
    public static int colorFrame = 0xc9e5f3;
    public static int colorMuted = 0x90cbe9;
    public static int colorAccent = 0x165697;
    /**
     * colorSurface starts equal to colorDivider, and colorAccent starts equal to colorLink. Each
     * pair can drift apart once either field is reassigned.
     */
    public static int colorSurface = 0xbbd999;
    public static int colorHighlight = 0x73a346;
    
    public static int colorDivider = 0xbbd999;
    
    public static int colorTitle = 0x004088;
    
    public static int colorOrange = 0xff8000;
    
    /**
     * Font.getFont lets the device pick the closest font it has for a face, style and size, so
     * exact pixel sizes vary by handset.
     */
    public static final Font fontBoldLarge = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    public static final Font fontBoldMedium = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    
    public static final Font fontPlainLarge = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    public static final Font fontPlainMedium = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static final Font fontPlainSmall = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    
    /**
     * These aliases refer to the same Font objects as the fields above, not to copies.
     */
    public static final Font fontDefault = fontBoldMedium;
    public static final Font fontTitle = fontBoldMedium;
    public static final Font fontSmall = fontPlainSmall;    
    
    /**
     * These two fonts use the proportional and monospace faces, unlike the system-face fonts
     * above, so fontSmall is not the same font as either of them.
     */
    public static final Font fontProportionalSmall = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);  
    public static final Font fontMonoSmall = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
}
