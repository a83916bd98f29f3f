/*
 * Fetches the user's contacts and groups on a background thread. run posts the encrypted user ID
 * to the contacts URL through an HttpPoster whose listener is this object. onResponse passes a
 * '^'-separated header to parseContacts, which fills contactGroups and contactEntries for callers
 * to read through the getters. Errors are shown on a ContactListScreen listener or, for status
 * 401, by switching to UpdateScreen.
 */
package com.Velletia.util;

import com.Velletia.Velletia;
import com.Velletia.screen.ContactListScreen;
import com.Velletia.screen.UpdateScreen;
import com.Velletia.vo.ContactRecord;
import com.Velletia.vo.Group;
import com.Velletia.vo.UserProfile;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

public final class ContactsSyncThread extends Thread implements ResponseListener 
{
	String contactsUrl = "http://www.callservice.example:80/mobile/getcontacts.php";
	String velletiaId;
	
	ThreadListener listener = null;
	Vector contactEntries;
	Vector contactGroups;
	HttpPoster sender = null;
	
	public ContactsSyncThread( ThreadListener threadListener, String accountID) 
	{		
		listener = threadListener;
		velletiaId = accountID;
		contactGroups = new Vector();
		contactEntries = new Vector();
		sender = new HttpPoster( this);		
	}
	
	/**
	 * Parses the "^"-separated contact data: groups come before the "^^^^^"
	 * separator, contact records after it.
	 */
	private void parseContacts(String contactsData) 
	{
		Group group;
		ContactRecord record;
		String name, phone, email, type, address;
		
		Vector groups = contactGroups;
		Vector contacts = contactEntries;
		
		// Example "G^1^Ann^^^^^^Ann^5551234567^x^1^Main St^": the separator is found at 7, so
		// groupData is "G^1^Ann^" and index moves by 6 to 13, where the records start; with no
		// groups the data opens with "^^^^^", index is 0 and only 5 chars are skipped.
		int index = contactsData.indexOf("^^^^^");
		int end;
		
		if (index > 2) {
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
				// Each group is a name, a member count, then that many names, every field ending
				// in '^'; a count that is not a number throws NumberFormatException.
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
		
		
		// Records are read only when more than 6 chars follow the separator; each needs five
		// '^'-terminated fields, and the type field must parse as an int.
		if ((contactsData.length()-index) > 6) {
			String recordData = contactsData.substring(index, contactsData.length());
			int recordIndex = 0;
			int recordEnd;
			
			do {
				// The inner loop reads up to four records per pass and the outer loop repeats
				// until recordData is used up, so together they read every record.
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
					
					// Members already swapped for a ContactRecord are skipped, so each name string
					// is replaced at most once.
					if (!(object instanceof String)) {
						continue;
					}
					
					String member = (String) object;
					
					if (member.equals(record.getName())) {
						// The name moves to the end as a record; leaving this group at once keeps
						// the enumeration from reading the shifted vector, and the record may
						// still join other groups.
						groupEntries.removeElement(member);
						groupEntries.addElement(record);
						continue traverseGroups;
					}
				}
			}
		}
	}

	public final Vector getContactEntries() 
	{
		return contactEntries;
	}
	
	public final Vector getContactGroups() 
	{
		return contactGroups;
	}
	
	public final void onResponse(HttpConnection connection) throws IOException 
    {
		// Without this header nothing is parsed and both vectors stay as they were.
		String contacts = connection.getHeaderField("X-Velletia-Ok-Get-Contacts");
		
		if (contacts != null) {
			parseContacts(contacts);
		}		
    }
    
    public final void onResult(int statusCode, StringBuffer result, boolean error) 
	{
		// Successful results need no action here; a 401 marks the profile outdated and shows
		// UpdateScreen.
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
				if (listener instanceof ContactListScreen) {
					((ContactListScreen) listener).showError = error;
					((ContactListScreen) listener).statusCode = statusCode;
					((ContactListScreen) listener).message = result.toString();
					((ContactListScreen) listener).repaint();
				}
			}			
		}
	}
	
	public final void run() 
	{
		try {						
			// onStart comes before the post and onFinish after it returns; any exception skips
			// onFinish and reaches onError with its message, which may be null.
			listener.onStart(this);
			StringBuffer dataBuf = new StringBuffer();
			UserProfile profile = UserProfile.getInstance();

			String password = profile.getPassword();
			String ID = profile.getUserId();
			String encryptedId = CipherUtil.encryptToBase64( password, ID, CipherUtil.AES_KEY_SIZE);
				
			sender.appendParameter( dataBuf, "VelletiaIDEn", encryptedId);
			// The length and plain VelletiaID come from the constructor's accountID, while the
			// encrypted value is the profile's user ID keyed by its password.
			sender.appendParameter( dataBuf, "VelletiaIDEnLength", velletiaId.length() + "");
			sender.addParameter( dataBuf, "VelletiaID", velletiaId);
			sender.appendParameter( dataBuf, "Version", Velletia.version);			
			sender.post( contactsUrl, dataBuf.toString());
			listener.onFinish(this);
		}
		catch (Exception e) {
			e.printStackTrace();	
			listener.onError(this, e.getMessage());
		}
	}
}
