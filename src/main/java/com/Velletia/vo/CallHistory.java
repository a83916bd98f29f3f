package com.Velletia.vo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Single shared history of at most 10 jobs, newest at slot 0. Slot i is persisted as record i + 1
 * of the "callhistory" store.
 */
public final class CallHistory
{
	private static CallHistory instance = null;
	
	// The contact recordstore
	private RecordStore contactStore;

	// The call history recordstore name
	private String storeName = "callhistory";
	
	private RecordStore historyStore = null;
	
	// The stored calls
	private SyncJob records[];
	 
	// The number of stored calls
	private int count = 0; 
	
	private CallHistory()
	{
		contactStore = null;
		
		// The array length is the history limit; addCall and load both cap count at it.
		records = new SyncJob[10];
	}
	
	/**
	 * Shifts existing jobs up one slot, puts the new job at slot 0, caps count and rewrites the
	 * whole store. With 3 jobs, slots 0 to 2 move to 1 to 3 and count becomes 4.
	 */
	public final void addCall(SyncJob job)
	{
		if (count > records.length)
			count = records.length;
		
		// Shift up records
		for (int i = count - 1; i >= 0; i--)
		{
			// When all 10 slots are in use, the oldest job (last slot) is dropped.
			if (i + 1 != records.length)
				records[i + 1] = records[i];
		}
		
		records[0] = job;
		
		count++;
		
		if (count > records.length)
			count = records.length;
		
		this.save();
	}
	
	private synchronized void releaseStore()
	{
		ContactRecord.closeStore(contactStore);
		contactStore = null;
	}
	
	private synchronized void closeStore()
	{
		if (historyStore != null)
		{
			try
			{
				historyStore.closeRecordStore();
			}
			catch(RecordStoreNotOpenException rsnoe)
			{
				rsnoe.printStackTrace();
			}
			catch(RecordStoreException rse)
			{
				rse.printStackTrace();
			}
			
			historyStore = null;
		}
	}
	
	public final SyncJob getCall(int i)
	{
		return records[i];
	}
	
	/**
	 * Opens the contact store, reads one contact and releases the store again for every member
	 * looked up.
	 */
	private synchronized ContactRecord loadMember(int index)
	{
		ensureStore();
		
		ContactRecord rec = ContactRecord.readRecord(contactStore, index);
		
		releaseStore();
		
		return rec;
	}
	
	public static final CallHistory getInstance()
	{
		if (instance == null)
			instance = new CallHistory(); 
		
		return instance;
	}
	
	public final int getCount()
	{
		return count;
	}	
	
	/**
	 * Reads records 1..count into slots 0..count-1, which relies on save keeping record ids equal
	 * to position + 1. Status decides the payload: 1 is a contact id, 3 is a count plus contact
	 * ids, 4 is detail plus title, 5 is message plus title.
	 */
	public final synchronized void load()
	{
		this.openStoreIfNeeded();
		
		try
		{
			count = historyStore.getNumRecords();
			
			// Check for empty record store
			if (count < 1)
			{
				return;
			}
			
			if (count > records.length)
			{
				count = records.length;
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
		
		// Read records
		for (int i = 0; i < count; i++)
		{
			byte[] bytes = null;
			
			try
			{
				bytes = historyStore.getRecord(i + 1);
			}
			catch(InvalidRecordIDException irie)
			{
				irie.printStackTrace();
			}
			catch(RecordStoreNotOpenException rsnoe)
			{
				rsnoe.printStackTrace();
			}
			catch(RecordStoreException rse)
			{
				rse.printStackTrace();
			}
						
			ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
			DataInputStream dis = new DataInputStream(bais);
		
			SyncJob rec = new SyncJob();
			
			try
			{
				// Read the id
				rec.setId(dis.readInt());
				
				// Read the unsaved attribute
				rec.unsaved = dis.readBoolean();
				
				// Read in the name
				rec.setLabel(dis.readUTF());
				
				// Read in the status
				int stat = dis.readInt();
				
				rec.setStatus(stat);
				
				// Switch on the status
				switch (stat)
				{
					// Single contact
					case 1:
					
						// Load member
						ContactRecord c = loadMember(dis.readInt());
						
						// Check for no contact
						if (c == null)
						{
							// The slot is emptied here and closed up after the loop.
							records[i] = null;
							continue; 
						}
						
						// Set the contact
						rec.setRecord(c);
					
						break;
					
					// Contact group
					case 3:
						
						// Read in members length 
						int len = dis.readInt();
						
						// Read in values
						for (int x = 0; x < len; x++)
						{
							// Load member
							ContactRecord c3 = loadMember(dis.readInt());
							
							// Check for no contact
							if (c3 == null)
							{
								// A missing group member is dropped on its own; the job is kept
								// with the rest.
								continue; 
							}
							
							// Add to job
							rec.addItem(c3);
						}
						
					break;
					
					case 4:
						
						// Read in the detail
						rec.setDetail(dis.readUTF());
						
						rec.setTitle(dis.readUTF());
					
					break;
					
					case 5:
					
						// Read in the message
						rec.message = dis.readUTF();
						
						rec.setTitle(dis.readUTF());
					
					break;
				}
				
				dis.close();
			}
			catch(IOException ioe)
			{
				ioe.printStackTrace();
			}
			
			records[i] = rec;
		}
		
		// Close the store
		closeStore();
		
		// Remove any skipped records
		for (int i = 0; i < count; i++)
		{
			// Null slots are closed up by shifting later jobs down, and i-- re-checks the job that
			// moved in. For example, [A, null, B] with count 3 becomes [A, B] with count 2.
			if (records[i] == null)
			{
				for (int x = i + 1; x < count; x++)
				{
					records[x - 1] = records[x];
				}
				
				count--; 
				
				i--;
			}
		}
	}
	
	private synchronized void ensureStore()
	{
		if (contactStore == null)
			contactStore = ContactRecord.openStore();
	}
	
	private synchronized void openStoreIfNeeded()
	{
		if (historyStore == null)
		{
			try
			{ 
				historyStore = RecordStore.openRecordStore(storeName, true);
			}
			catch(RecordStoreException rse)
			{
				rse.printStackTrace();
			}
		}
	}
	
	/**
	 * Rewrites every slot in order. Position i + 1 becomes both the stored id and the record
	 * id. Ids up to the existing record count are overwritten and later ones are added, so with 3
	 * stored and count 4, ids 1 to 3 are set and 4 is added.
	 */
	public final synchronized void save()
	{
		this.openStoreIfNeeded();
		
		int recordCount = 0;
		
		try
		{
			recordCount = historyStore.getNumRecords();
		}
		catch(RecordStoreNotOpenException rsnoe)
		{
			rsnoe.printStackTrace();
		}
		
		for (int i = 0; i < count; i++)
		{
			SyncJob rec = records[i];
			
			// Save to stream
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			
			try
			{ 
				// Set the id
				rec.setId(i + 1);
				
				// Write the id
				dos.writeInt(rec.getId());
				
				// Write out the unsaved attribute
				dos.writeBoolean(rec.unsaved);
					
				// Write out the label
				String label = rec.getLabel();
				
				if (label == null)
				{
					// A job without a label gets the save time. Month is +1 because Calendar.MONTH
					// counts from zero, and no field is zero-padded, so minute 5 shows as "5".
					Calendar calendar = Calendar.getInstance();
					
					StringBuffer sb = new StringBuffer();
					
					sb.append(calendar.get(Calendar.YEAR)); 
					sb.append('/');
					sb.append(calendar.get(Calendar.MONTH) + 1);
					sb.append('/');
					sb.append(calendar.get(Calendar.DAY_OF_MONTH)); 
					sb.append(' ');
					sb.append(calendar.get(Calendar.HOUR_OF_DAY)); 
					sb.append(':');
					sb.append(calendar.get(Calendar.MINUTE));
					
					rec.setLabel(sb.toString());
				}
				
				dos.writeUTF(rec.getLabel());
				
				// Write the status
				int stat = rec.getStatus();
				
				dos.writeInt(stat);
				
				// Write the job
				switch (stat)
				{
					// Single contact
					case 1:
					
						// Write the contact id
						dos.writeInt(rec.getRecord().getRecordId());
					
					break;
					
					// Contact group
					case 3:						
						
						// Write length
						Vector items = rec.getItems(); 
						
						dos.writeInt(items.size());
						
						// Write values
						Enumeration e = items.elements();
						
						while (e.hasMoreElements())
						{
							// Write contact id
							ContactRecord c3 = (ContactRecord)e.nextElement();	
							
							dos.writeInt(c3.getRecordId());
						}

					break;
					
					
					case 4:
					
						// Write out the detail
						dos.writeUTF(rec.getDetail());
						
						dos.writeUTF(rec.getTitle());
					
					break;
					
					case 5:
						
						// Write out the message
						dos.writeUTF(rec.message);
						
						dos.writeUTF(rec.getTitle());
					
					break;
				}
				
				// Close stream
				dos.close();
			}
			catch(IOException ioe)
			{
				ioe.printStackTrace();
			}
			
			byte[] data = baos.toByteArray();
			
			try
			{
				// Save the record
				int id = rec.getId(); 
				
				if (id > recordCount)
				{
					historyStore.addRecord(data, 0, data.length);
				}
				else
				{
					historyStore.setRecord(id, data, 0, data.length);
				}
			}
			catch(RecordStoreException rse)
			{
				rse.printStackTrace();
			}
			
			try
			{
				// Close the stream
				baos.close();
			}
			catch(IOException ioe)
			{
				ioe.printStackTrace();
			}
		}
		
		// Close the store
		closeStore();
	}
}
