/*
 * Shows a read-only breakdown of one sync job: a header with an icon and a title above a divider,
 * then the job's label and, depending on its status, contact names and phones or a detail text.
 * initMenu lays out the header and sets contentTop just under the divider, and buildLayout stacks
 * its rows from contentTop downwards, so the header must be built first. Every field is
 * deactivated, and the right soft key or # leads to the transition canvas's fourth screen.
 */
package com.Velletia.screen;

import com.Velletia.Velletia;
import com.Velletia.ui.BaseScreen;
import com.Velletia.ui.Divider;
import com.Velletia.ui.ImageWidget;
import com.Velletia.vo.ContactRecord;

import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.lcdui.Canvas;

/**
 * History Detail Screen for displaying detailed information of a selected history item.
 * Shows different information based on the job status.
 */
public final class HistoryDetailScreen extends BaseScreen {

    /**
     * The job whose fields are shown. The constructor sets it and buildLayout dereferences it, so
     * it must not be null by then.
     */
    com.Velletia.vo.SyncJob history = null;

     protected final void initMenu() {
      //Left Arrow
     ImageWidget left_arrow =null;
     ImageWidget right_arrow =null;
     ImageWidget image =null;
       try {
          left_arrow =new ImageWidget("/Res/icons/left_arrow.png");
          right_arrow = new ImageWidget("/Res/icons/right_arrow.png");
          image=new ImageWidget("/Res/icons/conference.png");
        }catch(IOException e){
            e.printStackTrace();
        }
     com.Velletia.ui.EditField title =new com.Velletia.ui.EditField("History Detail");
     title.deactivate();
     title.setFont(com.Velletia.vo.Theme.fontDefault);
     title.fitHeight();
     title.fitWidth();

     Divider divider = new com.Velletia.ui.Divider();
     divider.setShowLine(true);
     //calculate all the positions
     int left_arrow_pos_x=0;
     int pos_y =0;
     left_arrow_pos_x=7;
     left_arrow.setPosition(left_arrow_pos_x,7);

     int icon_pos_y=7;
     // Centres the icon, a half-icon gap and the title as one group: with a 176 pixel screen, a 16
     // pixel icon and an 80 pixel title the group is 16+8+80=104 wide, so the icon lands at x=36
     // and the title at 36+24=60.
     int icon_pos_x =(screenWidth-(image.getWidth()+image.getWidth()/2+title.getWidth()))/2;
     image.setPosition(icon_pos_x, icon_pos_y);
     addWidget(image);

     int title_pos_x = icon_pos_x+image.getWidth()+image.getWidth()/2;


     // Vertically centres the title in the band from the top edge to 5 pixels below the icon: a 16
     // pixel icon and a 14 pixel title give (7+16+5-14)/2 = 7.
     int title_pos_y = (7+image.getHeight()+5-title.getHeight())/2;
     title.setX(title_pos_x);
     title.setY(title_pos_y);
     addWidget(title);


     right_arrow.setPosition(screenWidth-7-right_arrow.getWidth(), 7);

     int divider_pos_x =0;
     // The divider starts at the icon's bottom edge and spans the full width.
     int divider_pos_y = icon_pos_y+image.getHeight();
     divider.setBounds(divider_pos_x, divider_pos_y,screenWidth, 12);
     addWidget(divider);

     //content
     contentTop =divider_pos_y + divider.getHeight();


    }


    public HistoryDetailScreen(com.Velletia.vo.SyncJob job) {
        history=job;

    }

    protected final void updateLayout() {
      setRightLabel("OK(#)");

    }

     protected final void buildLayout() {
        // Rows stack from contentTop, all at x=7, each one font row plus a 2 pixel gap below the
        // last; the label row appears for every status.
        int pos_y = contentTop;
        com.Velletia.ui.EditField editField=null;
        ContactRecord contact =null;
        editField=new com.Velletia.ui.EditField(history.getLabel());
        editField.deactivate();
        editField.fitHeight();
        editField.fitWidth();
        editField.setX(7);
        editField.setY(pos_y);
        this.addWidget(editField);
        pos_y +=editField.getHeight();
         pos_y += 2;
        // Status 1 shows one record's name and phone, 3 shows a name and phone pair for each item
        // in order, 4 shows the detail text, and any other status adds nothing below the label.
        switch(history.getStatus()){
            case 1:

                  contact = history.getRecord();
                  editField=new com.Velletia.ui.EditField(contact.getName());
                  editField.deactivate();
                  editField.fitHeight();
                  editField.fitWidth();
                  editField.setX(7);
                  editField.setY(pos_y);
                  this.addWidget(editField);
                  pos_y +=editField.getHeight();
                  pos_y += 2;
                editField=new com.Velletia.ui.EditField(contact.getPhone());
                editField.deactivate();
                editField.fitHeight();
                editField.fitWidth();
                editField.setX(7);
                editField.setY(pos_y);
                this.addWidget(editField);
                
                break;

            case 3:

                // Each element is cast to ContactRecord, so the item collection must hold only
                // contact records.
                Enumeration children =history.getItems().elements();
                while(children.hasMoreElements()){

                    contact =(ContactRecord)children.nextElement();
                   editField=new com.Velletia.ui.EditField(contact.getName());
                   editField.deactivate();
                   editField.fitHeight();
                   editField.fitWidth();
                   editField.setX(7);
                   editField.setY(pos_y);
                   this.addWidget(editField);
                   pos_y +=editField.getHeight();
                    pos_y += 2;
                  editField=new com.Velletia.ui.EditField(contact.getPhone());
                  editField.deactivate();
                  editField.fitHeight();
                  editField.fitWidth();
                  editField.setX(7);
                  editField.setY(pos_y);
                  this.addWidget(editField);
                  pos_y +=editField.getHeight();
                   pos_y += 2;

                 }

                break;
            case 4:
                   editField=new com.Velletia.ui.EditField(history.getDetail());
                   editField.deactivate();
                   editField.fitHeight();
                   editField.fitWidth();

                   editField.setX(7);
                   editField.setY(pos_y);
                   this.addWidget(editField);


                   break;
           }



    }


    /**
     * Directional game actions are swallowed unless they came from the matching number key (2, 8,
     * 6, 4 or 5), which then falls through to the soft key and # checks below.
     */
    public final void handleKey(int key) {
      // ignore navigation keys unless they come from the number pad
      if((getGameAction(key)==Canvas.UP)&& (key!=Canvas.KEY_NUM2)) {
         return ;
      }else
      if((getGameAction(key)==Canvas.DOWN)&& (key!=Canvas.KEY_NUM8)) {
         return ;
      }
     else
      if((getGameAction(key)==Canvas.RIGHT)&& (key!=Canvas.KEY_NUM6)) {
         return ;
      }else
     if((getGameAction(key)==Canvas.LEFT)&& (key!=Canvas.KEY_NUM4)) {
         return ;
      } else
     if((getGameAction(key)==Canvas.FIRE)&& (key!=Canvas.KEY_NUM5)) {
         return ;
      } else
      if(isLeftKey(key)) {
         return ;
      }
      else
      if(isRightKey(key)) {
         ScreenTransitionCanvas tc = ScreenTransitionCanvas.getInstance();
        Velletia.instance.display.setCurrent(tc.getFourthScreen());
          return ;
        }else
      if(key ==Canvas.KEY_POUND){
            ScreenTransitionCanvas tc = ScreenTransitionCanvas.getInstance();
        Velletia.instance.display.setCurrent(tc.getFourthScreen());
      }

   }

     protected final void loadContent() {

    }

}
