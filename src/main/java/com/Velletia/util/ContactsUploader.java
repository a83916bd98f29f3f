/*
 * Uploads the user's groups and contacts to a server on a separate thread. The constructor
 * flattens both vectors into one caret-delimited string. run builds a form body with an encrypted
 * user id, the plain id, the app version and that string, posts it through an HttpPoster, and
 * reports start, finish or an exception to the owning ThreadListener. onResult handles error
 * responses: a 401 marks the profile outdated and shows an update screen, and other errors are
 * written to a ContactListScreen owner.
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

public final class ContactsUploader extends Thread implements ResponseListener
{
  // @param theContacts The ContactRecord vector containing the records we want to save on the server.
  public ContactsUploader(ThreadListener theOwner, String theId, Vector theGroups, Vector theContacts)
  {
    owner      = theOwner;
    velletiaId   = theId;
    // The payload is built once here, so changes to the vectors after construction are not
    // uploaded.
    contactsData = buildPayload(theGroups, theContacts);
    request    = new HttpPoster(this);
  }

  public final void onResponse(HttpConnection conn) throws IOException
  {
  }

  public final void onResult(int statusCode, StringBuffer response, boolean isError)
  {
    // Only error results are handled; a successful result changes nothing here.
    if(isError)
    {
      // Check if the request was rejected because this version is outdated
      if (statusCode == 401)
      {
        // The outdated flag is saved before the update screen replaces the display, and the method
        // returns without notifying the owner.
        UserProfile.getInstance().outdated = true;
        UserProfile.getInstance().save();

        UpdateScreen us = new UpdateScreen();
        Velletia.instance.display.setCurrent(us);
        return;
      }

      // Other errors are copied into the screen's fields and the screen is repainted; owners of
      // other types are not told.
      if(owner instanceof ContactListScreen)
      {
        ((ContactListScreen)owner).showError  = isError;
        ((ContactListScreen)owner).statusCode = statusCode;
        ((ContactListScreen)owner).message    = response.toString();
        ((ContactListScreen)owner).repaint();
      }
    }
  }

  public final void run()
  {
    try
    {
      owner.onStart(this);

      StringBuffer    content = new StringBuffer();
      UserProfile     user      = UserProfile.getInstance();
      // CipherUtil encrypts the user id, keyed by the user's password at CipherUtil's AES key
      // size, and returns it Base64-encoded.
      String          velletiaIdEn = CipherUtil.encryptToBase64(user.getPassword(), user.getUserId(), CipherUtil.AES_KEY_SIZE);
      request.appendParameter(content, "VelletiaIDEn", velletiaIdEn);
      // This length is taken from the plain velletiaId, not from the encrypted string.
      request.appendParameter(content, "VelletiaIDEnLength", "" + velletiaId.length());
      request.addParameter(content, "VelletiaID", velletiaId);
      request.appendParameter(content, "Version", Velletia.version);
      request.addParameter(content, "contacts", contactsData);

      request.post(url, content.toString());

      // onFinish is reached whenever post returns without throwing, whatever status reached
      // onResult.
      owner.onFinish(this);
    }
    catch(Exception e)
    {
      // Any exception from onStart, building the body or posting ends here, and only its message
      // is passed on.
      owner.onError(this, e.getMessage());
    }
  }

  /**
   * Groups become name^size^member names^, then "^^^^^" ends the group part, then each contact is
   * name^phone^email^type^address^. For example, group Work with Ann and Bob gives
   * "Work^2^Ann^Bob^".
   */
  private String buildPayload(Vector groups, Vector contacts)
  {
    StringBuffer res = new StringBuffer();
    Group g;
    ContactRecord rec;

    // convert the groups vector to the posting format
    for(Enumeration gro = groups.elements();gro.hasMoreElements();)
    {
      // the group name
      g = (Group)gro.nextElement();
      res.append(g.getName()).append('^');

      // now the group size
      res.append(g.getMembers().size()).append('^');
      // last the names in the group
      for(Enumeration nam = g.getMembers().elements();nam.hasMoreElements();)
        res.append((((ContactRecord)nam.nextElement())).getName()).append('^');
    }

    // mark the end of the groups part
    res.append("^^^^^");

    // convert the contacts to the upload format
    for(Enumeration con = contacts.elements();con.hasMoreElements();)
    {
      rec = (ContactRecord)con.nextElement();

      res.append(rec.getName()).append('^');
      res.append(rec.getPhone()).append('^');
      res.append(rec.getEmail()).append('^');
      res.append(rec.getType()).append('^');
      res.append(rec.getAddress()).append('^');
    }

    return res.toString();
  }

  String       url = "http://www.service.example:80/mobile/setcontacts.php";
  String       velletiaId;
  ThreadListener    owner = null;

  String       contactsData;
  HttpPoster   request = null;
}
