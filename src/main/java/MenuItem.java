/*
 * Draws a menu entry's text lines, taken from BitmapFontLoader.strings at groupIndex, in the small
 * system font, stacked downward and coloured by whether the item is highlighted and enabled.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MenuItem
{
    
    public boolean highlighted = false;
    public boolean enabled = true;
    public int groupIndex;

    public MenuItem(int idx)
    {
        groupIndex = idx;
    }

    public final void draw(Graphics g, int lineGap, boolean align)
    {
        int w = 0;
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        for(int i = 0; i < BitmapFontLoader.strings[groupIndex].length; i++ )
        {
            w = font.stringWidth( BitmapFontLoader.strings[groupIndex][i] );
            int x;
            if( align )
            {
                // Centring assumes a 128-pixel-wide area, so a 60-pixel line starts at x 34;
                // unaligned lines start at 7.
                x = (128 - w) / 2;
            }
            else
            {
                x = 7;
            }

            if( highlighted && enabled )
            {
                // Line i sits at y i*(13+lineGap), starting at 0. A disabled item uses the dim
                // colour whatever highlighted says.
                BitmapFontLoader.drawText( BitmapFontLoader.strings[groupIndex][i], x, i * (13 + lineGap), font, 0xFFF8E8, g );
            }
            else if( enabled )
            {
                BitmapFontLoader.drawText( BitmapFontLoader.strings[groupIndex][i], x, i * (13 + lineGap), font, 0xBEBFBA, g );
            }
            else
            {
                BitmapFontLoader.drawText( BitmapFontLoader.strings[groupIndex][i], x, i * (13 + lineGap), font, 0x706B6B, g );
            }
        }
    }
}
