/*
 * Shows the logo and a five-segment progress bar. On the first paint it starts a background thread
 * that loads country codes and the saved profile, then builds and registers the four main screens
 * in transition slots 0 to 3. The thread advances the bar after each of these five steps. Finally
 * it makes the first main screen current if the profile is signed in, or a TrialExpiredScreen
 * otherwise. initCanvas picks bodyFont before paint uses it.
 */
package com.Velletia.screen;

import com.Velletia.Velletia;
import com.Velletia.vo.Theme;
import com.Velletia.vo.UserProfile;
import com.Velletia.ui.BaseScreen;
import com.Velletia.ui.ImageWidget;
import com.Velletia.ui.ProgressBar;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class SplashScreen extends BaseScreen implements Runnable
{
  ProgressBar progressBar = null;
  /**
   * True until the first paint starts the loading thread, so later repaints do not start another
   * one.
   */
  boolean startPending;
  UserProfile session = null;

  public SplashScreen()
  {
    super();
    startPending = true;
  }

  protected final void buildLayout()
  {
    ImageWidget logo = null;

    try
    {
      logo = new ImageWidget( "/Res/icons/velletia.png" );
    }
    catch( IOException e )
    {
      e.printStackTrace();
    }

    logo.setPosition( ( screenWidth - logo.getWidth() ) / 2, ( screenHeight / 5 ) + 14 );
    addWidget( logo );

    // Five segments, one for each addSegment call in run.
    progressBar = new ProgressBar( 5 );
    progressBar.setWidth( screenWidth - 28 );
    progressBar.setHeight( 10 );
    int x = ( screenWidth - progressBar.getWidth() ) / 2;
    // The bar sits at two thirds of the screen height. Integer division turns 320 into y 213.
    int y = ( (screenHeight * 2 ) / 3 );
    progressBar.setX( x );
    progressBar.setY( y );
    addWidget( progressBar );
  }

  protected final void updateLayout()
  {
  }

  public final void handleKey( int command )
  {
  }

  protected final void initMenu()
  {
  }

  public final void initCanvas()
  {
    super.initCanvas();
    // Screens wider than 200 pixels get the medium body font, and all others get the small one.
    if( screenWidth > 200 )
    {
      Velletia.bodyFont = Theme.fontPlainMedium;
    }
    else
    {
      Velletia.bodyFont = Theme.fontPlainSmall;
    }
  }

  public final void paint( Graphics g )
  {

    super.paint( g );
    g.setColor( Theme.colorSelection );
    g.setFont( Velletia.bodyFont );
    // Drawn directly below the progress bar, centred horizontally.
    g.drawString( "www.orvane.example", ( screenWidth >> 1 ), ( progressBar.getY() + progressBar.getHeight() ), Graphics.HCENTER | Graphics.TOP );

    if( startPending )
    {
      Thread launchThread = new Thread( this );
      launchThread.start();
      startPending = false;
    }
  }

  protected final void loadContent()
  {
  }

  public final void run()
  {
    try
    {
      Velletia.instance.loadCountryCodes();
      session = UserProfile.getInstance();
      session.load();

      progressBar.addSegment();
      repaint();
      // Each 50 ms pause after repaint gives the UI time to show the new segment before the next
      // step.
      Thread.sleep( 50 );

      // Each screen runs initCanvas before it is registered. The slots are filled in the order 0,
      // 2, 1, 3, so slot numbers do not follow build order.
      CallScreen callAction = new CallScreen();
      callAction.initCanvas();
      transition.setScreen( 0, callAction );
      progressBar.addSegment();
      repaint();
      Thread.sleep( 50 );

      ContactListScreen contactsAction = new ContactListScreen();
      contactsAction.initCanvas();
      transition.setScreen( 2, contactsAction );
      progressBar.addSegment();
      repaint();
      Thread.sleep( 50 );

      BuyCreditsScreen buyAction = new BuyCreditsScreen();
      buyAction.initCanvas();
      transition.setScreen( 1, buyAction );
      progressBar.addSegment();
      repaint();
      Thread.sleep( 50 );

      ContactScreen contactAction = new ContactScreen();
      contactAction.initCanvas();
      transition.setScreen( 3, contactAction );
      progressBar.addSegment();
      repaint();
      Thread.sleep( 50 );
    }
    catch( Exception e )
    {
      Velletia.showError( e );
    }
    // A signed-in profile leaves demo mode and opens the first main screen. Otherwise the trial screen
    // is shown.
    if( session.signedIn )
    {
    	Velletia.demoMode = false;
    	Velletia.instance.display.setCurrent(transition.getFirstScreen());
    	return;
    }
    else
    {
    	TrialExpiredScreen menu = new TrialExpiredScreen();
    	menu.layoutText();
    	Velletia.instance.display.setCurrent(menu);
    	return;
    }
  }

} /* ===== Class End ===== */
