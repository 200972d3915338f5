import java.util.Vector;

public class TextWrapper {
  
  /**
   * Wraps text into an array of lines, starting a new line when the
   * accumulated width reaches the given width or at a newline
   * @param text Text to be wrapped
   * @param width Width to wrap at
   * @return Wrapped lines
   */
  public static String[] wrap( String text, int width )
  {
    int w=0, s=0;
    String[] rval;
    Vector v = new Vector();
    // The appended newline makes the last segment end in a newline too, so it is added like any
    // other line; an empty text gives one empty line.
    text = text + '\n';
    for( int i=0; i<text.length(); i++ )
    {
      w += Game.font.charWidth(text.charAt(i));
      // The character that overflows the width is not part of the line just added; it starts the
      // next one, where its width counts.
      if( w >= width || text.charAt(i)=='\n' )
      {
        v.addElement(new String(text.substring(s, i)));
        // A newline is skipped rather than carried into the next line.
        s = i;
        if( text.charAt(i)=='\n' )
          s++;
        w = text.charAt(i)=='\n' ? 0 : Game.font.charWidth(text.charAt(i));
      }
    }
    rval = new String[v.size()];
    for( int i=0; i<v.size(); i++ )
      rval[i] = (String)v.elementAt(i);
    return rval;
  }

}
