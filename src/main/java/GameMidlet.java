/*
 * MIDlet entry point that builds a single GameWorld on first start, shows it and runs it on its
 * own thread; later starts only show the existing world again, while pause and destroy forward to
 * GameWorld's static pause and shutdown.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {
    private static GameWorld world;
    private static Display display;

    public final void startApp() {
        display = Display.getDisplay( this );

        if ( world == null ) {
            world = new GameWorld( this );
            display.setCurrent( world );
            new Thread( world ).start();
        } else {
            display.setCurrent( world );
        }
    }

    public final void pauseApp() {
        if ( world != null ) GameWorld.pause();
    }

    public final void destroyApp( boolean unconditional ) {
        if ( world != null ) GameWorld.shutdown();
    }
}
