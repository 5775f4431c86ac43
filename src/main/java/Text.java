import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// -----------------------------------------------------------------------------------------------

public final class Text extends Node
{

public final BitmapFont font;					// Font to use when drawing text
public final Font javaFont;
public boolean centered         = false;
public int color				= 0xFFFFFFFF;	// Color of text
public boolean enabled			= true;			// Textblock is visible?
private int lineCount 			= 0;			// Number of lines in the text
public int lineSpacing 			= 2;			// Number of pixels to put under each line
public boolean centerOnX 		= false;		// Horizontal centering
public int wrapWidth 			= 100000;		// Width at which to wrap the text
public int textWidth 			= 0;			// Maximum width of the compiled string
public int clipWidth			= -1;			// Clipping Rectangle
public int clipHeight			= -1;			// ^^
public int originX				= 0;			// Scroll translation
public int scrollOffset			= 0;			// ^^

private String[] lines; // Compiled strings

// -----------------------------------------------------------------------------------------------

public Text( BitmapFont font, int x, int y )
{
    this.font = font;
	this.javaFont = null;
	
	setX( x );
	setY( y );
}

// -----------------------------------------------------------------------------------------------

private static Font[] fonts = {			// Default fonts
								Font.getFont( Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL ),
								Font.getFont( Font.FACE_MONOSPACE, Font.STYLE_BOLD,	Font.SIZE_SMALL )
							};

// -----------------------------------------------------------------------------------------------

public Text( int font, int x, int y )
{
    this.font = null;
	this.javaFont = fonts[font];

	setX( x );
	setY( y );
}

// -----------------------------------------------------------------------------------------------

public final void paint( Graphics g, Node parent )
{
	// Nothing is drawn until setText has run, or while the text is disabled.
	if( lines == null || !enabled )
	{
		return;
	}

	// Save old clip, apply new constraints
	int oldX		= g.getClipX();
	int oldY		= g.getClipY();
	int oldWidth	= g.getClipWidth();
	int oldHeight	= g.getClipHeight();

	// Clips only when both sizes are positive, so the -1 defaults keep the current clip. The clip
	// origin includes the parent's draw offset.
	if( clipWidth > 0 && clipHeight > 0 )
	{
		int drawX = getX();
		int drawY = getY();

		if( parent != null )
		{
			drawX += parent.getDrawX();
			drawY += parent.getDrawY();
		}

		g.setClip( drawX, drawY, clipWidth, clipHeight );
	}

	// Translate
	int oldTransX = getX();
	int oldTransY = getY();
	setY( getY() - scrollOffset );
	setX( getX() - originX );

	drawLines( g, parent );

	// Undo Translation
	setY( oldTransY );
	setX( oldTransX );

	// Undo Clipping
	g.setClip( oldX, oldY, oldWidth, oldHeight );
}

// -----------------------------------------------------------------------------------------------

private void drawLines( Graphics g, Node parent )
{
	int parentX = ( parent != null ) ? parent.getDrawX() : 0;
	int parentY = ( parent != null ) ? parent.getDrawY() : 0;

	int baseX 	= getX();
	int x 		= baseX;
	int y		= getY();
	String line	= "";
	int incY	= getHeight() + lineSpacing;

	for( int i = 0; i < lines.length; i++ )
	{
		line = lines[i];

		if( centered )
		{
			int width = measureWidth( line );
			// Centers on the canvas width and ignores x. For example, a 240 wide screen and a 100
			// wide line give (240 - 100) >> 1 = 70, plus one pixel = 71.
			x = ( GameCanvas.getInstance().getWidth() - width ) >> 1;
			x++;
		}

		int oldX = x;

		// Treats x as the line's center instead of its left edge.
		if( centerOnX )
		{
			x -= measureWidth( line ) >> 1;
		}

		// Draw the line
		if( javaFont != null )
		{
			g.setColor( color );
			g.setFont( javaFont );

			g.drawString( line, parentX + x, parentY + y, Graphics.TOP | Graphics.LEFT );
		}
		else
		{
			BitmapFont.drawText( g, line, font, parentX + x, parentY + y );		
		}
	
		// Restores x so centering adjustments don't accumulate from line to line.
		x = oldX;
		y += incY;
	}
}

// -----------------------------------------------------------------------------------------------

public final int getTextHeight()
{
	// For example, 3 lines of a 12 pixel font with spacing 2 give 42.
	return lineCount * ( getHeight() + lineSpacing );
}

// -----------------------------------------------------------------------------------------------

private int countLines( String string )
{
	// The count is cached in lineCount. wrapText zeroes it first so that a new string gets
	// recounted.
	if( lineCount > 0 )
	{
		return lineCount;
	}

	String tmp      	= "";
	char chr        	= ' ';
	int lastSpaceIndex	= -1;
	boolean overflow	= false;

	for( int i = 0; i < string.length(); i++ )
	{
		chr = string.charAt( i );
		
		// Breaks when the text gathered so far is wider than wrapWidth, at a newline, or at the
		// final character. After an overflow, the loop's i++ resumes just past the line's last
		// space, or at the current character when the line has no space (-1). These rules must
		// match wrapText exactly.
		if( ( overflow = ( measureWidth( tmp )  > wrapWidth ) )
		|| chr == '\n'                  
		|| i == ( string.length() - 1 ) )        
		{ 
			// Line break
			lineCount++;
			tmp = "";
			
			if( overflow )
			{
				i = ( lastSpaceIndex < 0 ) ? i - 1 : lastSpaceIndex;
			}
			lastSpaceIndex = -1;
		}
		else
		{
			if( chr == ' ' ) { lastSpaceIndex = i; }
			tmp = tmp + chr;
		}
	}

	return lineCount;
}

// -----------------------------------------------------------------------------------------------

private int maxLineWidth()
{
	int w = 0;
	int max = 0;

	for( int i = 0; i < lines.length; i++ )
	{
		w = measureWidth( lines[i] );

		if( w > max )
		{
			max = w;
		}
	}

	return max;
}

// -----------------------------------------------------------------------------------------------

private int measureWidth( String string )
{
	if( javaFont != null )
	{
		return javaFont.stringWidth( string );	
	}

	return font.measure( string );
}

// -----------------------------------------------------------------------------------------------

public final int getHeight()
{
	if( javaFont != null )
	{
		return javaFont.getHeight();
	}

	return font.getCharHeight();
}

// -----------------------------------------------------------------------------------------------

public final void setText( String string )
{
	// lines must be assigned before maxLineWidth reads it.
	this.lines  = wrapText( string );
	textWidth   = maxLineWidth();
}

// -----------------------------------------------------------------------------------------------

private String[] wrapText( String string )
{
	lineCount 	= 0;
	lineCount 	= countLines( string );

	// The array is sized from countLines, so the break rules below must stay identical to it. An
	// empty string yields zero lines.
	String[] strings        = new String[lineCount];
	String tmp              = "";
	char chr                = ' ';
	int lastSpaceIndex      = -1;
	int lineIndex           = 0;
	boolean overflow		= false; 
	int lineStart			= 0;

	for( int i = 0; i < string.length(); i++ )
	{
		chr = string.charAt( i );

		if( ( overflow = ( measureWidth( tmp ) > wrapWidth ) ) 
		|| chr == '\n'                                
		|| i == ( string.length() - 1 ) )             
		{
			// Line break
			if( overflow )
			{
	        	// An overflowing line ends at its last space, or before the current character
	        	// when it has none. The next line's substring starts there, and scanning resumes
	        	// after the space or at the character.
	        	int end = ( lastSpaceIndex < 0 ) ? i : lastSpaceIndex;
	        	strings[lineIndex++] = 
	                    new String( string.substring( lineStart,  end ) );

				i = ( lastSpaceIndex < 0 ) ? i - 1 : lastSpaceIndex;
				lineStart = end;
			}
			else if( i == ( string.length() - 1 ) && chr != '\n' )
			{
				// The break test runs before the character is appended, so the last character is
				// added here.
				tmp = tmp + chr;
				strings[lineIndex++] = new String( tmp );
				lineStart = i;
			}
			else
			{
				// A newline ends the line and is not stored.
				strings[lineIndex++] = new String( tmp );
				lineStart = i + 1;
			}

			tmp = "";
			lastSpaceIndex = -1;
		}
		else
		{
			if( chr == ' ' )
			{
				lastSpaceIndex = i;
			}
			
			tmp = tmp + chr;
		}
	}

	return strings;
}

// -----------------------------------------------------------------------------------------------

}
