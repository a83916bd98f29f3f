/*
 * Shows a notice that a newer version of the application is available, with a title bar whose
 * arrows are hidden, an Exit soft label, and a centred logo on screens wider than 130 pixels.
 * paint draws the wrapped message over the base screen, and the left soft key or * ends the
 * application through destroyApp.
 */
package com.Velletia.screen;

import com.Velletia.Velletia;
import com.Velletia.ui.BaseScreen;
import com.Velletia.ui.ImageWidget;
import com.Velletia.vo.Theme;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Update Screen that prompts users to update the application.
 * Displays update notification and allows users to exit.
 */
public final class UpdateScreen extends BaseScreen {



    public UpdateScreen() {
        super();
    }


    public final void initCanvas(){
      super.initCanvas();
       setPopup(null);

   }


   protected final void buildLayout() {
       // the logo is only shown on wider screens
       if (screenWidth > 130) {
           // A logo that fails to load is reported in an alert and left out, so the body holds
           // only the message.
           ImageWidget logo = null;
           try {
               logo = new ImageWidget("/Res/icons/velletia.png");
           } catch (IOException e) {
               Velletia.showError(e);
           }
           if (logo != null) {
               logo.setPosition((screenWidth - logo.getWidth()) / 2, contentTop + 10);
               addWidget(logo);
           }
       }
   }


   protected final void updateLayout() {
         setLeftLabel("Exit(*)");

   }

   public final void handleKey(int key) {
      //add key event handler here, return from function if the
      //key event has been taken care of;otherwise take the default action

       if((getGameAction(key)==Canvas.FIRE)&&(key!=Canvas.KEY_NUM5)){
           return;
       }
          if((getGameAction(key)==Canvas.DOWN)&&(key!=Canvas.KEY_NUM8)){

           return;
       }
       if((getGameAction(key)==Canvas.UP)&&(key!=Canvas.KEY_NUM2)){

           return;
       }
       if((getGameAction(key)==Canvas.RIGHT)&&(key!=Canvas.KEY_NUM6)){
           return;
       }
        if((getGameAction(key)==Canvas.LEFT)&&(key!=Canvas.KEY_NUM4)){
           return;
       }
       // The left soft key and * both quit; the right soft key and directional keys not from
       // number keys do nothing.
       if(isLeftKey(key)){
         Velletia.instance.destroyApp(false);
       return;
       }
       if(isRightKey(key)){
         return;
       }
        else if(key==Canvas.KEY_STAR){
         Velletia.instance.destroyApp(false);

       }
  }

          protected final void initMenu() {
      initTitleBar("/Res/icons/velletiaIcon.png","Important ");
      this.hideLeftArrow();
      this.hideRightArrow();


  }

    protected final void loadContent() {
    }

    public final void keyPressed(int arg0) {

         super.keyPressed(arg0);
    }

    public final void paint(Graphics g) {
         super.paint(g);

      String info ="A new version of Norvelle Mobile is available, please update.";

      // Wraps to the screen width less 30 pixels (178 on a 208 pixel screen); each line is centred
      // on the middle column, starting at half the screen height, one font height plus 2 pixels
      // apart.
      Vector vec =Velletia.wrapText(info,(screenWidth-30),Velletia.bodyFont);

      g.setColor(Theme.colorSelection);
      //draw each line
       for(int i=0; i<vec.size(); i++){
        String line = (String)vec.elementAt(i);
          g.drawString(line,screenWidth >>1,(screenHeight>>1) + i*(Velletia.bodyFont.getHeight() + 2), (Graphics.TOP|Graphics.HCENTER));
       }

    }



}
