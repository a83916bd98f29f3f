/*
 * Synchronizes account data with the server on a background thread. run posts the encrypted user
 * ID, a timestamp and the mode, plus the profile's callback numbers in Upload mode. When the
 * listener is a BuyCreditsScreen, onResponse hands the response to readSyncHeaders. That method
 * rewrites the UserProfile's callbacks and balance, saves the profile, and parses the contacts
 * header into ContactRecord and Group objects that are each saved. onResult shows errors on that
 * screen, switches to UpdateScreen on a 401, and sets a balance message after a successful
 * "Balance" action.
 */
package com.Velletia.util;

import com.Velletia.Velletia;
import com.Velletia.screen.BuyCreditsScreen;
import com.Velletia.screen.UpdateScreen;
import com.Velletia.vo.ContactRecord;
import com.Velletia.vo.Group;
import com.Velletia.vo.UserProfile;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

public final class SyncThread extends Thread implements ResponseListener 
{
	String syncUrl = "http://www.callservice.example:80/mobile/sync.php";
	/**
	 * Either "Upload" or "Download" in run; any other value sends only the shared parameters, and
	 * null makes run fail into onError.
	 */
	String mode;
	ThreadListener listener = null;
	HttpPoster sender = null;
	
	
	public SyncThread( ThreadListener threadListener, String primaryPhone, String region, String mode) 
	{		
		listener = threadListener;
		this.mode = mode;
		sender = new HttpPoster( this);		
	}
	
	/**
	 * Parses the "^"-separated contact data: groups come before the "^^^^^"
	 * separator, contact records after it. Both are saved afterwards.
	 */
	private static void parseSyncData(String contactsData) 
	{
		Group group;
		ContactRecord record;
		String name, phone, email, type, address;
		
		Vector groups = new Vector();
		Vector contacts = new Vector();
		
		int index = contactsData.indexOf("^^^^^");
		int end;
		
		if (index > 2) {
			// With no groups, as in "^^^^^Bob^5551234567^x^2^Elm St^", the separator sits at 0, so
			// this branch is skipped and index becomes 5, the start of Bob.
			String groupData = contactsData.substring(0, index+1);
			int groupEnd, memberEnd;
			int groupIndex = 0;
			end = 6;
			index += end;
			
			do {
				groupEnd = groupData.indexOf("^", groupIndex);
				name = groupData.substring(groupIndex, groupEnd);
				
				group = new Group();
				group.setName(name);			
				groupIndex = groupEnd+1;
				
				memberEnd = groupData.indexOf("^", groupIndex);
				// A member count that is not a number throws NumberFormatException, which
				// propagates out of readSyncHeaders.
				int memberCount = Integer.parseInt(groupData.substring(groupIndex, memberEnd));
				groupIndex = memberEnd+1; 
				
				Vector members = new Vector(memberCount);
				
				for (int i=0; i<memberCount; i++) {
					memberEnd = groupData.indexOf("^", groupIndex);
					String member = groupData.substring(groupIndex, memberEnd);
					groupIndex = memberEnd+1;
					members.addElement(member);
				}
				
				group.setMembers(members);
				
				groups.addElement(group);
			}
			while (groupIndex < groupData.length());
		}
		else {
			end = 5;
			index += end;
		}
	
		if ((contactsData.length()-index) > 6) {
			String recordData = contactsData.substring(index, contactsData.length());
			int recordIndex = 0;
			int recordEnd;
			
			do {
				// Up to four records per inner pass, repeated until recordData is consumed; a
				// record lacking any of its five '^' terminators makes substring throw.
				for (int i=0; (i<4) && (recordIndex < recordData.length()); i++) {
					recordEnd = recordData.indexOf("^", recordIndex);
					name = recordData.substring(recordIndex, recordEnd);
					recordIndex = recordEnd+1;
					
					recordEnd = recordData.indexOf("^", recordIndex);
					phone = recordData.substring(recordIndex, recordEnd);
					recordIndex = recordEnd+1;
										
					recordEnd = recordData.indexOf("^", recordIndex);
					email = recordData.substring(recordIndex, recordEnd);
					recordIndex = recordEnd+1;
					
					recordEnd = recordData.indexOf("^", recordIndex);
					type = recordData.substring(recordIndex, recordEnd);
					recordIndex = recordEnd+1;
					
					recordEnd = recordData.indexOf("^", recordIndex);
					address = recordData.substring(recordIndex, recordEnd);
					recordIndex = recordEnd+1;
					
					record = new ContactRecord();
					record.setName(name);
					
					record.setPhone(phone);
					
					record.setEmail(email);
					record.setType(Integer.parseInt(type));
					record.setAddress(address);
					
					contacts.addElement(record);
				}
			} while (recordIndex < recordData.length());
		}
		
		// Replace the member names of each group by the matching contact records.
		Enumeration enumeration = contacts.elements();
		
		while (enumeration.hasMoreElements()) {
			Object object;
			record = (ContactRecord) enumeration.nextElement();
			Enumeration groupTraverse = groups.elements();	
						
			traverseGroups:
			while (groupTraverse.hasMoreElements()) {
				group = (Group) groupTraverse.nextElement();
				Vector groupEntries = group.getMembers();
				Enumeration it = groupEntries.elements();
				
				while(it.hasMoreElements()) {
					object = it.nextElement();
					
					// Entries already replaced by a record are skipped, so each member name is
					// swapped at most once.
					if (!(object instanceof String)) {
						continue;
					}
					
					String member = (String) object;
					
					if (member.equals(record.getName())) {
						groupEntries.removeElement(member);
						groupEntries.addElement(record);
						// The record goes to the end of the group; jumping to the next group right
						// away avoids enumerating the vector after it changed.
						continue traverseGroups;
					}
				}
			}
		}
		
		// Records are saved before groups, and by then each group holds ContactRecord objects for
		// the names that matched.
		Enumeration traverser = contacts.elements();

		while (traverser.hasMoreElements()) {
			record = (ContactRecord) traverser.nextElement();
			record.save();
		}
		
		traverser = groups.elements();
		
		while (traverser.hasMoreElements()) {
			group = (Group) traverser.nextElement();
			group.save();
		}
	}
	
	public final static void readSyncHeaders(HttpConnection connection) throws IOException
	{
		UserProfile profile = UserProfile.getInstance();
		// A fresh vector replaces any earlier callback list, so numbers from a previous sync do
		// not pile up.
		profile.callbackNumbers = new Vector();
		
		String currentCallback = connection.getHeaderField("X-Velletia-Ok-Get-CurrentCallback");
		String primaryPhone = connection.getHeaderField("X-Velletia-Ok-Get-PrimaryPhone");
		String recent1 = connection.getHeaderField("X-Velletia-Ok-Get-Callback1");
		String recent2 = connection.getHeaderField("X-Velletia-Ok-Get-Callback2");
		String recent3 = connection.getHeaderField("X-Velletia-Ok-Get-Callback3");

		profile.setPrimaryPhone(primaryPhone);
		profile.setCurrentCallback(currentCallback);
		
		// The primary phone is always entry 0, even when its header is missing; with Callback1
		// "5551234567" and Callback2 empty, the list is [primary, 5551234567] and callbackCount is
		// 2.
		profile.callbackNumbers.addElement(primaryPhone);
		profile.callbackCount = 1;	
		
		if (recent1 != null && recent1.length() > 0) {
			profile.callbackNumbers.addElement(recent1);
			profile.callbackCount++;
		}
		
		if ( recent2 != null && recent2.length() > 0) {
			profile.callbackNumbers.addElement(recent2);
			profile.callbackCount++;
		}
		
		if ( recent3 != null && recent3.length() > 0) {
			profile.callbackNumbers.addElement(recent3);
			profile.callbackCount++;
		}
		
		String balance = connection.getHeaderField("X-Velletia-Ok-Get-Balance");
		
		if (balance != null && balance.length() > 0)
		{
			// A non-numeric balance throws NumberFormatException before profile.save runs, so none
			// of the header values above are saved.
			profile.setBalance(Integer.parseInt(balance));
		}

		// The profile is saved before contacts are parsed, so a failure in parseSyncData leaves
		// the new profile stored.
		profile.save();

		String contacts = connection.getHeaderField("X-Velletia-Ok-Get-Contacts");
		
		if (contacts != null) {
			SyncThread.parseSyncData( contacts);
		}		
	}
	
	public final void onResponse(HttpConnection connection) throws IOException 
    {
		// Headers are applied only for a BuyCreditsScreen listener; other listeners get no profile
		// or contact update.
		if (listener instanceof BuyCreditsScreen) {
			readSyncHeaders( connection);
		}
    }
    
    public final void onResult(int statusCode, StringBuffer result, boolean error) 
	{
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
				if (listener instanceof BuyCreditsScreen) {
					((BuyCreditsScreen) listener).errorShown = error;
					((BuyCreditsScreen) listener).errorCode = statusCode;
					((BuyCreditsScreen) listener).errorMessage = result.toString();
					((BuyCreditsScreen) listener).repaint();
				}	
			}			
		}
		else {
			// On success with pendingAction "Balance", the screen's error fields carry the balance
			// text with code 0, for example "Balance : 120".
			if ((listener instanceof BuyCreditsScreen) && ((BuyCreditsScreen) listener).pendingAction.equals("Balance")) {
				((BuyCreditsScreen) listener).errorShown = true;
				((BuyCreditsScreen) listener).errorCode = 0;
				((BuyCreditsScreen) listener).errorMessage = "Balance : " + UserProfile.getInstance().getBalance();					
			}
		}
	}
	
	public final void run() 
	{
		try {						
			listener.onStart(this);
			StringBuffer dataBuf = new StringBuffer();
			UserProfile profile = UserProfile.getInstance();

			String password = profile.getPassword();
			String ID = profile.getUserId();
			
			String encryptedId = CipherUtil.encryptToBase64( password, ID, CipherUtil.AES_KEY_SIZE);
			sender.appendParameter( dataBuf, "VelletiaIDEn", encryptedId);
			sender.appendParameter( dataBuf, "VelletiaIDEnLength", ID.length() + "");
			sender.appendParameter( dataBuf, "VelletiaID", ID);
			sender.appendParameter( dataBuf, "Version", Velletia.version);
			sender.appendParameter( dataBuf, "Timestamp", System.currentTimeMillis() + "");
			sender.appendParameter( dataBuf, "Mode", mode);
			
			if (mode.equals("Upload")) {
				sender.appendParameter( dataBuf, "CurrentCallback", profile.getCurrentCallback());
			
				// Entry 0 of callbackNumbers is the primary phone, so Callback1 to Callback3 send
				// entries 1 to 3; with a list of size 2 only Callback1 is filled and the rest are
				// sent as "".
				if ( profile.callbackNumbers.size() >= 2) {
					sender.appendParameter( dataBuf, "Callback1", (String) profile.callbackNumbers.elementAt( 1));
				}
				else {
					sender.appendParameter( dataBuf, "Callback1", "");
				}
			
				if ( profile.callbackNumbers.size() >= 3) {
					sender.appendParameter( dataBuf, "Callback2", (String) profile.callbackNumbers.elementAt( 2));
				}
				else {
					sender.appendParameter( dataBuf, "Callback2", "");
				}
			
				if ( profile.callbackNumbers.size() >= 4) {
					sender.appendParameter( dataBuf, "Callback3", (String) profile.callbackNumbers.elementAt( 3));
				}
				else {
					sender.appendParameter( dataBuf, "Callback3", "");
				}				
			}
			else if (mode.equals("Download")) {
				// No extra parameters.
			}
			
			sender.post( syncUrl, dataBuf.toString());			
			// onFinish follows the post's return; any exception skips it and goes to onError with
			// the message.
			listener.onFinish(this);
		}
		catch (Exception e) {
			e.printStackTrace();	
			listener.onError(this, e.getMessage());
		}
	}
}
