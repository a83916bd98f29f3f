/*
 * Form for creating a group or editing an existing one. It offers a name field and a
 * multiple-choice list of all given contacts, with the group's current members preselected. On Ok
 * it checks the name, rebuilds the member list from the checked boxes and registers a new group
 * with the parent screen. It then clears the parent's search filter, saves the group and returns
 * to the parent, while Cancel only returns.
 */
package com.Velletia.screen;

import com.Velletia.Velletia;
import com.Velletia.vo.ContactRecord;
import com.Velletia.vo.Group;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public final class GroupEditForm extends Form implements CommandListener {
    ContactListScreen parent = null;
    Group group = null;
    Vector members = null;
    /**
     * Holds one flag per entry of members, in the same order as the choices, so index i always
     * refers to members.elementAt(i).
     */
    boolean[] selectedFlags = null;
    TextField nameField = null;
    ChoiceGroup memberChoice = null;
    String cancelLabel = "Cancel";
    String okLabel = "Ok";
    public GroupEditForm(ContactListScreen ref,Group aGroup,Vector allMembers){
        super("Group");

        parent = ref;
        // A null group means create mode: a new Group with an empty name. Its id is taken to be 0
        // in commandAction.
        if(aGroup==null){
            group = new Group();
            group.setName("");
        }else{
            group = aGroup;
        }
        if(allMembers != null) members = allMembers;
        nameField = new TextField("Name:", group.getName(),50, TextField.ANY);
        
        memberChoice = new ChoiceGroup("Members:", Choice.MULTIPLE);
        
        Image boyImage = null;
        Image girlImage = null;
        try{
        	boyImage = Image.createImage("/Res/icons/boy.png");
        	girlImage = Image.createImage("/Res/icons/girl.png");
        }catch(IOException e){
        	Velletia.showError(e);
        }
        
        ContactRecord aRecord = null;
        for(int i=0;i<members.size();i++){
        	aRecord = (ContactRecord)members.elementAt(i);
        	if(aRecord.getType()==1)
        		memberChoice.append(aRecord.getName(),boyImage);
        	else memberChoice.append(aRecord.getName(),girlImage);
        }
        
        selectedFlags = new boolean[members.size()];
        
        // Existing members are matched by record id, so a different ContactRecord object with the
        // same id still counts as a member.
        Hashtable memberSet = new Hashtable();
        Vector groupMembers = group.getMembers();
        int groupSize = 0;
        if(groupMembers!=null) groupSize = groupMembers.size();
        Integer uid = null;
        for(int i=0;i<groupSize;i++){
        	aRecord = (ContactRecord)groupMembers.elementAt(i);
        	uid = new Integer(aRecord.getRecordId());
        	memberSet.put(uid,aRecord);
        }
        
        uid = null;
        for(int i=0;i<selectedFlags.length;i++){
        	aRecord = (ContactRecord)members.elementAt(i);
        	uid = new Integer(aRecord.getRecordId());
        	if(memberSet.containsKey(uid))
        		selectedFlags[i] = true;
        	else selectedFlags[i] = false;
        }
        
        memberChoice.setSelectedFlags(selectedFlags);
        
        append(nameField);
        append(memberChoice);
        
        addCommand(new Command(cancelLabel, Command.CANCEL, 0));
        addCommand(new Command(okLabel, Command.OK, 0));
        setCommandListener(this);
    }

    /**
     * Commands are told apart by label text, so the labels must match okLabel and cancelLabel.
     */
    public final void commandAction(Command c,Displayable d){
        if(c.getLabel().equals(okLabel)){
            String name = nameField.getString();
            if(name==null||name.length()==0){
                Alert errorAlert = new Alert("Error");
                errorAlert.setString("Group name is empty.");
                errorAlert.setTimeout(2000);
                Velletia.instance.display.setCurrent(errorAlert);
                return;
            }else if(parent.hasGroupName(name)&&(group.getId()==0||!name.equals(group.getName()))){
                Alert errorAlert = new Alert("Error");
                errorAlert.setString("Group name already exist.");
                errorAlert.setTimeout(2000);
                Velletia.instance.display.setCurrent(errorAlert);
                return;
            }
            group.setName(name);

            // The group's own member Vector is cleared and refilled in place when there is one;
            // otherwise a new Vector is used.
            memberChoice.getSelectedFlags(selectedFlags);
            Vector selectedContacts = group.getMembers();
            if(selectedContacts==null) selectedContacts = new Vector();
            else selectedContacts.removeAllElements();
            for(int i=0;i<selectedFlags.length;i++){
            	if(selectedFlags[i])
            		selectedContacts.addElement(members.elementAt(i));
            }
            group.setMembers(selectedContacts);
            
            // Only new groups are added to the parent. Edited ones already belong to it, so adding
            // them again would list them twice.
            if(group.getId()==0) parent.addGroup(group);
            parent.searchField.setText("");
            parent.filterList("");
            group.save();
            Velletia.instance.display.setCurrent(parent);
        }else if(c.getLabel().equals(cancelLabel)){
            Velletia.instance.display.setCurrent(parent);
        }
    }
}
