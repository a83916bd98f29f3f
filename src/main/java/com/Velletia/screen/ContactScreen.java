/*
 * Shows the stored call history as a scrollable list and lets the user open an entry, save its
 * number or address as a contact, or call it again. Key handlers and popup callbacks often only
 * set the flags savePending or pendingLoad, and paint() acts on them at the next repaint.
 * paintContent draws the rows of CallHistory that fall in the window from topIndex, and moveUp and
 * moveDown move that window. refreshSelected stores the chosen entry in selectedJob, appends a
 * copy of it to the history and starts a CallRequest. onStart then builds its "Calling..." popup
 * from selectedJob, so it needs refreshSelected to have run first.
 */
package com.Velletia.screen;

import com.Velletia.Velletia;
import com.Velletia.vo.CallHistory;
import com.Velletia.vo.ContactRecord;
import com.Velletia.vo.SyncJob;
import com.Velletia.vo.Theme;
import com.Velletia.vo.UserProfile;
import com.Velletia.ui.BaseScreen;
import com.Velletia.ui.EditField;
import com.Velletia.ui.ImageWidget;
import com.Velletia.ui.LabeledField;
import com.Velletia.ui.MenuPanel;
import com.Velletia.ui.PopupContainer;
import com.Velletia.ui.ScrollList;
import com.Velletia.ui.SelectionListener;
import com.Velletia.util.CallRequest;
import com.Velletia.util.StatusListener;

import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;

public final class ContactScreen extends BaseScreen implements SelectionListener, StatusListener{
    /**
     * Absolute index of the highlighted entry in the history, not a position on screen.
     */
    int selectedIndex = 0;
    /**
     * Refreshed from history.getCount() on every paintContent that has entries; moveDown uses it
     * to wrap around.
     */
    int itemCount = 0;
    /**
     * Zero means the row height has not been measured yet; paintContent uses that to load the
     * icons once and compute the value.
     */
    int visibleRows = 0;
    /**
     * History index drawn in the first visible row.
     */
    int topIndex = 0;
    ImageWidget boyIcon   = null;
    ImageWidget girlIcon  = null;
    ImageWidget groupIcon = null;
    ImageWidget currentIcon = null;
    ImageWidget cellIcon = null;
    ImageWidget messageIcon = null;
    CallHistory history = null;
    private MenuPanel optionMenu;
    private SyncJob selectedJob;
    private PopupContainer callingDialog;
    private PopupContainer confirmDialog;
    /**
     * Set by the Save menu choice or key; paint() consumes it and opens the contact form in place
     * of drawing the screen.
     */
    private boolean savePending = false;
    /**
     * While true, paint() draws message in an info box and keyPressed() uses the next key only to
     * clear it.
     */
    public boolean trialExpired = false;
    public String message = null;

    public ContactScreen(){
    }

    /* (non-Javadoc)
	 * @see com.Velletia.ui.BaseScreen#updateLayout()
	 */
	protected final void updateLayout() {
		setLeftLabel("Option(*)");
		setRightLabel("Call(#)");
	}

    /**
     * Builds the option menu, a first calling popup and the call confirmation popup. The
     * confirmation list holds exactly two EditFields, and handleKey rewrites them by position 0
     * and 1, so their order here must stay. Its Yes command sends id 40 to onSelect, and No sends
     * -1.
     */
    protected final void loadContent() {
        optionMenu = new MenuPanel(this,this);
        optionMenu.addItem("View(1)",11);
        optionMenu.addItem("Save(2)",12);
        // The menu ids 11 and 12 are the ones onSelect switches on for View and Save.
        optionMenu.layout(7,softKeyTop-2,Graphics.BOTTOM | Graphics.LEFT);
        optionMenu.setOkLabel("Ok(#)");
        optionMenu.setCancelLabel("Cancel(*)");

        callingDialog = new PopupContainer(this, this);
        EditField callingText = new EditField("Calling...");
        callingText.deactivate();
        callingText.setFont(Theme.fontPlainLarge);
        callingText.fitHeight();
        callingText.fitWidth();
        callingDialog.addChild(callingText);
        try{
            ImageWidget callingIcon = new ImageWidget("/Res/icons/calling.png");
            callingDialog.addChild(callingIcon);
        }catch(IOException e){
                Velletia.showError(e);
        }
        callingDialog.layout(screenWidth/2,40);

        confirmDialog = new PopupContainer(this, this);
        ScrollList callingList = new ScrollList();
        callingList.setHighlight(false);
        EditField confirmText = new EditField("calling this contactor?");
        confirmText.deactivate();
        confirmText.setFont(Velletia.bodyFont);
        confirmText.fitHeight();
        confirmText.fitWidth();

        callingList.addItem(confirmText);
        EditField targetText = new EditField("calling");
        targetText.deactivate();
        targetText.setFont(Velletia.bodyFont);
        targetText.fitHeight();
        targetText.fitWidth();
        callingList.addItem(targetText);
        callingList.updateHeight();
        // The list height gets 5 extra pixels before the popup takes its size from the list.
        callingList.setHeight(callingList.getHeight()+5);
        callingList.updateWidth();
        confirmDialog.addChild(callingList);
        confirmDialog.layout(callingList.getWidth(),callingList.getHeight());
        confirmDialog.setRightCommand("Yes(#)",40);
        confirmDialog.setLeftCommand("No(*)", -1);
    }

    /**
     * Replaces the calling popup built in loadContent with one that names the targets of
     * selectedJob. A contact or group gets "name - phone" lines, one per member for a group, and a
     * cell number gets its detail string. Any other status shows only the "Calling..." line.
     */
    public final void onStart() {
        callingDialog = new PopupContainer(this, this);
        ScrollList callingList = new ScrollList();

        callingList.setHighlight(false);
        try{
            ImageWidget callingIcon = new ImageWidget("/Res/icons/calling.png");
            LabeledField callingText = new LabeledField(callingIcon,"Calling...  ");
            callingText.setFont(Theme.fontPlainLarge);
            callingText.updateWidth();
            callingText.updateHeight();
            callingList.addItem(callingText);
        }catch(IOException e){
            Velletia.showError(e);
        }

        EditField targetText = null;
        Enumeration e = null;
        switch(selectedJob.getStatus()){
        case 1: // contact
                ContactRecord aRecord = selectedJob.getRecord();
                targetText = new EditField(aRecord.getName()+" - "+aRecord.getPhone());
                targetText.deactivate();
                targetText.setFont(Theme.fontSmall);
                targetText.fitHeight();
                targetText.fitWidth();
                callingList.addItem(targetText);
                break;
        case 4: // cell number
                  targetText = new EditField(selectedJob.getDetail());
                targetText.deactivate();
                targetText.setFont(Theme.fontSmall);
                targetText.fitHeight();
                targetText.fitWidth();
                callingList.addItem(targetText);
                break;
        case 3: // group
                e = selectedJob.getItems().elements();
                while(e.hasMoreElements()){
                    aRecord = (ContactRecord)e.nextElement();
                    targetText = new EditField(aRecord.getName()+" - "+aRecord.getPhone());
                    targetText.deactivate();
                    targetText.setFont(Theme.fontSmall);
                    targetText.fitHeight();
                    targetText.fitWidth();
                    callingList.addItem(targetText);
                }
                break;
        }

        callingList.updateHeight();
        callingList.setHeight(callingList.getHeight()+5);
        callingList.updateWidth();
        callingDialog.addChild(callingList);
        callingDialog.layout(callingList.getWidth(),callingList.getHeight());
        callingDialog.setRightCommand("OK(#)",-1);
        callingDialog.setLeftCommand(" ", -1);
        callingDialog.show();
    }

    /**
     * Drops the calling popup and shows a "Wait for callback" dialog on its own thread.
     */
    public final void onDone() {
        callingDialog.hide();
        callingDialog = null;
        PopupContainer p = showDialog("Wait for callback");
        p.startThread();
    }

    public final void showError(String err) {
            PopupContainer p = showDialog(err);
            p.startThread();
    }

    /**
     * Retags whichever entry is selected when this runs, clears its unsaved flag and saves.
     */
    public final void markSavedAs(String name){
        SyncJob aJob = history.getCall(selectedIndex);
        aJob.setTitle(name);
        history.getCall(selectedIndex).unsaved = false;
        history.save();
        repaint();
    }

    /**
     * Hiding the popup before the action matters. For id 40 the call is not placed here:
     * pendingLoad makes the next paint() call refreshSelected.
     */
    public final void onSelect(int id) {
        switch(id){
        case -1:
            setPopup(null);
            break;
        case 40:
                setPopup(null);
                pendingLoad = true;
                return;
        case 11:
            setPopup(null);
            openSelected();
            return;
        case 12:
            setPopup(null);
            savePending = true;
            return;
        }
    }

    /**
     * Number keys used while the option menu is open, mirroring menu items 11 and 12.
     */
    public final void onMenuKey(int keyCode) {
        switch(keyCode){
        case KEY_NUM1:
            setPopup(null);
            openSelected();
            return;
        case KEY_NUM2:
            setPopup(null);
            savePending = true;
            break;
        }
    }

    /**
     * Takes the shared CallHistory instance and reloads it from storage each time buildLayout
     * runs.
     */
    private void loadHistory(){
        history = CallHistory.getInstance();
        history.load();
    }

    protected final void initMenu() {
        initTitleBar("/Res/icons/conference.png","Call History");
    }

    protected final void buildLayout() {
        loadHistory();
    }

    private boolean pendingLoad = false;
    /**
     * The savePending branch returns before super.paint, so that frame draws nothing. If the
     * history is empty or a popup is open, the request is silently dropped.
     */
    public final void paint(Graphics g) {
        if(savePending){
            savePending = false;
            if(history.getCount()==0) return;
            if(popupWidget==null){
                // Only cell-number and mail entries fill in a field: the phone or the email is
                // taken from the entry title. Other kinds open the form with an empty contact.
                ContactRecord aContact = new ContactRecord();
                SyncJob aJob = history.getCall(selectedIndex);
                String addr = null;
                switch(aJob.getStatus()){
                case 4: // cell number
                        aContact.setPhone(aJob.getTitle());
                        break;
                case 5: // mail
                        aContact.setEmail(aJob.getTitle());
                        break;
                }
                InviteContactForm f = new InviteContactForm(this, aContact);
                Velletia.instance.display.setCurrent(f);
            }
            return;
        }
        // Runs the call that was confirmed with Yes, now outside the popup callback.
        if(pendingLoad){
            pendingLoad = false;
            refreshSelected();
        }
        // The soft key labels are swapped before super.paint so the expired-trial state shows only
        // "Ok(*)".
        if(trialExpired){
			setRightLabel("Ok(*)");
			setLeftLabel(null);
        }
        super.paint(g);
        
        // The info box is drawn after the base painting, so it lies on top of the list.
        if(trialExpired){
				setPopup(null);
	            Velletia.drawInfoBox(message,screenWidth-50, Velletia.bodyFont,
	        			g, BaseScreen.screenWidth, BaseScreen.screenHeight,0);
			}
    }

    /**
     * With no entries only the base content is painted.
     */
    public final void paintContent(Graphics g,int dx,int dy){
        int count = history.getCount();
        
        if(count==0){
        	super.paintContent(g,dx,dy);
        	return;
        }
        
        itemCount = history.getCount();
        // The row height comes from a throwaway LabeledField plus 1 pixel of spacing. For example,
        // softKeyTop 280, contentTop 40 and a 19-pixel field give 240/20 = 12 rows.
        if(visibleRows==0){
            try{
                boyIcon = new ImageWidget("/Res/icons/boy.png");
                girlIcon = new ImageWidget("/Res/icons/girl.png");
                groupIcon = new ImageWidget("/Res/icons/group.png");
                cellIcon = new ImageWidget("/Res/icons/cell.png");
                messageIcon = new ImageWidget("/Res/icons/message.png");
                currentIcon = boyIcon;
            }catch(IOException e){
                Velletia.showError(e);
            }
            LabeledField dummyWidget = new LabeledField(currentIcon,"UnKnown");
            int itemHeight = dummyWidget.getHeight()+1;
            visibleRows = (softKeyTop-contentTop)/itemHeight;
            if(visibleRows*itemHeight>screenHeight) visibleRows--;
        }
        
        ContactRecord aRecord = null;
        SyncJob aJob;
        LabeledField item = null;
        int top = contentTop+5;        
        // Each row is built again on every paint from the entry's status, at x 7 and
        // screenWidth-14 wide. Rows stack from contentTop+5 with 1 pixel between them.
        for(int i=0;i<visibleRows;i++){
            if(topIndex+i>=itemCount) break;
            aJob = history.getCall(topIndex+i);
            item = null;
            switch(aJob.getStatus()){
            case 1: // contact
                    aRecord = aJob.getRecord();
                    ImageWidget icon = null;
                    if(aRecord.getType()==1) icon = boyIcon;
                    else icon = girlIcon;
                    item = new LabeledField(icon,aRecord.getName());

                    break;
            case 5: // mail
                    item = new LabeledField(messageIcon,aJob.getTitle());
                    break;
            case 3: // group
                    int size = aJob.getItems().size();
                    item = new LabeledField(groupIcon,"Group: "+size+"numbers");
                    break;
            case 4: // cell number
                    
                    item = new LabeledField(cellIcon,aJob.getTitle());
                    break;
            }

            item.setX(7);
            item.setWidth(screenWidth-14);
            item.setY(top);
            top += item.getHeight() + 1;
            // Focus is set while the row still has its unshifted coordinates. The dx/dy shift is
            // applied only for drawing and undone afterwards, so the stored position stays
            // relative to the content area.
            if(selectedIndex==topIndex+i) setFocus(item);
            item.setX(item.getX()+dx);
            item.setY(item.getY()+dy);
            item.paint(g);
            item.setX(item.getX()-dx);
            item.setY(item.getY()-dy);
            
            // Menu item 1 follows the unsaved flag of the selected row.
            if(selectedIndex==topIndex+i){
                if(aJob.unsaved){
                    optionMenu.enableItem(1);
                }else{
                    optionMenu.disableItem(1);
                }
            }
        }
	        super.paintContent(g,dx,dy);
    }

    /**
     * Stops at the first entry rather than wrapping. When the selection moves above the window,
     * topIndex is moved so that the selection becomes the bottom row. For example, with 5 visible
     * rows, topIndex 5 and a selection going from 5 to 4, topIndex becomes 4-5+1 = 0.
     */
    final void moveUp(){
        selectedIndex -= 1;
        if(selectedIndex<0){
            selectedIndex = 0;
            topIndex = 0;
        }
        if(selectedIndex<topIndex) topIndex = selectedIndex-visibleRows+1;
        if(topIndex<0) topIndex = 0;
    }

    /**
     * Wraps to the first entry after the last. When the selection moves past the window, topIndex
     * jumps so the selection becomes the top row. For example, with 5 rows, topIndex 0 and a
     * selection going from 4 to 5, topIndex becomes 5.
     */
    final void moveDown(){
        selectedIndex += 1;
        if(selectedIndex>=itemCount){
            selectedIndex = 0;
            topIndex = 0;
        }
        if(selectedIndex-topIndex>=visibleRows) topIndex = selectedIndex;
    }

    /**
     * Called from paint() once the user confirms with Yes. The redial is added to the history as a
     * new entry before sending starts.
     */
    final void refreshSelected(){
        selectedJob = history.getCall(selectedIndex);
        if(selectedJob == null) return;
        
        // check for demo version effective
        UserProfile user = UserProfile.getInstance();
        // In demo mode each redial attempt is counted and saved before the check, so blocked
        // attempts count too. Once the count exceeds Velletia.tabCount, no call is made.
        if(Velletia.demoMode){
        	user.version++;
        	user.save();
        	if(user.version>Velletia.tabCount){
        		trialExpired = true;
        		setPopup(null);
        		message = "trial expired. please register.";
        		repaint();
        		return;
        	}
        }
        
        CallRequest aCall = new CallRequest(this);
        // The caller number sent is the user's current callback number.
        aCall.setFromNumber(user.getCurrentCallback());
        selectedJob = history.getCall(selectedIndex);
        switch(selectedJob.getStatus()){
        case 1: // contact
            aCall.addRecipient(selectedJob.getRecord().getPhone());
            aCall.phoneMode = true;
            break;
        case 3: // group
            Enumeration e = selectedJob.getItems().elements();
            while(e.hasMoreElements()){
                ContactRecord aRecord = (ContactRecord)e.nextElement();
                aCall.addRecipient(aRecord.getPhone());
            }
            aCall.phoneMode = true;
            break;
        case 4: // cell number
            aCall.addRecipient(selectedJob.getDetail());
            aCall.phoneMode = true;
            break;
        case 5: // mail
                // Mail entries send their message as the email, and phoneMode false marks the
                // request as non-phone.
                aCall.setEmail(selectedJob.message);
                aCall.phoneMode = false;
                break;
        }
        // The new entry gets its fields from the selected entry's getters, so it describes the
        // same target as the selected one.
        SyncJob newJob = new SyncJob();
        newJob.setStatus(selectedJob.getStatus());
        newJob.setDetail(selectedJob.getDetail());
        newJob.setRecord(selectedJob.getRecord());
        newJob.setTitle(selectedJob.getTitle());
        newJob.message = selectedJob.message;
        newJob.setItems(selectedJob.getItems());
        history.addCall(newJob);
        aCall.startSending();
    }

    final void openSelected(){
        if(history.getCount()==0) return;
        SyncJob aJob = history.getCall(selectedIndex);
        if(aJob==null) return;
        HistoryDetailScreen detailScreen = new HistoryDetailScreen(aJob);
        Velletia.instance.display.setCurrent(detailScreen);
    }

    /**
     * While the expired message is shown, any key only dismisses it: updateLayout restores the
     * normal soft key labels, and the key is not passed on.
     */
    public final void keyPressed(int keyCode){
		if(trialExpired){
			popupWidget = null;
			updateLayout();
			trialExpired = false;
			repaint();
			return;
		}
        super.keyPressed(keyCode);
    }
    
    /**
     * Game actions are skipped when they come from the digit keys 8, 2, 4, 6 or 5, so those digits
     * do not scroll, slide or open entries.
     */
    public final void handleKey(int keyCode) {
        int action = getGameAction(keyCode);
        if(action == DOWN && keyCode!=KEY_NUM8){
            moveDown();
        }else if(action == UP && keyCode!=KEY_NUM2){
            moveUp();
        }else if(action == LEFT && keyCode!=KEY_NUM4){
             this.transition.slideBack();
        }else if(action==RIGHT && keyCode!=KEY_NUM6){
            this.transition.slideForward();
        }else if(action==FIRE && keyCode !=KEY_NUM5){
            openSelected();
        }else if(isLeftKey(keyCode)){
                setPopup(optionMenu);
        }else if(isRightKey(keyCode)){
            // The right soft key and '#' do the same thing. They fill the two confirmation lines
            // with "call <title> ?" and a second line: the detail for a cell number, the message
            // for mail, and empty for other kinds. Then they show the popup, whose Yes places the
            // call.
            if (history.getCount()>0){
                SyncJob job = history.getCall(selectedIndex);
                String targetName = "";
                switch(job.getStatus()){
                case 4: // cell number
                        targetName = job.getDetail();
                        break;
                case 5: // mail
                        targetName = job.message;
                        break;
                }
                ScrollList dialog = confirmDialog.findList();
                ((EditField)dialog.items.elementAt(0)).setText("call "+job.getTitle()+" ?");
                ((EditField)dialog.items.elementAt(0)).fitWidth();
                ((EditField)dialog.items.elementAt(1)).setText(targetName);
                ((EditField)dialog.items.elementAt(1)).fitWidth();
                setPopup(confirmDialog);
            }
        }else if(keyCode==KEY_STAR){
                setPopup(optionMenu);
        }else if(keyCode==KEY_POUND){
                if (history.getCount()>0){
                    SyncJob job = history.getCall(selectedIndex);
                    String targetName = "";
                    switch(job.getStatus()){
					case 4: // cell number
							targetName = job.getDetail();
							break;
					case 5: // mail
							targetName = job.message;
							break;
					}
                    
                    ScrollList dialog = confirmDialog.findList();
                    ((EditField)dialog.items.elementAt(0)).setText("call "+job.getTitle()+" ?");
                    ((EditField)dialog.items.elementAt(0)).fitWidth();
                    ((EditField)dialog.items.elementAt(1)).setText(targetName);
                    ((EditField)dialog.items.elementAt(1)).fitWidth();
                    setPopup(confirmDialog);
                }
        }
    }
}
