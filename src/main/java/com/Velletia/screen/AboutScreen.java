/*
 * Shows an about page: a centred logo on taller screens, then four centred text lines drawn on
 * every paint. A back key returns to the screen passed to the constructor. Key handling only sets
 * backPending. The next paint switches the display and clears the flag, so navigation happens on
 * the paint pass rather than in the key callback.
 */
package com.Velletia.screen;

import com.Velletia.Velletia;
import com.Velletia.vo.Theme;
import com.Velletia.vo.UserProfile;
import com.Velletia.ui.BaseScreen;
import com.Velletia.ui.ImageWidget;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/* ===== Class Begin ===== */

public final class AboutScreen extends BaseScreen
{
	/**
	 * Set by the right soft key or #. Read and cleared in paint, which then makes parentScreen
	 * current.
	 */
	public boolean backPending;
	public BaseScreen parentScreen = null;
	
	public AboutScreen( BaseScreen parentScreen )
	{
		super();
		backPending = false;
		textY = 0;
		this.parentScreen = parentScreen;
	}
	
	protected final void buildLayout()
	{

		// The logo is added only when the screen is taller than 150 pixels, so shorter screens
		// show text only. It is centred horizontally: width 176 with a 100-pixel logo gives x =
		// 38.
		if( screenHeight > 150 )
		{
			ImageWidget logo = null;
			try
			{
				logo = new ImageWidget( "/Res/icons/velletia.png" );
			}
			catch( IOException e )
			{
				Velletia.showError( e );
			}
			logo.setPosition( ( screenWidth - logo.getWidth() ) / 2, contentTop + 10 );
			addWidget( logo );
		}
	}
	
	protected final void updateLayout()
	{
		setRightLabel( "Back(#)" );
	}
	
	public final void handleKey( int command )
	{ 
		// Every directional and fire key is ignored on this screen. Only the right soft key and #
		// have an effect, and both request a return to the parent.
		if (getGameAction(command) == Canvas.FIRE && command != Canvas.KEY_NUM5)
		{
			return;		
		}
		else if (getGameAction(command) == Canvas.DOWN && command != Canvas.KEY_NUM8)
		{
			return;
		}	
		else if (getGameAction(command) == Canvas.UP && command != Canvas.KEY_NUM2)
		{
			return;
		}
		else if (getGameAction(command) == Canvas.LEFT && command != Canvas.KEY_NUM4)
		{	
			return;
		}	
		else if (getGameAction(command) == Canvas.RIGHT && command != Canvas.KEY_NUM6)
		{
			return;
		}

		if (isLeftKey(command))
		{
			return;
		}
		else if (isRightKey(command))
		{	
			backPending = true;
		}
		else if(command == Canvas.KEY_STAR )
		{
			return;
		}
		else if(command == Canvas.KEY_POUND)
		{
			backPending = true;
		}		
	}
	
	protected final void initMenu()
	{
		initTitleBar( "/Res/icons/velletiaIcon.png", "About ");
		hideLeftArrow();
		hideRightArrow();
	}
	
	public final void initCanvas()
	{
		super.initCanvas();
		UserProfile.getInstance();
		setPopup(null);
	}	
	
	
	public final void keyPressed( int command ) 
	{
		super.keyPressed(command);
	}
	

	public int textY = 0;
	public final void paint( Graphics graphics ) 
	{
		super.paint(graphics);			

		if( backPending )
		{
			Velletia.instance.display.setCurrent( parentScreen );
			backPending = false;
		}
		
		
		graphics.setColor( Theme.colorSelection );		
		
		// The text block starts 20 pixels above the vertical centre, and each later line is one
		// bodyFont height plus 2 further down. With height 208 and a 14-pixel font, the lines sit
		// at y 84, 100, 116 and 132.
		textY = ( screenHeight >> 1 ) - 20;
		graphics.drawString( "Version : " + Velletia.version, ( screenWidth >> 1 ), textY, Graphics.HCENTER | Graphics.TOP );
		graphics.drawString(Velletia.copyright, ( screenWidth >> 1 ), textY + ( Velletia.bodyFont.getHeight() + 2 ),Graphics.HCENTER | Graphics.TOP );
		graphics.drawString("US Provisional Patent", ( screenWidth >> 1 ), textY + ( (Velletia.bodyFont.getHeight() + 2 ) * 2 ),Graphics.HCENTER | Graphics.TOP );
		graphics.drawString("60/808560", ( screenWidth >> 1 ), textY + ( (Velletia.bodyFont.getHeight() + 2 ) * 3 ),Graphics.HCENTER | Graphics.TOP );
	}

	protected final void loadContent()
	{
	}
	
	
} /* ===== Class End ===== */
