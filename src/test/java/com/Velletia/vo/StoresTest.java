/*
 * Saves records through the app's stores and reads them back from storage, with Phone.start run
 * once before the tests. Before each read-back, Phone.forget is called on the store's class, and
 * getInstance and load then build the copy under test. CallHistory, ContactRecord and Group data
 * stay in storage between tests, so each test deletes the contacts it saves, and the third reads
 * history counts relative to what is already there.
 */
package com.Velletia.vo;

import static com.Velletia.ui.Phone.*;
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** The record stores: what is saved is what a fresh load reads back. */
public class StoresTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        start();
    }

    static SyncJob numberCall(String number) {
        // Title and detail both hold the given text, so a reload can be checked through either
        // getter.
        SyncJob job = new SyncJob();
        job.setStatus(4);
        job.setDetail(number);
        job.setTitle(number);
        return job;
    }

    @Test
    public void callHistoryKeepsTheTenNewestAcrossARestart() throws Exception {
        CallHistory history = CallHistory.getInstance();
        // Eleven calls into a history that keeps ten, newest first: "call 11" sits at index 0,
        // "call 1" is dropped and "call 2" ends at index 9.
        for (int i = 1; i <= 11; i++) {
            history.addCall(numberCall("call " + i));
        }
        assertEquals(10, history.getCount());
        assertEquals("call 11", history.getCall(0).getTitle());
        assertEquals("the oldest is dropped", "call 2", history.getCall(9).getTitle());

        forget(CallHistory.class);
        CallHistory reloaded = CallHistory.getInstance();
        reloaded.load();
        assertEquals(10, reloaded.getCount());
        // getDetail is read here, unlike the titles above, so a second saved field is shown to
        // survive the reload.
        assertEquals("call 11", reloaded.getCall(0).getDetail());
        assertEquals("call 2", reloaded.getCall(9).getTitle());
    }

    @Test
    public void contactsAndGroupsRoundTripAndMembersResolveById() {
        ContactRecord ann = new ContactRecord();
        ann.setName("Ann");
        ann.setPhone("14155550123");
        ann.setEmail("ann@example.com");
        // A negative type is set to show a signed value survives the round trip.
        ann.setType(-1);
        ann.setAddress("office");
        ann.save();
        ContactRecord bob = new ContactRecord();
        bob.setName("Bob");
        bob.save();
        Group team = new Group();
        team.setName("Team");
        Vector members = new Vector();
        members.addElement(bob);
        team.setMembers(members);
        team.save();

        // The size of 2 holds only if no other test left contacts stored, which is why every test
        // here deletes its own.
        Vector contacts = ContactRecord.loadAll();
        assertEquals(2, contacts.size());
        ContactRecord loaded = named(contacts, "Ann");
        assertEquals("Ann 14155550123 ann@example.com -1 office", loaded.getName() + " " + loaded.getPhone() + " "
            + loaded.getEmail() + " " + loaded.getType() + " " + loaded.getAddress());
        // loadGroups resolves members against the vector it is given, so Bob's entry is the very
        // object from contacts, not a copy.
        Group group = (Group) Group.loadGroups(contacts).elementAt(0);
        assertEquals("Team", group.getName());
        assertSame(named(contacts, "Bob"), group.getMembers().elementAt(0));
        // Bob is removed from the vector only, not from storage, so the empty member list shows
        // lookup goes through the given vector and skips ids that are missing.
        contacts.removeElement(named(contacts, "Bob"));
        assertEquals("a member whose contact is gone is left out", 0,
            ((Group) Group.loadGroups(contacts).elementAt(0)).getMembers().size());

        ContactRecord.deleteRecord(ann.getRecordId());
        Group.removeGroup(team.getId());
        assertNull(named(ContactRecord.loadAll(), "Ann"));
        // With its only group removed, loadGroups returns null rather than an empty vector.
        assertNull(Group.loadGroups(ContactRecord.loadAll()));
        ContactRecord.deleteRecord(bob.getRecordId());
    }

    /**
     * Linear search by name that returns null when no contact matches; the deletion checks depend
     * on that null.
     */
    static ContactRecord named(Vector contacts, String name) {
        for (Object r : contacts) {
            if (((ContactRecord) r).getName().equals(name)) {
                return (ContactRecord) r;
            }
        }
        return null;
    }

    @Test
    public void aHistoryEntryWhoseContactIsGoneIsDroppedOnLoad() throws Exception {
        ContactRecord gone = new ContactRecord();
        gone.setName("Gone");
        gone.setPhone("14155550999");
        gone.save();
        CallHistory history = CallHistory.getInstance();
        SyncJob job = new SyncJob();
        job.setStatus(1);
        // This entry points at the contact gone instead of carrying a number. Deleting that
        // contact before the reload makes load drop the entry.
        job.setRecord(gone);
        history.addCall(numberCall("before"));
        history.addCall(job);
        history.addCall(numberCall("after"));
        // The history may already hold calls from another test, possibly the full ten, so
        // positions are taken from the stored count.
        int stored = history.getCount();
        String oldest = history.getCall(stored - 1).getTitle();
        ContactRecord.deleteRecord(gone.getRecordId());

        forget(CallHistory.class);
        CallHistory reloaded = CallHistory.getInstance();
        reloaded.load();
        assertEquals("after", reloaded.getCall(0).getTitle());
        assertEquals("before", reloaded.getCall(1).getTitle());
        // The entries were after, job and before, newest first, and dropping job moves before to
        // index 1. With ten stored, for example, nine come back and the oldest moves from index 9
        // to index 8.
        assertEquals("the oldest job is still loaded", stored - 1, reloaded.getCount());
        assertEquals(oldest, reloaded.getCall(stored - 2).getTitle());
    }

    @Test
    public void theProfileRoundTrips() throws Exception {
        UserProfile profile = UserProfile.getInstance();
        profile.setUserId("alice@example.com");
        profile.setPassword("secret");
        profile.setPrimaryPhone("14155550100");
        profile.setCurrentCallback("");
        profile.setBalance(300);
        profile.version = 2;
        profile.signedIn = true;
        // The list is replaced outright so the reload compares against exactly these two numbers,
        // in this order.
        profile.callbackNumbers = new Vector();
        profile.callbackNumbers.addElement("14155550100");
        profile.callbackNumbers.addElement("14155550101");
        profile.save();

        forget(UserProfile.class);
        UserProfile loaded = UserProfile.getInstance();
        loaded.load();
        assertEquals("alice@example.com", loaded.getUserId());
        assertEquals("secret", loaded.getPassword());
        assertEquals("an empty current callback is saved as the primary phone", "14155550100", loaded.getCurrentCallback());
        assertEquals(300, loaded.getBalance());
        assertEquals(2, loaded.version);
        assertTrue(loaded.signedIn);
        assertEquals("[14155550100, 14155550101]", loaded.callbackNumbers.toString());
    }
}
