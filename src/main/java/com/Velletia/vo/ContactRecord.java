/*
 * Holds one saved contact and stores it in the MIDP record store named "contacts". Each record is
 * serialized as an int record id, a long save time, an int type and five UTF strings in the order
 * name, phone, email, address, organization. save writes this layout, and readRecord and loadAll
 * decode it, skipping the time. The static methods open and close the store themselves, except
 * readRecord, which uses a store the caller opened. A recordId of 0 marks an instance that was
 * never saved, and save chooses between adding and overwriting on that value.
 */
package com.Velletia.vo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class ContactRecord {

    /**
     * These defaults remain in any field that a truncated record fails to fill during decoding:
     * type 1, a single-space name, empty strings, unchecked and recordId 0.
     */
    public ContactRecord()
    {
        type = 1;
        this.name = " ";
        this.phone = "";
        this.address = "";
        this.organization = "";
        this.email = "";
        this.checked = false;
        this.recordId = 0;
    }

    /**
     * Null-safe. Failures are printed and swallowed, so callers cannot tell whether the close
     * succeeded.
     */
    public static final synchronized void closeStore(RecordStore recordstore) {
        if (recordstore == null) {
            return;
        }
        try {
            recordstore.closeRecordStore();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Any RecordStoreException is ignored, including the one thrown when the store does not exist
     * or is still open.
     */
    public static final synchronized void deleteStore() {
        try {
            RecordStore.deleteRecordStore("contacts");
        } catch (RecordStoreException exception) {
        }
    }

    /**
     * Opens and closes the store on each call. The store is left untouched when it has no records,
     * and an unknown recordId is printed and ignored.
     */
    public static final synchronized void deleteRecord(int recordId) {
        RecordStore store = openStore();
        try {
            if (store.getNumRecords() < 1) {
                closeStore(store);
                return;
            }
        } catch (RecordStoreNotOpenException exception) {
            exception.printStackTrace();
        }
        try {
            store.deleteRecord(recordId);
        } catch (InvalidRecordIDException invalidrecordidexception) {
            invalidrecordidexception.printStackTrace();
        } catch (RecordStoreNotOpenException recordstorenotopenexception) {
            recordstorenotopenexception.printStackTrace();
        } catch (RecordStoreException recordstoreexception) {
            recordstoreexception.printStackTrace();
        }

        closeStore(store);
    }

    /**
     * Returns null when the record cannot be read, with no message for an unknown id. If the bytes
     * end early, the IOException is printed and a partly filled record is returned, with
     * constructor defaults in the rest.
     */
    public static final synchronized ContactRecord readRecord(RecordStore store, int recordid) {
        byte[] data = null;
        try {
            data = store.getRecord(recordid);
        } catch (InvalidRecordIDException invalidrecordidexception) {
        } catch (RecordStoreNotOpenException recordstorenotopenexception) {
            recordstorenotopenexception.printStackTrace();
        } catch (RecordStoreException recordstoreexception) {
            recordstoreexception.printStackTrace();
        }
        if (data == null) {
            return null;
        }
        ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(data);
        DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
        ContactRecord contactrecord = new ContactRecord();
        try {
            contactrecord.setRecordId(datainputstream.readInt());
            // Skips the save time written by save; the object does not keep it.
            datainputstream.readLong();
            contactrecord.setType(datainputstream.readInt());
            contactrecord.setName(datainputstream.readUTF());
            contactrecord.setPhone(datainputstream.readUTF());
            contactrecord.setEmail(datainputstream.readUTF());
            contactrecord.setAddress(datainputstream.readUTF());
            contactrecord.setOrganization(datainputstream.readUTF());
            datainputstream.close();
        } catch (IOException ioexception) {
            ioexception.printStackTrace();
        }
        return contactrecord;
    }

    public final String getAddress() {
        return address;
    }

    public final String getEmail() {
        return email;
    }

    public final int getType() {
        return type;
    }

    public final String getName() {
        return name;
    }

    public final String getPhone() {
        return phone;
    }

    public final int getRecordId() {
        return recordId;
    }

    /**
     * Not persisted: save and both decoders ignore it, so a loaded record is always unchecked.
     */
    public final boolean isChecked() {
        return checked;
    }

    /**
     * Returns null, not an empty Vector, when the store has no records, after closing it. Callers
     * must test for null.
     */
    public static final synchronized Vector loadAll() {
        RecordStore store = openStore();
        int num = 0;
        try {
            num = store.getNumRecords();
            if (num < 1) {
                store.closeRecordStore();
                return null;
            }
        } catch (RecordStoreNotOpenException exception) {
            exception.printStackTrace();
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        Vector records = new Vector();
        RecordEnumeration re = null;
        try {
            // With no filter or comparator, records come back in the order the record store
            // chooses, which need not be by id.
            re = store.enumerateRecords(null, null, true);
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
        }
        while (re.hasNextElement()) {
            byte[] data = null;
            try {
                data = re.nextRecord();
            } catch (InvalidRecordIDException e) {
                e.printStackTrace();
            } catch (RecordStoreNotOpenException e1) {
                e1.printStackTrace();
            } catch (RecordStoreException e1) {
                e1.printStackTrace();
            }

            // Same layout and defaults as readRecord.
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(data);
            DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
            ContactRecord contactrecord = new ContactRecord();
            try {
                contactrecord.setRecordId(datainputstream.readInt());
                datainputstream.readLong();
                contactrecord.setType(datainputstream.readInt());
                contactrecord.setName(datainputstream.readUTF());
                contactrecord.setPhone(datainputstream.readUTF());
                contactrecord.setEmail(datainputstream.readUTF());
                contactrecord.setAddress(datainputstream.readUTF());
                contactrecord.setOrganization(datainputstream.readUTF());
                datainputstream.close();
            } catch (IOException ioexception) {
                ioexception.printStackTrace();
            }

            records.addElement(contactrecord);
        }
        // Releases the enumeration, which was kept updated against the store, before the store is
        // closed.
        re.destroy();
        closeStore(store);

        return records;
    }

    /**
     * Creates the store if it does not exist and returns null if it cannot be opened. The record
     * store counts opens, so each successful open needs a matching close.
     */
    public static final synchronized RecordStore openStore() {
        RecordStore recordstore = null;
        try {
            recordstore = RecordStore.openRecordStore("contacts", true);
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
        return recordstore;
    }

    /**
     * Example: a new record whose store reports 5 as the next id writes 5 as its first int, adds
     * the record and takes recordId 5. The next save then overwrites record 5 through setRecord.
     * If adding or setting fails, nextId is reset, so recordId stays as it was.
     */
    public final synchronized void save() {
        RecordStore recordstore = openStore();
        int nextId = 0;
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
        try {
            if (this.recordId == 0) {
                nextId = recordstore.getNextRecordID();
                dataoutputstream.writeInt(nextId);
            } else {
                dataoutputstream.writeInt(this.recordId);
            }
            // The save time is written to keep the layout, but it is discarded when read.
            dataoutputstream.writeLong(System.currentTimeMillis());
            dataoutputstream.writeInt(type);
            dataoutputstream.writeUTF(name);
            dataoutputstream.writeUTF(phone);
            dataoutputstream.writeUTF(email);
            dataoutputstream.writeUTF(address);
            dataoutputstream.writeUTF(organization);
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        byte[] data = bytearrayoutputstream.toByteArray();
        try {
            if (this.recordId == 0) {
                recordstore.addRecord(data, 0, data.length);
            } else {
                recordstore.setRecord(this.recordId, data, 0, data.length);
            }
        } catch (RecordStoreException recordstoreexception) {
            recordstoreexception.printStackTrace();
            nextId = 0;
        }
        if (nextId != 0) {
            this.recordId = nextId;
        }
        closeStore(recordstore);

    }

    public final void setAddress(String argAddress) {
        this.address = argAddress;
    }

    public final void setEmail(String argEmail) {
        this.email = argEmail;
    }

    public final void setType(int argType) {
        this.type = argType;
    }

    public final void setName(String argName) {
        this.name = argName;
    }

    public final void setPhone(String argPhone) {
        this.phone = argPhone;
    }

    public final void setOrganization(String argOrganization) {
        this.organization = argOrganization;
    }

    public final void setRecordId(int argRecordId) {
        this.recordId = argRecordId;
    }

    public final void setChecked(boolean checked_state) {
        this.checked = checked_state;
    }

    private int type;
    private String name;
    private String phone;
    private String email;
    private String address;
    private String organization;
    private int recordId = 0;
    private boolean checked;
}
