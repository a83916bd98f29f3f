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
    public int syncCount = 0;
    public boolean enabled = false;
    public boolean autoSync = false;
    private String userId = null;
    private String name = null;
    private String email = null;

    public Vector recentItems = new Vector();

    public boolean dirty = false;
    public boolean verified = false;

    private String region;
    private String nickname;

    private int mode = 0;
    private static UserProfile instance = null;
    String storeName = "myprofile";
    private RecordStore store = null;

    /**
     * singleton
     */
    private UserProfile() {
        version = 0;
        name = "";
        email = "";
        userId = "";
        region = "";
        nickname = "";
        mode = 0;
        dirty = false;
    }

    /**
     * Closes the store, deleting it when it holds no records.
     */
    private void closeStore() {
        if (store == null) {
            return;
        }
        try {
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

    public final int getMode() {
        return mode;
    }

    public final String getNickname() {
        return nickname;
    }

    /**
     * singleton
     */
    public static final UserProfile getInstance() {
        if (instance == null) {
            instance = new UserProfile();
        }
        return instance;
    }

    public final String getRegion() {
        return region;
    }

    public final String getEmail() {
        return email;
    }

    public final String getName() {
        return name;
    }

    public final String getUserId() {
        return userId;
    }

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

        num = 0;
        try {
            data = store.getRecord(1);
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(data);
            datainputstream = new DataInputStream(bytearrayinputstream);
            version = datainputstream.readInt();
            verified = datainputstream.readBoolean();
            enabled = datainputstream.readBoolean();
            autoSync = datainputstream.readBoolean();
            userId = datainputstream.readUTF();
            name = datainputstream.readUTF();
            email = datainputstream.readUTF();
            nickname = datainputstream.readUTF();
            mode = datainputstream.readInt();

            num = datainputstream.readInt();
            for (int i = 0; i < num; i++) {
                recentItems.addElement(datainputstream.readUTF());
            }

            dirty = datainputstream.readBoolean();
            datainputstream.close();
        } catch (RecordStoreException exception) {
            exception.printStackTrace();
        } catch (IOException exception) {
            exception.printStackTrace();
        }
        closeStore();
    }

    private void openStore(String argUserId) {
        try {
            if (store == null) {
                store = RecordStore.openRecordStore(argUserId, true);
            }
        } catch (RecordStoreException exception) {
            exception.printStackTrace();
        }
    }

    public final synchronized void save() {
        DataOutputStream datainputstream;
        openStore(storeName);

        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        datainputstream = new DataOutputStream(bytearrayoutputstream);
        try {
            datainputstream.writeInt(version);

            datainputstream.writeBoolean(verified);
            datainputstream.writeBoolean(enabled);
            datainputstream.writeBoolean(autoSync);
            datainputstream.writeUTF(userId);
            datainputstream.writeUTF(name);
            datainputstream.writeUTF(email);
            if ((nickname == null) || (nickname.length() == 0)) {
                nickname = name;
            }
            datainputstream.writeUTF(nickname);
            datainputstream.writeInt(mode);

            datainputstream.writeInt(recentItems.size());
            for (int i = 0; i < recentItems.size(); i++) {
                datainputstream.writeUTF((String)recentItems.elementAt(i));

            }
            datainputstream.writeBoolean(dirty);
            datainputstream.close();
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

    public final void setMode(int argMode) {
        this.mode = argMode;
    }

    public final void setNickname(String argNickname) {
        this.nickname = argNickname;
    }

    public final void setEmail(String argEmail) {
        this.email = argEmail;
    }

    public final void setName(String argName) {
        this.name = argName;
    }

    public final void setUserId(String argUserId) {
        this.userId = argUserId;
    }

}
