package com.Velletia.vo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * A group of contacts stored in the "groups" record store, one record per group: int id, long save
 * time, UTF name, int member count, then one contact record id per member.
 */
public final class Group {

	private Vector members;
	
	private Vector listedMembers;
	
	private boolean expanded;
	
	private String name;
	
	private int id = 0;
	
	private boolean selected;
	
	public Group()
	{
		name = null;
		
		members = null;
		
		selected = false;
		
		expanded = false;
		
		// Only listedMembers starts as an empty vector; members stays null until setMembers, so
		// getMembers and setSelected depend on it being set first.
		listedMembers = new Vector();
	}
	
	public static final synchronized void deleteStore()
	{
		try 
		{ 
			RecordStore.deleteRecordStore("groups");
		}
		catch (RecordStoreException rse) 
		{
			rse.printStackTrace();
		}
	}

	/**
	 * The id is the record store id of the group's record. Removing the last record also deletes
	 * the store itself.
	 */
	public static final synchronized void removeGroup(int id)
	{
		RecordStore rs = null;
		
		// Attempt to open store
		try
		{
			rs = RecordStore.openRecordStore("groups", true);
		}
		catch(RecordStoreException rse)
		{
			rse.printStackTrace();
		}
		
		// Check store
		try
		{
			if (rs.getNumRecords() < 1)
			{
				ContactRecord.closeStore(rs);
				return;
			}
		}
		catch (RecordStoreNotOpenException rsnoe)
		{
			rsnoe.printStackTrace();
		}
		
		// Delete record
		try
		{
			rs.deleteRecord(id);
		}
		catch(InvalidRecordIDException e)
		{
			e.printStackTrace();
		}
		catch (RecordStoreNotOpenException e)
		{
			e.printStackTrace();
		}
		catch (RecordStoreException e)
		{
			e.printStackTrace();
		}
		
		// Close store
		if (rs != null)
		{
			try
			{
				// deleteRecordStore needs the store closed, so the name is read and the store
				// closed first. The next open with create set to true makes a fresh empty store.
				if (rs.getNumRecords() == 0)
				{
					String closeName = rs.getName();
					
					rs.closeRecordStore();
					
					RecordStore.deleteRecordStore(closeName);
				}
				else
				{
					rs.closeRecordStore();
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	public final Vector getMembers()
	{
		return members;
	}
	
	public final Vector getListedMembers()
	{
		return listedMembers;
	}
	
	public final String getName()
	{
		return name;
	}
	
	public final int getId()
	{
		return id;
	}
	
	public final boolean isExpanded()
	{
		return expanded;
	}
	
	public final boolean isSelected()
	{
		return selected;
	}
	
	/**
	 * Returns null when the store holds no groups. Otherwise it returns one Group per record, with
	 * member ids resolved against the given contacts.
	 */
	public static final synchronized Vector loadGroups(Vector members)
	{
		RecordStore rs = null;
		
		// Attempt to open store
		try
		{
			rs = RecordStore.openRecordStore("groups", true);
		}
		catch(RecordStoreException rse)
		{
			rse.printStackTrace();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		// Check store
		try
		{
			if (rs.getNumRecords() < 1)
			{
				rs.closeRecordStore();
				return null;
			}
		}
		catch(RecordStoreNotOpenException rsnoe)
		{
			rsnoe.printStackTrace();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		// Build up Contact hashtable
		Hashtable contactMap = new Hashtable();
		
		// members must be a non-null vector of ContactRecord. Keying by record id matches what
		// save() writes for each member.
		Enumeration e = members.elements();
		
		while (e.hasMoreElements())
		{
			ContactRecord rec = (ContactRecord)e.nextElement();
			
			contactMap.put(new Integer(rec.getRecordId()), rec);
		}
		
		// Iterate through the records
		Vector groups = new Vector();
		
		RecordEnumeration records = null;
		
		try
		{
			// There is no filter and no comparator, so the groups come back in enumeration order,
			// not id order.
			records = rs.enumerateRecords(null, null, true);
		}
		catch(RecordStoreNotOpenException rsnoe)
		{
			rsnoe.printStackTrace();
		}
		
		while (records.hasNextElement())
		{
			byte[] bytes = null;
			
			try
			{
				bytes = records.nextRecord();
			}
			catch(InvalidRecordIDException e2)
			{
				e2.printStackTrace();
			}
			catch(RecordStoreNotOpenException e2)
			{
				e2.printStackTrace();
			}
			catch(RecordStoreException e2)
			{
				e2.printStackTrace();
			}
						
			ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
			DataInputStream dis = new DataInputStream(bais);
			
			Group g = new Group();
			
			try
			{
				// Read the id
				g.setId(dis.readInt());
				
				// Read and discard the save time
				dis.readLong();
				
				// Read the name
				g.setName(dis.readUTF());
				
				// Read in the number of members
				int len = dis.readInt();
				
				// Read in the members
				Vector gmembers = new Vector();
				
				// A stored id with no matching contact (one since deleted) is left out.
				for (int i = 0; i < len; i++)
				{
					// Read in the member reference
					int memberId = dis.readInt();
					
					// Get the contact
					ContactRecord c = (ContactRecord)contactMap.get(new Integer(memberId));
					
					if (c != null)
						gmembers.addElement(c);
				}
				
				g.setMembers(gmembers);
				
				dis.close();
			}
			catch(IOException ioe)
			{
				ioe.printStackTrace();
			}
			
			groups.addElement(g);
		}
		records.destroy();

		// Close the store
		if (rs == null)
		{
			return null;
		}

		try
		{
			// Close the store
			if (rs.getNumRecords() == 0)
			{
				String closeName = rs.getName();
				
				rs.closeRecordStore();
				
				RecordStore.deleteRecordStore(closeName);
			}
			else
			{
				rs.closeRecordStore();
			}
		}
		catch(Exception ee2)
		{
			ee2.printStackTrace();
		}
		
		return groups;
	}

	/**
	 * The read order in loadGroups must match this write order field for field.
	 */
	public final synchronized void save()
	{
		// Attempt to open store
		RecordStore rs = null;
		
		try
		{
			rs = RecordStore.openRecordStore("groups", true);
		}
		catch(RecordStoreException rse)
		{
			rse.printStackTrace();
		}
		
		int newId = 0;
		
		// Save to stream
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		
		try
		{
			// A new group takes the next record id
			if (id == 0)
			{
				// A group not yet saved writes the id addRecord is about to assign, so the record
				// holds its own id. For example, if the next id is 7, 7 is written and then added
				// as record 7.
				newId = rs.getNextRecordID();
				dos.writeInt(newId);
			}
			else
			{
				dos.writeInt(id);
			}
			
			// Write the save time
			dos.writeLong(System.currentTimeMillis());
			
			// name and members must be set before saving. A null name or a null members vector
			// throws, and the exception is not caught by the handlers below.
			dos.writeUTF(name);
			
			// Write the members
			int size = members.size();
			
			dos.writeInt(size);
			
			for (int i = 0; i < size; i++)
			{
				ContactRecord c = (ContactRecord)members.elementAt(i);
				
				dos.writeInt(c.getRecordId());
			}
		}
		catch(RecordStoreNotOpenException rsnoe)
		{
			rsnoe.printStackTrace();
		}
		catch(RecordStoreException rse)
		{
			rse.printStackTrace();
		}
		catch(IOException ioe)
		{
			ioe.printStackTrace();
		}
		
		byte[] data = baos.toByteArray();
		
		try
		{
			// Save the record
			if (id == 0)
				rs.addRecord(data, 0, data.length);
			else
				rs.setRecord(id, data, 0, data.length);
		}
		catch(RecordStoreException rse)
		{
			rse.printStackTrace();
			newId = 0;
		}
		
		// id changes only after the record is written, so the add/set choice above still sees 0
		// for a new group, and a failed add leaves it 0.
		if (newId != 0)
		{
			id = newId;
		}
		
		// Close the store
		if (rs == null)
		{
			return;
		}
		
		try
		{
			// Close the store
			if (rs.getNumRecords() == 0)
			{
				String closeName = rs.getName();
				
				rs.closeRecordStore();
				
				RecordStore.deleteRecordStore(closeName);
			}
			else
			{
				rs.closeRecordStore();
			}
		}
		catch(Exception ee2)
		{
			ee2.printStackTrace();
		}
	}
	
	public final void setMembers(Vector members)
	{
		this.members = members;
	}
	
	public final void setExpanded(boolean expanded)
	{
		this.expanded = expanded;
	}
	
	public final void setName(String name)
	{
		this.name = name;
	}
	
	public final void setId(int id)
	{
		this.id = id;
	}
	
	/**
	 * Selecting a group also checks every member, so members must not be null.
	 */
	public final void setSelected(boolean selected)
	{
		this.selected = selected;
		
		Enumeration e = members.elements();
		
		while (e.hasMoreElements())
		{
			ContactRecord c = (ContactRecord)e.nextElement();
			c.setChecked(selected);
		}
	}
}
