import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {
    private static GameWorld currentState;
    private static Display display;

    public final void startApp() {
        display = Display.getDisplay( this );

        // On first start this builds the world and starts its thread. A later startApp after pause
        // only shows the existing canvas again, so no second thread starts.
        if ( currentState == null ) {
            currentState = new GameWorld( this );
            display.setCurrent( currentState );
            new Thread( currentState ).start();
        } else {
            display.setCurrent( currentState );
        }
    }

    public final void pauseApp() {
        if ( currentState != null ) GameWorld.pause();
    }

    public final void destroyApp( boolean unconditional ) {
        if ( currentState != null ) GameWorld.shutdown();
    }
}
