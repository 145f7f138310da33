/*
 * Holds one sprite either as a plain Image or as frames decoded from a packed stream into 16-bit
 * 4444 ARGB pixels, which are drawn with the Nokia DirectGraphics API. readFrames parses the
 * header, per-frame sizes, offsets and palette. Formats up to 20 are expanded into pixels at once,
 * while formats above 20 keep the packed bytes, and setFrame decodes one frame into pixels
 * whenever the frame changes. drawPixels then draws the current frame at the origin plus the frame
 * offset, mirroring the position for the flip modes.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * <p>
 * A fast and small sprite drawing engine with direct access to pixel data.
 * </p>
 */
public final class Sprite {

    // Image type (loaded as a standard Image)
    public static int TYPE_IMAGE  = 1;

    // Stream type (raw data to be processed)
    public static int TYPE_STREAM = 2;

    // internal data array
    private short pixels[]      = null;
    /**
     * Start index of each frame: into pixels for formats up to 16, into data for formats above 20.
     */
    private short dataOffsets[] = null;

    // frame dimensions
    public byte   frameWidths[]  = null, frameHeights[] = null;
    public byte   frameXs[]      = null, frameYs[]      = null;

    // current frame & frame count
    public int frame = 1;
    public int frameCount;

    // sprite origin (relative to canvas)
    public short originX = 0;
    public short originY = 0;

    // sprite dimensions
    public short width;
    public short height;

    // drawing mode (flip)
    public int  mode = 0;
    private boolean transparent = true;     // transparency flag passed to drawPixels()
    /**
     * 16-bit 4444 ARGB colours indexed by the packed pixel values; dropped after decoding for
     * formats up to 20, kept for per-frame decoding otherwise.
     */
    private short   palette[] = null;
    private byte    data[]    = null;
    /**
     * readFrames expands 4 as four 2-bit pixels per byte, 16 as two 4-bit pixels, and any other
     * value up to 20 as eight pixels per byte; above 20, setFrame decodes 36 as 4-bit and other
     * values as 2-bit pixels.
     */
    private byte    format;

    /**
     * Start index in pixels of the current frame, passed as the offset to drawPixels.
     */
    private int cursor;
    public  boolean isImage;
    public  Image image;
    /*
     * Creates an empty <code>Sprite</code> object.
     */
    public Sprite() {}

    /*
     * Creates a sprite from a resource.
     *
     * @param filename The resource name of the sprite file
     * @param type The sprite type, can be <code>Sprite.TYPE_IMAGE</code> or
     *             <code>Sprite.TYPE_STREAM</code>
     */
    public Sprite( String filename, int type ) {
        // Read errors are swallowed, leaving the sprite partly filled.
        try {
            if( type == Sprite.TYPE_STREAM ) {
                this.isImage  = false;
                InputStream inputStream = getClass().getResourceAsStream( filename );
                readFrames( inputStream );
                inputStream.close();
                System.gc();
            } else {
                this.isImage  = true ;
                this.image = Image.createImage(filename);
            }
        } catch ( Exception E ) {
        }
    }

    /*
     * Creates a sprite from raw stream data.
     *
     * @param stream The stream object that contains the data
     */
    public Sprite( InputStream stream ) {
        readFrames( stream );
    }

    private void readFrames( InputStream stream ) {
        try {
            this.format = (byte)stream.read();
            byte numColors = (byte)stream.read();
            this.transparent = stream.read() == 1;
            this.frameCount = stream.read();
            // Multi-byte values are little-endian 16-bit: the low byte comes first, and the high
            // byte is shifted up by 8.
            this.width = (short)(stream.read() | stream.read() << 8);
            this.height = (short)(stream.read() | stream.read() << 8);
            this.frameWidths  = new byte[ this.frameCount ];
            this.frameHeights = new byte[ this.frameCount ];
            this.frameXs      = new byte[ this.frameCount ];
            this.frameYs      = new byte[ this.frameCount ];
            this.dataOffsets  = new short[ this.frameCount ];

            new DataInputStream( stream ).readFully( this.frameWidths  );
            new DataInputStream( stream ).readFully( this.frameHeights );
            new DataInputStream( stream ).readFully( this.frameXs );
            new DataInputStream( stream ).readFully( this.frameYs );
            for( int i = 0 ; i < this.frameCount ; i++ )
                dataOffsets[ i ] = (short)(stream.read() | stream.read() << 8);
            this.palette = new short[ numColors ];
            for( int i = 0 ; i < numColors ; i++ )
                this.palette[ i ] =(short)(stream.read() | stream.read() << 8);
            int n = stream.read() | stream.read() << 8;
                // Formats above 20 keep the packed bytes and reserve one pixel buffer for the
                // frame being decoded. The extra 4 entries cover the loops in setFrame, which
                // write 2 or 4 pixels per byte and can run up to 3 entries past a frame's length.
                if( this.format > 20 ){
                    this.data = new byte[ n ];
                    new DataInputStream( stream ).readFully( this.data );
                    this.pixels = new short[ this.width * this.height + 4 ];
                } else {
                    int pixelsPerByte = 8;
                    if( format == 4 ) pixelsPerByte = 4;
                    else if( format == 16 ) pixelsPerByte = 2;
                    // One pixels entry for every decoded pixel: n packed bytes times
                    // pixelsPerByte.
                    this.pixels = new short[ n * pixelsPerByte ];
                    int j, b, ii;
                    j = 0;
                    // With format 4 there are 4 pixels per byte, 2 bits each, mask 3, so byte 0xE4
                    // gives palette indices 0, 1, 2, 3 from the low bits up; with format 16 there
                    // are 2 pixels, bits capped at 4, mask 15.
                    byte bitsPerPixel = (byte) (format >> 1);
                    if( bitsPerPixel > 2 ) bitsPerPixel = 4;
                    int mask = (format-1);
                    do {
                        b = stream.read();
                        ii = j * pixelsPerByte; j++;
                        int m = 0;
                        do {
                            pixels[ ii ] = palette[ b & mask ]; b = b >> bitsPerPixel; ii++; m++;
                        } while( m < pixelsPerByte );
                    } while( j < n );
                    // The palette is not needed once every pixel holds its colour.
                    palette = null;
                }
        } catch( Exception E ) {
        }
        // frame starts at 1, so this setFrame(0) is never skipped by the unchanged-frame test, and
        // frame 0 is always set up after loading.
        setFrame( 0 );
        System.gc();
    }

    /*
     * Selects a frame inside the sprite object.
     *
     * @param frame New frame to use.
     */
    public final void setFrame( int frame ) {
        // Work runs only when the frame actually changes; for formats up to 16 it just moves
        // cursor to the frame's prebuilt pixels.
        if( this.frame != frame ) {
            if( this.format <= 16 )
                cursor = dataOffsets[ frame ];
            else {
                // decode data & store in pixels array
                cursor = 0;
                // Packed frames are always decoded from pixels index 0, so cursor is 0 and only
                // one frame is held at a time.
                int l = frameWidths[ frame ] * frameHeights[ frame ];
                int dataIndex = dataOffsets[ frame ];

                // Format 36: two 4-bit indices per byte, low nibble first.
                if( this.format ==  36 ) {
                    int i = 0;
                    while( i < l ) {
                        pixels[ i ] = palette[  data[ dataIndex ] & 0x0f ];
                        i++;
                        pixels[ i ] = palette[ ( data[ dataIndex ]& 0xff )>>  4 ];
                        i++;
                        dataIndex++;
                    }
                } else {
                    // Other packed formats: four 2-bit indices per byte, lowest bits first.
                    int i = 0;
                    while( i < l ) {
                        int aux = data[ dataIndex ] & 0xff;
                        pixels[ i ] = palette[ aux & 0x3 ]; aux = aux >> 2;
                        i++;
                        pixels[ i ] = palette[ aux & 0x3 ]; aux = aux >> 2;
                        i++;
                        pixels[ i ] = palette[ aux & 0x3 ]; aux = aux >> 2;
                        i++;
                        pixels[ i ] = palette[ aux & 0x3 ];
                        i++;
                        dataIndex++;
                    }
                }
            }
        }
        this.frame = frame;
    }

    public final void setOrigin( int x, int y ) {
        this.originX = (short)x;
        this.originY = (short)y;
    }

    /*
     * Draws a region of the sprite image at the given position,
     * when the sprite holds an <code>Image</code>.
     *
     * @param g The graphics where to draw.
     * @param x The x co-ord expressed in pixels.
     * @param y The y co-ord expressed in pixels.
     */
    public final void paint( Graphics g, int x, int y, int imageX, int imageY, int imageWidth, int imageHeight) {
        // Draws only the imageWidth by imageHeight region at imageX, imageY of the image, with its
        // top-left corner at x, y, by translating, clipping to the region and offsetting the
        // image.
        if (this.isImage) {
            g.translate(x, y);
            g.setClip(0, 0, imageWidth, imageHeight);
            g.drawImage(this.image, -imageX, -imageY, 0);
            // Undoes all translation and resets the clip to 0, 0, 176, 208.
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            g.setClip(0, 0, 176, 208);
        }
    }

    public final void drawPixels() {
        // Frame offsets are measured inside the width by height box, and a flip mirrors the
        // offset: with width 32, frameXs 4 and frame width 10, a horizontally flipped frame lands
        // at originX + 18 instead of originX + 4.
        switch( mode ) {
            case 1:
                GameCanvas.directGraphics.drawPixels( pixels, transparent, cursor,
                        frameWidths[ frame ], originX + width  - frameXs[ frame ] - frameWidths[ frame ], originY + frameYs[ frame ], frameWidths[ frame ], frameHeights[ frame ],
                        DirectGraphics.FLIP_HORIZONTAL, DirectGraphics.TYPE_USHORT_4444_ARGB );
                break;
            case 2:
                GameCanvas.directGraphics.drawPixels( pixels, transparent, cursor,
                        frameWidths[ frame ], originX + frameXs[ frame ], originY + height - frameYs[ frame ] - frameHeights[ frame ], frameWidths[ frame ], frameHeights[ frame ],
                        DirectGraphics.FLIP_VERTICAL, DirectGraphics.TYPE_USHORT_4444_ARGB );
                break;
            case 3:
                GameCanvas.directGraphics.drawPixels( pixels, transparent, cursor,
                        frameWidths[ frame ], originX + width  - frameXs[ frame ] - frameWidths[ frame ], originY + height - frameYs[ frame ] - frameHeights[ frame ], frameWidths[ frame ], frameHeights[ frame ],
                        DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL, DirectGraphics.TYPE_USHORT_4444_ARGB );
                break;
            default:
                GameCanvas.directGraphics.drawPixels( pixels, transparent, cursor,
                        frameWidths[ frame ], originX + frameXs[ frame ],
                        originY + frameYs[ frame ], frameWidths[ frame ], frameHeights[ frame ], 0, DirectGraphics.TYPE_USHORT_4444_ARGB );
                break;
        }
    }
}
