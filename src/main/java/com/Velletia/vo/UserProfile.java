/*
 * Keeps the user's profile in memory as one shared instance and persists it as a single record in
 * the record store named "myprofile". load and save each open the store, read or write record 1 in
 * a fixed field order, and close it again; the store field is non-null only between those steps.
 * save writes the version, three flags, user id, primary phone, password, current callback and
 * balance. It then writes the callback number list with its count first, and finally signedIn.
 * load reads the fields back in the same order.
 */
package com.Velletia.vo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class UserProfile {

    public int version = 0;
    public int callbackCount = 0;
    public boolean outdated = false;
    public boolean countryHintShown = false;
    private String userId = null;
    private String primaryPhone = null;
    private String password = null;

    /**
     * Filled by load from the stored count and strings. load appends without clearing, so a second
     * load adds the numbers again.
     */
    public Vector callbackNumbers = new Vector();

    /**
     * LoginThread sets this after a successful login response. It is persisted as the last field
     * of the record.
     */
    public boolean signedIn = false;
    public boolean verified = false;

    private String region;
    private String currentCallback;

    private int balance = 0;
    private static UserProfile instance = null;
    String storeName = "myprofile";
    /**
     * Open only inside load and save. openStore reuses it when it is already set, and closeStore
     * resets it to null.
     */
    private RecordStore store = null;

    /**
     * singleton
     */
    private UserProfile() {
        version = 0;
        primaryPhone = "";
        password = "";
        userId = "";
        region = "";
        currentCallback = "";
        balance = 0;
        signedIn = false;
    }

    /**
     * Closes the store, deleting it when it holds no records.
     */
    private void closeStore() {
        if (store == null) {
            return;
        }
        try {
            // An empty store is deleted, so a later save recreates it. Its first added record then
            // gets id 1, the id that load and save address.
            if (store.getNumRecords() == 0) {
                String name = store.getName();
                store.closeRecordStore();
                RecordStore.deleteRecordStore(name);
            } else {
                store.closeRecordStore();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        store = null;
    }

    public final int getBalance() {
        return balance;
    }

    public final String getCurrentCallback() {
        return currentCallback;
    }

    /**
     * singleton
     */
    public static final UserProfile getInstance() {
        // Created on the first call and returned unchanged on later calls.
        if (instance == null) {
            instance = new UserProfile();
        }
        return instance;
    }

    public final String getRegion() {
        return region;
    }

    public final String getPassword() {
        return password;
    }

    public final String getPrimaryPhone() {
        return primaryPhone;
    }

    public final String getUserId() {
        return userId;
    }

    /**
     * When the store is empty, the fields keep their constructor values. Read failures are
     * printed, and fields read before a failure keep their new values.
     */
    public final synchronized void load() {
        int num = 0;
        byte[] data;
        DataInputStream datainputstream;

        openStore(storeName);

        try {
            num = store.getNumRecords();
            if (num < 1) {
                closeStore();
                return;
            }
        } catch (RecordStoreNotOpenException exception) {
            exception.printStackTrace();
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        // num is reused as the count of callback numbers stored in the record.
        num = 0;
        try {
            data = store.getRecord(1);
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(data);
            datainputstream = new DataInputStream(bytearrayinputstream);
            version = datainputstream.readInt();
            verified = datainputstream.readBoolean();
            outdated = datainputstream.readBoolean();
            countryHintShown = datainputstream.readBoolean();
            userId = datainputstream.readUTF();
            primaryPhone = datainputstream.readUTF();
            password = datainputstream.readUTF();
            currentCallback = datainputstream.readUTF();
            balance = datainputstream.readInt();

            num = datainputstream.readInt();
            for (int i = 0; i < num; i++) {
                callbackNumbers.addElement(datainputstream.readUTF());
            }

            signedIn = datainputstream.readBoolean();
            datainputstream.close();
        } catch (RecordStoreException exception) {
            exception.printStackTrace();
        } catch (IOException exception) {
            exception.printStackTrace();
        }
        closeStore();
    }

    private void openStore(String name) {
        try {
            if (store == null) {
                store = RecordStore.openRecordStore(name, true);
            }
        } catch (RecordStoreException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Writes record 1, adding it when the store is empty and overwriting it otherwise.
     */
    public final synchronized void save() {
        DataOutputStream dataoutputstream;
        openStore(storeName);

        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        dataoutputstream = new DataOutputStream(bytearrayoutputstream);
        try {
            dataoutputstream.writeInt(version);

            dataoutputstream.writeBoolean(verified);
            dataoutputstream.writeBoolean(outdated);
            dataoutputstream.writeBoolean(countryHintShown);
            dataoutputstream.writeUTF(userId);
            dataoutputstream.writeUTF(primaryPhone);
            dataoutputstream.writeUTF(password);
            // An empty callback falls back to primaryPhone. The field itself is changed, not only
            // the value written.
            if ((currentCallback == null) || (currentCallback.length() == 0)) {
                currentCallback = primaryPhone;
            }
            dataoutputstream.writeUTF(currentCallback);
            dataoutputstream.writeInt(balance);

            // The count goes first so load knows how many strings follow.
            dataoutputstream.writeInt(callbackNumbers.size());
            for (int i = 0; i < callbackNumbers.size(); i++) {
                dataoutputstream.writeUTF((String)callbackNumbers.elementAt(i));

            }
            dataoutputstream.writeBoolean(signedIn);
            dataoutputstream.close();
        } catch (IOException exception) {
            exception.printStackTrace();
        }
        byte[] data = bytearrayoutputstream.toByteArray();

        try {
            if (store.getNumRecords() < 1) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (RecordStoreException exception) {
            exception.printStackTrace();
        }

        try {
            bytearrayoutputstream.close();
        } catch (IOException exception) {
            exception.printStackTrace();
        }

        closeStore();
    }

    public final void setBalance(int argBalance) {
        this.balance = argBalance;
    }

    public final void setCurrentCallback(String argCurrentCallback) {
        this.currentCallback = argCurrentCallback;
    }

    public final void setPassword(String argPassword) {
        this.password = argPassword;
    }

    public final void setPrimaryPhone(String argPrimaryPhone) {
        this.primaryPhone = argPrimaryPhone;
    }

    public final void setUserId(String argUserId) {
        this.userId = argUserId;
    }

}
