/*
 * Loads all sound effects from one packed resource into prefetched players and plays at most one
 * at a time, chosen by priority. requestSfx records a pending effect only when its priority beats
 * the one currently held. updatePlayback, called repeatedly, either stops the current player and
 * starts the pending one, or ages the current one. The static fields are state shared by these
 * calls and by the end-of-media callback, which clears the priority so any effect can interrupt
 * again.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundPlayer implements PlayerListener {
    static int sfxCount;
    /**
     * A higher value wins; an effect is accepted only if its value is strictly above
     * currentPriority.
     */
    final static byte sfxPriorities[] = {6, 6, 6, 3, 2, 3, 4, 5, 5, 1, 5};
    /**
     * Per effect index, 0 selects audio/midi and anything else selects audio/x-wav.
     */
    final static byte sfxIsWav[] = {0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1};
    private static int pendingSfx;
    
    public static boolean playing = false;
    public static int currentSfx;
    public static int currentPriority = 0;
    
    private static Player players[];
    /**
     * Counts updatePlayback calls while an effect plays, stopping at 46.
     */
    static int playTicks = 0;

    static final void updatePlayback() {
        // Nothing happens while soundFlags[0] is false.
        if( !WF.soundFlags[ 0 ] )
            return;

        if( pendingSfx >= 0 ) {
            // The playing player is stopped before the pending one starts, so effects never
            // overlap.
            if( playing ) {
                try {
                    players[ currentSfx ].stop();
                    players[ currentSfx ].prefetch();
                    players[ currentSfx ].realize();
                    playing = false;
                    currentPriority = -1;
                    playTicks = 0;
                } catch( Exception E ) {}
            }

            try {
                players[ pendingSfx ].setMediaTime( 0L );
                players[ pendingSfx ].start();
                playing  = true;
                currentSfx = pendingSfx;
                currentPriority = sfxPriorities[ pendingSfx ];
                pendingSfx = -1;
            } catch( Exception E ) {}
        } else {
            if( playing ) {
                // After more than 45 calls, an effect with priority below 6 drops to -11, which is
                // below every table value, so any request can replace it; priority 6 effects keep
                // their priority until end of media.
                if( playTicks > 45 &&
                    currentPriority < 6 ) {
                    currentPriority = -11;
                    playTicks = 0;
                }
                if( playTicks <= 45 )
                    playTicks++;
            }
        }
    }

    public final static void stopPlayback() {
        if( playing ) {
            try {
                currentPriority = -1;
                players[ currentSfx ].stop();
            } catch( Exception E ) {}
        }
    }

    public final static void requestSfx( int sfx ) {
        if( !WF.soundFlags[ 0 ] )
            return;
        if( sfxPriorities[ sfx ] <= currentPriority )
            return;
        // The priority is raised at request time, so a second, weaker request made before the next
        // updatePlayback is refused.
        currentPriority = sfxPriorities[ sfx ];
        pendingSfx = sfx;
        playTicks  = 0;
    }

    public final void playerUpdate( Player player, String event, Object eventData ) {
        // Compares by identity with the PlayerListener constant; end of media drops the priority
        // to -1 so the next request of any effect is accepted.
        if( event == PlayerListener.END_OF_MEDIA ) {
            currentPriority = -1;
            playTicks = 0;
        }
    }

    public SoundPlayer() {
        InputStream is = null;
        int j, offset;

        int sizes[] = null;
        byte buffer[] = null;

        try {
            j = 0;
            offset = 0;
            int k = 0;

            is = getClass().getResourceAsStream( "/sfx.all" );
            // Header: one count byte, then count + 1 little-endian 16-bit values. Each clip length
            // is the difference between neighbouring values plus 2, e.g. values 24, 124, 300 give
            // lengths 102 and 178.
            sfxCount = is.read();
            players = new Player[ sfxCount ];
            sizes = new int[ sfxCount + 1 ];
            offset = is.read() + (is.read() << 8);
            j++;
            sizes[ 0 ] = offset;
            if( j < sfxCount + 1 ) {
                do {
                    sizes[ j ] = is.read() + (is.read() << 8);
                    sizes[ j - 1 ] = sizes[ j ] - offset + 2;
                    if( sizes[ j - 1 ] > k )
                        k = sizes[ j - 1 ];
                    offset = sizes[ j ];
                    j++;
                } while( j < sfxCount + 1 );
            }
            // One buffer sized to the longest clip is shared. Each clip is read into it and
            // wrapped, and its player is created and prefetched before the next clip overwrites
            // the buffer.
            buffer = new byte[ k + 1 ];
            j = 0;

            if( j < sfxCount ) {
                do {
                    new DataInputStream( is ).readFully( buffer, 0, sizes[ j ] );
                    ByteArrayInputStream bais = new ByteArrayInputStream( buffer, 0, sizes[ j ] );
                    players[ j ] = Manager.createPlayer( bais, sfxIsWav[ j ] == 0? "audio/midi" : "audio/x-wav" );
                    players[ j ].addPlayerListener( this );
                    players[ j ].prefetch();
                    players[ j ].realize();
                    System.gc();
                    j++;
                } while( j < sfxCount );
            }

            System.gc();
        } catch( Exception E ) {
        }
        try {
            is.close();
        } catch( Exception E ) {}
    }
}
