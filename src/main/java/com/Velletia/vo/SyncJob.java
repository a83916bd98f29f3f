/*
 * Mutable holder for one sync task. It keeps a label, title, detail, numeric id and status, an
 * optional ContactRecord, and a list of ContactRecord items, plus public message and unsaved
 * fields. It only stores values, which callers set and read through the accessors.
 */
package com.Velletia.vo;

import java.util.Vector;

public final class SyncJob {

    public final String getLabel() {
        return label;
    }

    public SyncJob()
    {
        label = null;
        status = 0;
        record = null;
        detail = null;
        items = null;
        message = null;
        unsaved = false;
        title = "";
    }

    public final int getStatus() {
        return status;
    }

    /**
     * Returns the live Vector, not a copy. It is null until addItem or setItems supplies one.
     */
    public final Vector getItems() {
        return items;
    }

    public final ContactRecord getRecord() {
        return record;
    }

    public final String getTitle() {
        return title;
    }

    public final String getDetail() {
        return detail;
    }

    public final int getId() {
        return id;
    }

    public final void setLabel(String _label) {
        this.label = _label;
    }

    public final void setStatus(int _status) {
        this.status = _status;
    }

    /**
     * Adds an item and sets the status to 3.
     */
    public final void addItem(ContactRecord data) {
        // The Vector is created on first use, so an instance never given items keeps items null.
        status = 3;
        if (items == null) {
            items = new Vector();
        }
        items.addElement(data);
    }

    public final void setItems(Vector _items) {
        this.items = _items;
    }

    public final void setRecord(ContactRecord _record) {
        this.record = _record;
    }

    public final void setTitle(String _title) {
        this.title = _title;
    }

    public final void setDetail(String _detail) {
        this.detail = _detail;
    }

    public final void setId(int _id) {
        this.id = _id;
    }

    private ContactRecord record;
    private String title;
    private String detail;
    /**
     * Stays -1 until setId is called.
     */
    private int id = -1;
    private int status;
    private Vector items;
    private String label;

    public String message;
    public boolean unsaved = false;
}
