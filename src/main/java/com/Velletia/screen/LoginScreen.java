/*
 * Collects an email and a password, checks that both are non-empty, stores them in the shared
 * profile and starts a LoginThread with this screen as its listener. Up, down and fire cycle focus
 * among the email field, the password field and the login button. The right soft key reads
 * Login(#) only while the button has focus. The other keys set pending flags, and paint acts on
 * them: it exits, returns to parentScreen or opens the trial screen, and it draws an info box
 * while alertShowing is set. initCanvas must run before login because it fetches the session.
 * loadContent must run before showMessage or returnToStart because it creates the loading panel
 * they hide.
 */
package com.Velletia.screen;

import com.Velletia.Velletia;
import com.Velletia.vo.Theme;
import com.Velletia.vo.UserProfile;
import com.Velletia.ui.BaseScreen;
import com.Velletia.ui.EditField;
import com.Velletia.ui.ImageWidget;
import com.Velletia.ui.PopupContainer;
import com.Velletia.ui.SelectionListener;
import com.Velletia.ui.Widget;
import com.Velletia.util.LoginThread;
import com.Velletia.util.ResponseListener;

import java.io.IOException;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/* ===== Class Begin ===== */

public final class LoginScreen extends BaseScreen implements SelectionListener, ResponseListener
{
	EditField emailField = null;
	EditField passwordField = null;
	private EditField loginButton = null;
	EditField statusLabel = null;
	UserProfile session = null;
	/**
	 * Becomes false once showMessage puts text in the status label. While it is false, every key
	 * press blanks the label. Only returnToStart sets it back to true.
	 */
	private boolean statusClear = true;
	
	/**
	 * These pending flags are set by key handling and consumed on the next paint. paint clears
	 * homePending and returnPending before acting on them, and clears exitPending after calling
	 * destroyApp.
	 */
	public boolean returnPending;
	public boolean exitPending;
	public boolean homePending;
	public PopupContainer loadingPanel;
	public BaseScreen parentScreen = null;
	
	/**
	 * While this is true, paint installs a placeholder popup and draws alertMessage in an info
	 * box. The next key press only dismisses the alert.
	 */
	public boolean alertShowing;
	/**
	 * Chooses where the back action goes: a new TrialExpiredScreen when true, parentScreen when
	 * false.
	 */
	public boolean homeMode;
	public String alertMessage = null;
	
	public LoginScreen( BaseScreen parentScreen )
	{
		super();
		this.parentScreen = parentScreen;
	}
	
	protected final void buildLayout()
	{
		ImageWidget logoPicture = null;
		ImageWidget emailIcon = null;
		ImageWidget passwordIcon = null;
		
		try
		{
			logoPicture = new ImageWidget( "/Res/icons/velletia.png" );
		}
		catch( IOException e )
		{
			Velletia.showError( e );
		}
		addWidget( logoPicture );
		
		try
		{
			emailIcon = new ImageWidget( "/Res/icons/message.png" );
		}
		catch( IOException e )
		{
			Velletia.showError( e );
		}
		addWidget( emailIcon );
		
		emailField = new EditField();
		emailField.setInputMode( TextField.ANY );
		emailField.setTextColor( Theme.colorLink );
		emailField.insertMode = true;
		emailField.showCursor = true;
		emailField.noHighlight = true;
		emailField.truncate = true;
		emailField.lockBackspace = true;
		emailField.editOnKey = true;
		emailField.openTextBox( "Email Address" );
		addWidget( emailField );
		
		
		
		try
		{
			passwordIcon = new ImageWidget( "/Res/icons/key.png" );
		}
		catch( IOException e )
		{
			Velletia.showError( e );
		}
		addWidget( passwordIcon );
		
		passwordField = new EditField();
		passwordField.setInputMode( TextField.PASSWORD );
		passwordField.setTextColor( Theme.colorLink );
		passwordField.insertMode = true;
		passwordField.showCursor = true;
		passwordField.noHighlight = true;
		passwordField.insertMode = false;
		passwordField.truncate = true;
		passwordField.lockBackspace = true;
		passwordField.editOnKey = true;
		passwordField.openTextBox( "Password" );
		addWidget( passwordField );

		loginButton = new EditField( "Login" );
		loginButton.insertMode = false;
		loginButton.setFont( Theme.fontPlainMedium );
		loginButton.fitWidth();
		addWidget( loginButton );

		statusLabel = new EditField( " " );
		statusLabel.setFocusable( false );
		statusLabel.enabled = false;
		statusLabel.setBackColor( Theme.colorOrange );
		statusLabel.setTextColor( Theme.colorOrange );
		statusLabel.setFont( Theme.fontMonoSmall );
		statusLabel.fitWidth();
		addWidget( statusLabel );
		

		// Short screens are laid out top-down, taller ones bottom-up from the soft keys
		if( ( BaseScreen.softKeyTop - contentTop ) < 150 )
		{

			// Top-down layout. The logo sits at y 5, and each row sits 2 pixels below the previous
			// widget. Icons are at x 14, and each field starts one and a half icon widths further
			// right. A 16-pixel icon puts the field at x 38 with width screenWidth - 52.
			int ordinate = 0;
			int absOrdinate = 0;

			ordinate = 5;
			logoPicture.setPosition( ( screenWidth - logoPicture.getWidth() ) / 2, ordinate );

			ordinate += ( logoPicture.getHeight() + 2 );
			emailIcon.setPosition( 14, ordinate );
			
			absOrdinate = 14 + emailIcon.getWidth() + emailIcon.getWidth() / 2;
			emailField.setBounds
			( 
					absOrdinate, 
					ordinate, 
					screenWidth - 14 - absOrdinate, 
					emailIcon.getHeight()
			);
			
			ordinate += ( emailIcon.getHeight() + 2 );
			passwordIcon.setPosition( 14, ordinate );
			
			absOrdinate = 14 + passwordIcon.getWidth() + passwordIcon.getWidth() / 2;
			passwordField.setBounds
			( 
				absOrdinate, 
				ordinate, 
				screenWidth - 14 - absOrdinate, 
				passwordIcon.getHeight()
			);
			
			// The button takes the password row's height. Here absOrdinate holds its y and
			// ordinate holds its centred x, so the two variables swap roles. The status label is
			// not positioned in this branch.
			loginButton.setHeight( passwordIcon.getHeight() );
			absOrdinate =  ordinate + ( passwordField.getHeight() + 2 );
			ordinate = ( screenWidth - loginButton.getWidth() ) / 2;
			loginButton.setBounds
			( 
				ordinate, 
				absOrdinate, 
				loginButton.getWidth(), 
				loginButton.getHeight()
			);
			
		}
		else
		{
			// Bottom-up layout. Each widget is placed above the one after it: the status label 10
			// pixels above softKeyTop, the button 14 above the label, the password row 14 above
			// the button, the email row 20 above the password row, and the logo 20 above the email
			// row. With softKeyTop 280, 16-pixel rows and a 40-pixel logo, the y values are 254,
			// 224, 194, 158 and 98.
			int lowOrdinate = 0;
			int highOrdinate = 0;
			int midOrdinate = 0;
			int absOrdinate = 0;
			
			statusLabel.setHeight( passwordIcon.getHeight() );
			lowOrdinate = ( screenWidth - statusLabel.getWidth() ) / 2;
			highOrdinate = BaseScreen.softKeyTop - statusLabel.getHeight() - 10;
			statusLabel.setBounds
			(
				lowOrdinate,
				highOrdinate,
				statusLabel.getWidth(),
				statusLabel.getHeight()
			);
			
			loginButton.setHeight( passwordIcon.getHeight() );
			lowOrdinate = highOrdinate;
			highOrdinate = ( screenWidth - loginButton.getWidth() ) / 2;
			midOrdinate = lowOrdinate - ( loginButton.getHeight() + 14 );
			loginButton.setBounds
			( 
				highOrdinate, 
				midOrdinate, 
				loginButton.getWidth(), 
				loginButton.getHeight()
			);
			
			highOrdinate = midOrdinate;
			absOrdinate = highOrdinate - ( passwordIcon.getHeight() + 14 );
			passwordIcon.setPosition
			( 
				14, 
				absOrdinate + passwordField.getHeight() + 3 
			);
			
			midOrdinate = 14 + passwordIcon.getWidth() + passwordIcon.getWidth() / 2;
			passwordField.setBounds
			( 
				midOrdinate, 
				absOrdinate, 
				screenWidth - 14 - midOrdinate, 
				passwordIcon.getHeight()
			);
			
			highOrdinate = absOrdinate;
			absOrdinate = highOrdinate - ( emailIcon.getHeight() + 20 );
			emailIcon.setPosition
			( 
				14, 
				absOrdinate + emailField.getHeight() + 5 
			);
			
			midOrdinate = 14 + emailIcon.getWidth() + emailIcon.getWidth() / 2;
			emailField.setBounds
			( 
				midOrdinate, 
				absOrdinate, 
				screenWidth - 14 - midOrdinate, 
				emailIcon.getHeight()
			);
			
			logoPicture.setPosition
			( 
				( screenWidth - logoPicture.getWidth() ) / 2, 
				absOrdinate - ( logoPicture.getHeight() + 20 )
			);
			
			
		
		}

	}
	
	protected final void updateLayout()
	{
		setLeftLabel( "Exit(*)" );
		setRightLabel( "Back(#)" );
	}


	public final void initCanvas()
	{
		super.initCanvas();
		session = UserProfile.getInstance();
		setFocus( emailField );
		setPopup(null);
	}	
	
	/**
	 * Saves the session and re-initialises the four screens at transition slots 0 to 3, which
	 * SplashScreen fills. It then hides the loading panel and re-initialises the first screen
	 * before resetting the transition to its start.
	 */
	public final void returnToStart()
	{
		statusClear = true;
		session.save();
		transition = ScreenTransitionCanvas.getInstance();
		for( int i = 0; i < 4; ++i )
		{
			transition.screens[i].initCanvas();
		}
		loadingPanel.hide();
		transition.getFirstScreen().initCanvas();						
		transition.resetToStart();
	}

	public final void handleKey( int command )
	{ 	
		// The status label is blanked on every key press while a message is pending.
		if( statusClear == false )
			statusLabel.setText("");
		
		// Handsets may also report the number keys 5, 8, 2, 4 and 6 as these game actions. They
		// are excluded here, match none of the later branches and so do nothing.
		if (getGameAction(command) == Canvas.FIRE && command != Canvas.KEY_NUM5)
		{
			// Fire submits only when the login button has focus. On either text field it does
			// nothing and still consumes the key.
			if(focusedWidget == loginButton)
			{
				login(emailField.getText(),passwordField.getText().toLowerCase());
			}
			return;		
		}
		else if (getGameAction(command) == Canvas.DOWN && command != Canvas.KEY_NUM8)
		{
			focusNext();
			return;
		}	
		else if (getGameAction(command) == Canvas.UP && command != Canvas.KEY_NUM2)
		{
			focusPrevious();
			return;
		}
		else if (getGameAction(command) == Canvas.LEFT && command != Canvas.KEY_NUM4)
		{	
			// Left acts as backspace on whichever text field has focus. On the button it does
			// nothing.
			if (focusedWidget == emailField) 
			{
				emailField.backspace();
			}
			else if(focusedWidget == passwordField)
			{
				passwordField.backspace();
			}
			return;
		}	
		else if (getGameAction(command) == Canvas.RIGHT && command != Canvas.KEY_NUM6)
		{
			return;
		}

		if(isLeftKey(command))
		{
			exitPending = true;
		}
		else if (isRightKey(command))
		{	
			// The right soft key and # behave the same way: they submit when the button has focus
			// and go back otherwise.
			if(focusedWidget == loginButton)
			{
				login(emailField.getText(),passwordField.getText().toLowerCase());
			}
			else
			{
				if(homeMode)
					homePending = true;
				else
					returnPending = true;
			}
		}
		else if(command == Canvas.KEY_STAR )
		{
			exitPending = true;
		}
		else if(command == Canvas.KEY_POUND)
		{
			if(focusedWidget == loginButton)
			{
				login(emailField.getText(),passwordField.getText().toLowerCase());
			}
			else
			{
				if(homeMode)
					homePending = true;
				else
					returnPending = true;
			}
		}		
	}

	
	protected final void initMenu()
	{
	}

	/**
	 * Moves focus email → password → button → email. Any other focused widget falls through to the
	 * email field. The right label follows the focus, so it reads Login(#) exactly when # would
	 * submit.
	 */
	private void focusNext ()
	{
		if (focusedWidget == emailField) 
		{
			setFocus( passwordField );
			setRightLabel( "Back(#)" );
		}
		else if (focusedWidget == passwordField) 
		{
			setFocus( loginButton );
			setRightLabel( "Login(#)" );
		}
		else
		{
			setFocus( emailField );
			setRightLabel( "Back(#)" );
		}
	}

	/**
	 * The reverse cycle: email → button → password → email. Any other focused widget falls through
	 * to the password field.
	 */
	private void focusPrevious ()
	{
		if (focusedWidget == emailField) 
		{
			setFocus( loginButton );
			setRightLabel( "Login(#)" );
		}
		else if (focusedWidget == passwordField) 
		{
			setFocus( emailField );
			setRightLabel( "Back(#)" );
		}
		else
		{
			setFocus( passwordField );
			setRightLabel( "Back(#)" );
		}
	}		
	
	/**
	 * The password arrives lower-cased from handleKey. It is stored through setPassword and
	 * passed to LoginThread. If either value is empty, a message is shown and
	 * no request starts.
	 */
	public final void login(String userId, String password)
	{
		StringBuffer id = new StringBuffer(userId);
		if(userId.length() == 0 || password.length() == 0)
		{
			showMessage( "Invalid Orvane ID or Password" );
			return;
		}
		
		// The credentials are written to the session before the request starts, so they stay
		// stored whatever the request's outcome.
		session.setUserId(id.toString());
		session.setPassword(password);
		
		LoginThread loginThread = 
			new LoginThread( this, id.toString(),"13800138000",password );
		loginThread.start();
		System.gc();
	}
	
	public final void onResponse( HttpConnection response )
	{		
	}
	
	public final void onResult( int statusCode, StringBuffer location, boolean regSuccess )
	{		
	}
		
	/**
	 * Shows the exception's toString text in the status label through showMessage.
	 */
	public final void showError( Exception e )
	{
		showMessage( e.toString() );
	}
	
	public final void showMessage( String message )
	{
		// Hides the loading panel, shows the text and re-centres the label for its new width. A
		// 120-pixel label on a 176-pixel screen lands at x 28.
		loadingPanel.hide();
		statusLabel.setText( message );
		statusLabel.fitWidth();
		statusLabel.setX( ( screenWidth - statusLabel.getWidth() ) / 2 );
		statusClear = false;
	}	
	
	public final void onSelect( int index )
	{
	}
	
	public final void keyPressed( int command ) 
	{
		// While an alert is showing, any key only dismisses it. The placeholder popup is cleared,
		// updateLayout restores the Exit and Back labels, and Login(#) is restored if the button
		// has focus. The key is not passed on to the base class.
		if( alertShowing )
		{
			popupWidget = null;
			updateLayout();
			if(focusedWidget == loginButton)
			{
				setRightLabel( "Login(#)" );
			}
			alertShowing = false;
			repaint();
			return; 
		}
		else
		{
			super.keyPressed( command );
			return;
		}
	}

	public final void paint( Graphics graphics ) 
	{
		// Returns before super.paint, so this screen draws nothing on the frame that opens the
		// trial screen.
		if( homePending )
		{
			homePending = false;

			TrialExpiredScreen menu = new TrialExpiredScreen();
			menu.layoutText();
			Velletia.instance.display.setCurrent( menu );
			return;
		}
			
		else if( alertShowing )
		{
			// A non-null popupWidget is set before super.paint while the alert shows. The soft
			// keys change to Ok(*) with no right label.
			popupWidget = new Widget();
			setLeftLabel( "Ok(*)" );
			setRightLabel(null);
		}
		super.paint(graphics);			
	
		if( exitPending )
		{				
			Velletia.instance.destroyApp( false );
			exitPending = false;
		}
		else if( returnPending )
		{
			returnPending = false;
			Velletia.instance.display.setCurrent( parentScreen );
		}
		if( alertShowing )
		{
			// Drawn after super.paint so the box sits on top of the screen. Its width is the
			// screen width less 40.
			Velletia.drawInfoBox( alertMessage, ( BaseScreen.screenWidth - 40 ), Velletia.bodyFont, graphics, BaseScreen.screenWidth, BaseScreen.screenHeight, 0 );
		}
	}
	
	protected final void loadContent()
	{		
		// Builds the popup from a "Login..." label and an icon, with autoHide turned off. If the
		// icon fails to load, the error is reported and the popup keeps only the label.
		loadingPanel = new PopupContainer( this );
		loadingPanel.autoHide = false;
		EditField label = new EditField( "Login..." );
		label.deactivate();
		label.setFont( Theme.fontPlainLarge );
		label.fitHeight();
		label.fitWidth();
		loadingPanel.addChild( label );
		ImageWidget icon;
		try
		{
			icon = new ImageWidget( "/Res/icons/calling.png" );
			loadingPanel.addChild( icon );
		}
		catch (IOException e)
		{
			Velletia.showError( e );
		}		
		loadingPanel.layout( BaseScreen.screenWidth / 2, 40 );
	}
	
	public final void hideLoading()
	{
		loadingPanel.show();
	}

	
} /* ===== Class End ===== */
