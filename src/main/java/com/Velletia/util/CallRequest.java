/*
 * Posts a call request to a remote service on a background thread. Callers add recipient numbers,
 * set the from number or email, then call startSending. run validates the numbers, joins the
 * recipients into one string and encrypts the user ID and numbers with CipherUtil. It then posts
 * them as form parameters through an HttpPoster built with this object as its response listener.
 * Progress and errors reach the caller through its StatusListener, or through fields of the known
 * screen types.
 */
package com.Velletia.util;

import com.Velletia.Velletia;
import com.Velletia.screen.CallScreen;
import com.Velletia.screen.ContactListScreen;
import com.Velletia.screen.ContactScreen;
import com.Velletia.screen.UpdateScreen;
import com.Velletia.vo.UserProfile;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

public final class CallRequest implements Runnable, ResponseListener
{	
	/**
	 * In phone mode the recipients list must be non-empty and every entry valid; when false, the
	 * email stored by setEmail is sent as the destination instead.
	 */
	public boolean phoneMode = true;
	
	public static String callUrl = "http://www.callservice.example:80/mobile/call.php";
	
	StatusListener listener = null;
	HttpPoster sender = null;
	private String fromNumber = null;
	private String toNumber = null;
	private String email = null;
	private Vector recipients = null;
	
	public CallRequest(StatusListener statusListener) 
	{	
		recipients = new Vector();
		listener = statusListener;
		sender = new HttpPoster( this);	
	}
	
	public final void addRecipient( String number) 
	{
		if (recipients == null)
			recipients = new Vector();
		
		recipients.addElement( number);
	}
	
	/**
	 * Prefixes a valid 10-digit number with the country code 1.
	 */
	public final static boolean normalizePhone(StringBuffer number) 
	{
		// Edits the buffer in place: "5551234567" is valid and 10 chars long, so a 1 is inserted
		// to give "15551234567"; 11-digit numbers and those already starting with 1 are left
		// alone, and the result is the validity checked before any insert.
		boolean isValid = isValidNumber(number.toString());
		
		if (isValid && number.charAt(0) != '1') {
			if (number.length() == 10) {
				number.insert(0, 1);
			}
		}
				
		return isValid;
	}
	
	public final static boolean isValidNumber(String number) 
	{
		if ( number == null) {
			return false;
		}
			
		// Accepts only strings of at least 10 chars that Long.parseLong accepts, so letters,
		// spaces or 20 or more digits fail.
		if (number.length() < 10) {
			return false;
		}

	    try {
	    	Long.parseLong(number);
	    }
	    catch (NumberFormatException nfe) {
	        return false;
	    }			
		
		return true;
	}	
		
	public final String getEmail() {
		return email;
	}	
	
	public final void startSending()
	{
		Thread thread = new Thread( this);
		thread.start();
	}	
	
	public final void onResponse( HttpConnection httpConnection) 
	{
		
		
	}
	   
	public final void onResult( int statusCode, StringBuffer result, boolean error) 
	{		 
		// A 401 marks the profile outdated, saves it and switches to UpdateScreen; other errors
		// are written into the listener's fields only when it is one of the three screen types
		// below, and success calls onDone.
		if (error) {
			// Unauthorized: show the update screen.
			if (statusCode == 401)
			{
				UserProfile.getInstance().outdated = true;
				UserProfile.getInstance().save();
				UpdateScreen us = new UpdateScreen();
				Velletia.instance.display.setCurrent(us);
			}
			else {
				if (listener instanceof CallScreen) {
					((CallScreen) listener).errorShown = error;
					((CallScreen) listener).errorCode = statusCode;
					((CallScreen) listener).message = result.toString();
					((CallScreen) listener).repaint();
				}
				else if (listener instanceof ContactListScreen) {
					((ContactListScreen) listener).showError = error;
					((ContactListScreen) listener).statusCode = statusCode;
					((ContactListScreen) listener).message = result.toString();
					((ContactListScreen) listener).repaint();
				}
				else if (listener instanceof ContactScreen) {
					((ContactScreen) listener).trialExpired = error;
					((ContactScreen) listener).message = result.toString();
					((ContactScreen) listener).repaint();
				}
			}
		}
		else {
			listener.onDone();
		}
	}
	  
	
	public final void run() 
	{
		// Each failed check calls showError and returns before onStart, so the listener never sees
		// a start for a rejected request.
		if ( phoneMode && (recipients.size() == 0)) {
			listener.showError("No calling number");
			return;
		}
		
		if (!isValidNumber(fromNumber)) {
			listener.showError("Bad from number " + fromNumber);			
			return;	
		}
		
		if ( phoneMode) {
			Enumeration traverser = recipients.elements();           
			String number = (String) traverser.nextElement();
			          
			if (!isValidNumber(number)) {
				listener.showError("Bad number " + number);			
				return;
			}          
			          
			// Seeding toNumber with the first number keeps a leading ':' out; recipients
			// "5551234567" and "5559876543" give "5551234567:5559876543".
			toNumber = number;
          
			// Several numbers are joined with ':'.
			while (traverser.hasMoreElements()) {
				number = (String) traverser.nextElement();
				          
				if (!isValidNumber(number)) {
					listener.showError("Bad number " + number);			
					return;	
				}
	          
				toNumber += ( ":" + number);
			}			
		}
		else {
			// If setEmail was never called this is null, the encryption below throws, and the
			// catch reports it through showError after onStart.
			toNumber = getEmail();
		}
    
		listener.onStart();
    
		try {
			StringBuffer dataBuf = new StringBuffer();
			
			String alias = null;
			String option2 = null;
			String emailEn = null;
			
			UserProfile profile = UserProfile.getInstance();
			String optionOne, optionTwo, optionFour;
			
			if (Velletia.demoMode) {
				// Demo mode keys with a fixed alias and encrypts a fixed trial ID; the other
				// branch keys everything with the profile password, which toAesKey pads or cuts to
				// 16 bytes.
				alias = "TRIAL_KEY_PLACEHOLDER";
				optionOne = CipherUtil.encryptToBase64(alias, "trial@callservice.example", CipherUtil.AES_KEY_SIZE);			
				optionTwo = CipherUtil.encryptToBase64(alias, fromNumber, CipherUtil.AES_KEY_SIZE);			
				optionFour = CipherUtil.encryptToBase64(alias, toNumber, CipherUtil.AES_KEY_SIZE);
				emailEn = CipherUtil.encryptToBase64(alias, profile.getPassword(), CipherUtil.AES_KEY_SIZE);
				
				sender.appendParameter( dataBuf, "VelletiaIDEn", optionOne);
				sender.appendParameter( dataBuf, "VelletiaIDEnLength", (new String("trial@callservice.example").length()) + "");
				sender.appendParameter( dataBuf, "IsTrial", Velletia.demoMode + "");
			}
			else {
				alias = profile.getPassword();
				String ID = profile.getUserId();
				optionOne = CipherUtil.encryptToBase64( alias, ID, CipherUtil.AES_KEY_SIZE);
				optionTwo = CipherUtil.encryptToBase64( alias, fromNumber, CipherUtil.AES_KEY_SIZE);
				optionFour = CipherUtil.encryptToBase64( alias, toNumber, CipherUtil.AES_KEY_SIZE);
				emailEn = CipherUtil.encryptToBase64(alias, alias, CipherUtil.AES_KEY_SIZE);

				sender.appendParameter( dataBuf, "VelletiaIDEn", optionOne);
				sender.appendParameter( dataBuf, "VelletiaIDEnLength", ID.length() + "");	
				sender.appendParameter( dataBuf, "IsTrial", Velletia.demoMode + "");
			}
						
			if (Velletia.demoMode) {
				 sender.appendParameter( dataBuf, "VelletiaID", "trial@callservice.example");
			}
			else {
				sender.appendParameter( dataBuf, "VelletiaID", profile.getUserId());
			}
			
			sender.appendParameter( dataBuf, "From", optionTwo);
			sender.appendParameter( dataBuf, "To", optionFour);
			// encryptData zero-pads to whole 16-byte blocks, so the clear lengths are sent beside
			// the ciphertext; a 10-digit number encrypts to 16 bytes, or 24 Base64 chars.
			sender.appendParameter( dataBuf, "FromLength", fromNumber.length() + "");
			sender.appendParameter( dataBuf, "ToLength", toNumber.length() + "");
			sender.appendParameter( dataBuf, "Version", Velletia.version);		
			
			if (phoneMode) {
				sender.appendParameter( dataBuf, "PhoneToMode", "phone");
			}
			else {
				sender.appendParameter( dataBuf, "PhoneToMode", "email");
			}
			
			String finalURL = CallRequest.callUrl;
			
			System.out.println("URL_CALL : " + CallRequest.callUrl);
			sender.post( finalURL, dataBuf.toString());
		}
		catch (Exception e) {
			// Any exception from encryption or posting is reported by its toString, after onStart
			// has already been called.
			listener.showError(e.toString());
			return;	
		}
	}

	public final void setFromNumber(String from) 
	{
		fromNumber = from;
	}
	
	public final void setEmail(String emailID) 
	{
		// A null address becomes the fixed string "erorEmail", so getEmail returns null only if
		// setEmail was never called.
		if (emailID == null) {
			email = "erorEmail";
		}
		else {
			email = emailID;
		}
	}
}
