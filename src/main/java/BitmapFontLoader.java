/*
 * Loads images, glyph tables and string groups from the r.bin resource into static arrays, then
 * draws or measures text with them. load must run before drawBitmapText, measureWidth or any
 * reader of strings, because those methods index images, charMaps, charOffsets and glyphHeights by
 * font index with no checks. A character is found by a linear search of its font's charMaps entry.
 * The position found indexes charOffsets, whose consecutive entries give the glyph's start offset
 * and width. unload drops the images and, when asked, most of the tables.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class BitmapFontLoader
{
    
    /**
     * Text lines for each entry of the loaded group; only entries of type 0 or 1 fill this, and
     * other entries leave null here.
     */
    public static String[][] strings;
    /**
     * Integer lists for each entry, filled only for entries of type 2 or above; text entries leave
     * null.
     */
    public static int[][][] subStrings;
    public static char[][] charMaps;
    //双重数组 为每个字符所在图片的位置(坐标点 数组)
    public static int[][] charOffsets;
    //从r.bin加载进来的位图数据集
    public static Image[] images;
    //字库的高度
    public static int[] glyphHeights;
    /**
     * Entry type minus 2 for integer-list entries, so type 2 stores 0; text entries keep the
     * array's initial 0.
     */
    public static int[] kinds;
    /**
     * One integer read ahead of each integer-list entry's lists; text entries keep 0.
     */
    public static int[] extras;
    
    /**
     * Reads r.bin in a fixed order: image count and PNG blocks, then per-image glyph tables, then
     * named string groups; the order here must match the file. Images are kept only when keepImages
     * is true; a null groupName stops after the images, leaving the glyph and string tables as they
     * were.
     */
    public final static void load(MIDlet midlet, String groupName, boolean keepImages)
    {
        DataInputStream inputStream = null;
        // Any read or decode error is swallowed here, so a failed load returns normally with
        // whatever tables were built up to that point.
        try
        {
            inputStream = new DataInputStream(midlet.getClass().getResourceAsStream("r.bin"));
            // Each image is a length-prefixed block of encoded image bytes; a count of 3 means
            // three length-then-bytes blocks follow.
            int imgLength = inputStream.readInt();
            images = new Image[imgLength];
            for(int i = 0; i<imgLength; i++)
            {
                byte[] buf = new byte[inputStream.readInt()];
                int j = 0;
                // Reads exactly the declared number of bytes so the stream lands on the next
                // block's length; an early end of stream throws and ends the load.
                do
                {
                    if(j >= buf.length)
                    {
                        break;
                    }
                    buf[j] = inputStream.readByte();
                    j++;
                }
                while(true);
                // Every image is decoded even when keepImages is false, and the images array is
                // still allocated, so it then holds only nulls.
                Image img = Image.createImage(buf, 0, buf.length);
                if(keepImages)
                {
                    images[i] = img;
                }
            }

            if(groupName == null)
            {
                return;
            }
            //字库高度
            glyphHeights = new int[imgLength];
            //储存字库图片的字符
            charMaps = new char[imgLength][];
            charOffsets = new int[imgLength][];

            for(int i = 0; i<imgLength; i++)
            {
                //字库的高度
                glyphHeights[i] = inputStream.readInt();
                // Drawing and measuring read entry index+1, so the glyph at map position i needs
                // at least i+2 offsets; offsets 0, 6, 13 give widths 6 and 7.
                int len = inputStream.readInt();
                charOffsets[i] = new int[len];

                for(int j = 0; j < charOffsets[i].length; j++)
                {
                    charOffsets[i][j] = inputStream.readInt();
                }

                len = inputStream.readInt();
                charMaps[i] = new char[len];

                for(int j = 0; j < charMaps[i].length; j++)
                {
                    // Each stored char is XORed with its position; a stored 0x42 at position 3
                    // gives 0x41.
                    charMaps[i][j] = (char) (inputStream.readChar() ^ j);
                }

            }

            // The image count variable is reused for the number of string groups that follow.
            imgLength = inputStream.readInt();
            int j = 0;
            // Groups are read in order until the name matches groupName; each group rebuilds the
            // tables from scratch, so a missing name leaves the last group loaded.
            do
            {
                if(j >= imgLength)
                {
                    break;
                }
                String s = inputStream.readUTF();
                strings = new String[inputStream.readInt()][];
                kinds = new int[strings.length];
                extras = new int[strings.length];
                subStrings = new int[strings.length][][];

                int k = 0;

                do
                {
                    if(k >= strings.length)
                    {
                        break;
                    }
                    int type;
                    // Types 0 and 1 are both read as a counted list of masked UTF strings; any
                    // other type is read as a counted list of counted int arrays.
                    if((type = inputStream.readInt()) == 0 || type == 1)
                    {
                        strings[k] = new String[inputStream.readInt()];

                        for(int m = 0; m < strings[k].length; m++)
                        {
                            strings[k][m] = new String(unmaskChars(inputStream.readUTF()));
                        }

                    }
                    else
                    {
                        kinds[k] = type - 2;
                        extras[k] = inputStream.readInt();
                        subStrings[k] = new int[inputStream.readInt()][];

                        for(int i2 = 0; i2 < subStrings[k].length; i2++)
                        {
                            subStrings[k][i2] = new int[inputStream.readInt()];

                            for(int j2 = 0; j2 < subStrings[k][i2].length; j2++)
                            {
                                subStrings[k][i2][j2] = inputStream.readInt();
                            }

                        }

                    }
                    k++;
                }
                while(true);
                // The name is checked only after the group's body is read, so the stream stays
                // aligned at the start of the next group.
                if(s.equals(groupName))
                {
                    break;
                }
                j++;
            }
            while(true);
        }
        catch(Exception ex) { }
        finally
        {
            try
            {
                inputStream.close();
            }
            catch(Exception ex) { }
        }
        System.gc();
    }
    
    /**
     * Always drops images; with freeAll it also clears the text and glyph tables, and load must
     * then run again before any drawing or measuring.
     */
    public final static void unload(boolean freeAll)
    {
        images = null;
        if(freeAll)
        {
            strings = null;
            subStrings = null;
            charMaps = null;
            charOffsets = null;
            glyphHeights = null;
            kinds = null;
        }
        System.gc();
    }
    
    /**
     * Reverses the per-position XOR mask: each output char is the input char XORed with its index,
     * which a char counter supplies. For example, 'B' at index 3 gives 0x42 ^ 3 = 0x41, 'A'.
     */
    public final static char[] unmaskChars(String s)
    {
        int len = s.length();
        char result[] = new char[len];
        for(char c = '\0'; c < s.length(); c++)
        {
            result[c] = (char)(s.charAt(c)^c);
        }
        
        return result;
    }
    
    // 绘制文本 便捷方法
    public final static void drawText(String text, int x, int y, Font font, int fontColor, Graphics g)
    {
        g.setFont( font );
        g.setColor( fontColor );
        // Anchor 20 is TOP|LEFT, so x and y place the text's top-left corner.
        g.drawString( text, x, y, 20 );
    }

    //绘制自定义字体
    public final static void drawBitmapText(String text, int x, int y, int fontIndex, int spacing, Graphics g)
    {
        // Glyph offsets run row by row across an image of this width, so each offset splits into a
        // row and a column.
        int len = images[fontIndex].getWidth();

        int i = 0;
        do
        {
            if(i >= text.length())
            {
                break;
            }
            int index = 0;
            char ch = text.charAt(i);

            int offset;

            do
            {
                // A char missing from the map leaves index at the map length; it is skipped.
                if(index >= charMaps[fontIndex].length)
                {
                    break;
                }
                if(charMaps[fontIndex][index] == ch)
                {
                    break;
                }
                index++;
            }
            while(true);
            if(index >= charMaps[fontIndex].length)
            {
                i++;
                continue;
            }

            //字符偏移
            offset = charOffsets[fontIndex][index];
            //字符宽度
            int width = charOffsets[fontIndex][index + 1] - offset;
            //字符在图片中所在的行
            int row = offset / len;
            // With an image width of 100, offset 230 gives row 2 and column 30.
            offset -= row * len;
            // The clip limits drawing to one glyph cell. The image is shifted left by the column
            // and up by row times glyph height, so that glyph lands inside the clip.
            g.setClip(x - i, y, width, glyphHeights[fontIndex]);
            g.drawImage(images[fontIndex], (x - offset) - i, y - row * glyphHeights[fontIndex], 20);
            // The pen advances by glyph width plus spacing; characters missing from the map do not
            // advance it.
            x += width + spacing;

            i++;
        }
        while(true);
    }

    //测量字符串宽度
    public final static int measureWidth(String str, int fontIndex, int spacing)
    {
        int width = 0;
        int i = 0;
        do
        {
            if(i >= str.length())
            {
                break;
            }
            // Uses the same linear search as drawBitmapText; unmapped characters add nothing to
            // the width.
            int index = 0;
            char ch = str.charAt(i);

            do
            {
                if(index >= charMaps[fontIndex].length)
                {
                    break;
                }
                if(charMaps[fontIndex][index] == ch)
                {
                    break;
                }
                index++;
            }
            while(true);
            if(index >= charMaps[fontIndex].length)
            {
                i++;
                continue;
            }

            width += (charOffsets[fontIndex][index + 1] - charOffsets[fontIndex][index]) + spacing;
            i++;
        }
        while(true);
        // Subtracting one spacing drops the gap after the last glyph: widths 6 and 7 with spacing
        // 1 give 6+1+7+1-1 = 14. An empty string, or one with no mapped characters, returns
        // -spacing.
        return width - spacing;
    }
}
