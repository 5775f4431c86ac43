/*
 * Draws and measures strings of digits, colons and spaces using one image that stacks eleven glyph
 * rows vertically, each row as tall as the image height divided by eleven. charIndex picks a
 * character's row and charWidths gives its width. drawText and measure advance x by the same
 * amounts, so measure returns the pixel width that drawText covers.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//------------------------------------------------------------------------------------------------

public final class BitmapFont {

//------------------------------------------------------------------------------------------------

public Image image;

public static int spacing = 1;

/**
 * Widths in pixels, indexed by charIndex: entries 0 to 9 are the digits and entry 10 is the colon.
 */
public static int[] charWidths = {
									10, 	 // 0
									 5, 	 // 1
									10,      // 2
									 8, 	 // 3
									11,      // 4
									 8, 	 // 5
									11,      // 6
									10,      // 7
									10,      // 8
									11,      // 9
									 6		 // :
								};

//------------------------------------------------------------------------------------------------

public BitmapFont( String resource ) {	
	image = GameCanvas.getInstance().loadImage( resource );	
}

//------------------------------------------------------------------------------------------------

public static final void drawText( Graphics g, String text, BitmapFont font, int x, int y )
{
	// Lowercasing leaves digits and colons unchanged. Any other non-space character makes
	// charIndex throw NumberFormatException.
	text = text.toLowerCase();

	int height = font.getCharHeight();

	char character = ' ';
	int  index     = 0;

	for( int i = 0; i < text.length(); i++ )
	{
		character = text.charAt( i );
	
		if( character == ' ' )
		{
			// A space draws nothing and advances 3 pixels, with no spacing added.
			x += 3;
			continue;
		}

		index = charIndex( character );

		g.drawRegion( font.image,
					  0, index * height,
					  charWidths[index], height,
					  0,	// No transform
					  x, y,
					  Graphics.TOP | Graphics.LEFT );

		// For example, "1:" advances 5 + 1 and then 6 + 1, so it covers 13 pixels in all.
		x += charWidths[index] + spacing;
	}
}

//------------------------------------------------------------------------------------------------

public final int getCharHeight()
{
	// For example, a 110-pixel-tall image gives 10-pixel rows.
	return image.getHeight() / 11;
}

//------------------------------------------------------------------------------------------------

public final int measure( String text )
{
	text = text.toLowerCase();

	char character = ' ';
	int  index     = 0;
	int  x         = 0;

	for( int i = 0; i < text.length(); i++ )
	{
		character = text.charAt( i );

		if( character == ' ' )
		{
			x += 3;
			continue;
		}

		index = charIndex( character );
		x += ( charWidths[index] + spacing );
	}

	return x;
}

//------------------------------------------------------------------------------------------------

private static int charIndex( int character )
{
	int index = 0;

	if( character == ':' )
	{
		index = 10;
	}
	else
	{
		// Parsing the single character yields 0 to 9 for a digit and throws for anything else.
		index = Integer.parseInt( String.valueOf( (char)character ) );
	}	

	return index;
}

//------------------------------------------------------------------------------------------------

} // End of BitmapFont
