/*
 * Animates a horizontal slide around a wrap-around ring of screens held by a lazily created
 * singleton. slideForward or slideBack picks the outgoing and incoming screens and moves
 * currentIndex. It then shows this canvas and starts a worker thread whose run makes the
 * off-screen buffer and sets ready. paint draws nothing until ready, then draws both screens at
 * shifted offsets, one frame per repaint, until frame reaches steps, when it hands the display to
 * the screen at currentIndex. Slots must be filled through setScreen before any slide or accessor
 * reads them.
 */
package com.Velletia.screen;

import com.Velletia.Velletia;
import com.Velletia.ui.BaseScreen;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Manages screen transitions with slide animations between different screens.
 * This canvas renders the transition between screens by taking snapshots and
 * animating them sliding left or right.
 */
public final class ScreenTransitionCanvas extends Canvas implements Runnable {
    BaseScreen[] screens = null;
    int currentIndex = 0;
    com.Velletia.ui.BaseScreen fromScreen;
    /**
     * Frame counter running from 0 to steps; paint resets it to 0 when a slide finishes.
     */
    public int frame;
    int steps;
    long durationMs;
    com.Velletia.ui.BaseScreen toScreen;
    Image snapshot;
    Thread worker;
    Graphics snapshotGraphics;
    static ScreenTransitionCanvas instance;
    int screenCount;
    boolean ready;
    private boolean forward;

    /**
     * Only getInstance calls this, with a count of 4, which fixes the ring length.
     */
    private ScreenTransitionCanvas(int count) {
        durationMs = 120; //ms
        steps = 4;

        fromScreen = null;
        toScreen = null;
        snapshot = null;
        worker = null;
        snapshotGraphics = null;
        frame = 0;
        ready = false;
        setFullScreenMode(true);


        screens = new BaseScreen[count];
        currentIndex = 0;
        screenCount = count;
    }

    final Displayable getFourthScreen() {
        return screens[3];
    }

    public final BaseScreen getThirdScreen() {
        return screens[2];
    }

    public final BaseScreen getFirstScreen() {
        return screens[0];
    }

    public static final ScreenTransitionCanvas getInstance() {
        if (instance == null) {
            instance = new ScreenTransitionCanvas(4); //call the private constructor
        }
        return instance;
    }

    final Displayable getSecondScreen() {
        return screens[1];
    }

    /**
     * Creates the full-screen off-screen image and its Graphics once; later calls reuse them.
     */
    private void ensureBuffer() {
        if (snapshot == null) {
            snapshot = Image.createImage(com.Velletia.ui.BaseScreen.screenWidth, com.Velletia.ui.BaseScreen.screenHeight);
            snapshotGraphics = snapshot.getGraphics();
        }
    }

    protected final void paint(Graphics g) {
        if (!ready) {
            return;
        }
        long loopTime = System.currentTimeMillis();
		if (!toScreen.ready) {
            toScreen.initCanvas();

		}
		if (!fromScreen.ready) {
            fromScreen.initCanvas();
		}
        // The arrow pointing in the direction of travel is hidden on the outgoing screen while it
        // moves; showArrows restores it on the last frame.
        if (forward) {
            fromScreen.hideLeftArrow();
        } else {

            fromScreen.hideRightArrow();
        }
		toScreen.paintBackground(g);
        int screenWidth = getWidth();
        
    if(forward){
        // Each frame moves both screens by screenWidth/steps: with a 176 pixel width and 4 steps,
        // frame 2 puts the outgoing screen at -88 and the incoming one at 88, and frame 4 at -176
        // and 0.
        int offset =-frame*(screenWidth/steps);
		fromScreen.paintContent(g, offset, 0);
		toScreen.paintContent(g, offset + screenWidth, 0);
    }else{
        int offset =frame*(screenWidth/steps);
        fromScreen.paintContent(g, offset, 0);
        toScreen.paintContent(g, offset-screenWidth, 0);

    }



         // When drawing this frame took under 50 ms, the thread sleeps durationMs/steps, 120/4 =
         // 30 ms, to pace the slide.
         if(System.currentTimeMillis()-loopTime<50){
				try {
					Thread.sleep(durationMs / steps);
				} catch (InterruptedException inte) {
					Velletia.showError(inte);
				}
		
		
		}
		// On the last frame the counter resets for the next slide and the display moves to the
		// target screen itself; otherwise repaint schedules the next frame.
		if (frame == steps) {
			frame = 0;
			fromScreen.showArrows();
			Velletia.instance.display.setCurrent(screens[currentIndex]); 
            
		} else {
			frame++;
			repaint();
		}
	}
	public final void run() {
		ensureBuffer();  
		
		// ready is set only after the buffer exists, so paint draws no frame before then.
		ready = true;
		repaint();
	}
    public final void setScreen(int index,BaseScreen screen){
    screens[index]=screen;
    }
    
    //return to the first screen.
    public final void resetToStart(){
    currentIndex=0;
     Velletia.instance.display.setCurrent(getFirstScreen());
    }
    //slide to next screen
    public final void slideForward() {
        try{
            ensureBuffer();
            System.gc();
            forward = true;
            fromScreen = screens[currentIndex];
            // Past the last slot the index wraps to 0, so a forward slide from the fourth screen
            // returns to the first.
            currentIndex++;
            if (currentIndex < screenCount) {
                toScreen = screens[currentIndex];
            } else {
                toScreen = screens[0];
                currentIndex = 0;
            }

            // Outside demo mode, a CallScreen's fromField is prefilled with the current callback number when it
            // is non-empty.
            if(toScreen instanceof CallScreen&& (!Velletia.demoMode)){
               if((com.Velletia.vo.UserProfile.getInstance().getCurrentCallback().length())!=0)
                 ((CallScreen)toScreen).fromField.setText(com.Velletia.vo.UserProfile.getInstance().getCurrentCallback());
            }
        }catch(Exception e ){
            e.printStackTrace();
        }
        worker = new Thread(this);
        fromScreen.paint(snapshotGraphics);
        worker.start();
        
        // On resume, startApp restarts the worker when this is 100 and its transitionPending flag
        // is set.
        Velletia.pendingTransition = 100;
        Velletia.instance.display.setCurrent(this);
		
	}
	//slide to previous screen
	public final void slideBack() {
        try {
            ensureBuffer();
            System.gc();
            forward = false;
            fromScreen = screens[currentIndex];
            // Before the first slot the index wraps to the last one, screenCount-1.
            currentIndex =currentIndex-1;
            if (currentIndex >= 0) {
                toScreen = screens[currentIndex];
            } else {
                currentIndex = screenCount-1;
                toScreen = screens[currentIndex];
            }

            if(toScreen instanceof CallScreen&& (!Velletia.demoMode)){
                if((com.Velletia.vo.UserProfile.getInstance().getCurrentCallback().length())!=0)
                   ((CallScreen)toScreen).fromField.setText(com.Velletia.vo.UserProfile.getInstance().getCurrentCallback());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        worker = new Thread(this);
        fromScreen.paint(snapshotGraphics);

        worker.start();

        Velletia.pendingTransition = 100;
        Velletia.instance.display.setCurrent(this);



    }

	
}
