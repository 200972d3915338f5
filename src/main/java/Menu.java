import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu screen
 */
public class Menu
{
  /**
   * Text line height
   */
  public static final int lineHeight = Game.fontHeight;
  /**
   * Height of the visible text area (two lines)
   */
  public static final int visibleHeight = 2*lineHeight;
  /**
   * Current menu
   */
  public static Menu current;
  
  /**
   * Type - plain text type
   */
  public static byte TYPE_TEXT = 0;
  
  /**
   * Type - image type
   */
  public static byte TYPE_IMAGE = 1;
  
  /**
   * Current type
   */
  public byte type = TYPE_TEXT;

  /**
   * Text lines 
   */
  public String[] lines;
  
  /**
   * Images that make up the menu
   */
  public Image[] images;
  
  /**
   * Screen position
   */
  public int x, y;
  
  /**
   * Target positions, movement range and text scroll offset
   */
  public int targetX, targetY, range, scrollOffset;
  
  /**
   * Timer
   */
  public int timer;
  
  /**
   * Direction of movement
   */
  public byte dir = -1, state = -1;
  
  /**
   * Velocity
   */
  public int velX, velY;
  
  /**
   * Acceleration
   */
  public int accelX, accelY;
  
  /**
   * Animation done?
   */
  public boolean done = false;
  
  /**
   * Menu finished?
   */
  public boolean finished = false;
  
  /**
   * Action code handed to the game when the menu has left the screen
   */
  public byte nextState = 6;
  
  /**
   * Selected item
   */
  public int index;
  
  /**
   * Menu kind
   */
  public byte kind = 0;
  
  /**
   * Indicates whether text lines have scrolled offscreen
   */
  public boolean offscreen = false;
  
  /**
   * Not used by the menu itself
   */
  public int tag;
  
  /**
   * Constructor
   * @param images Menu frame images
   * @param lines Text lines
   * @param x Horizontal position
   * @param y Vertical position
   * @param targetX Target horizontal position
   * @param targetY Target vertical position
   * @param velX Horizontal velocity
   * @param velY Vertical velocity
   * @param range Vertical range
   * @param kind Kind of menu
   */
  public Menu( Image[] images, String[] lines, int x, int y, int targetX, int targetY, int velX, int velY, int range, byte kind )
  {
    this.images = images;
    this.lines = lines;
    this.x = x;
    this.y = y;
    this.targetX = targetX;
    this.targetY = targetY;
    this.velX = velX;
    this.velY = velY;
    this.range = range;
    this.kind = kind;
    finished = false;
    if( velY < 0 )
    {
      // Upward entry decelerates gently with no state set, so state stays -1 and advance moves it
      // vertically.
      accelY = -3;
    }
    else
    if( velY > 0 )
    {
      // A horizontal velocity overrides state and dir set for a vertical one, so the menu then
      // moves only sideways.
      accelY = 20;
      state = 1;
      dir = state;
    }
     
    if( velX < 0 )
    {
      accelX = -20;
      state = -2;
      dir = state;
    }
    else
    if( velX > 0 )
    {
      accelX = 20;
      state = 2;
      dir = state;
    }
  }
  
  /**
   * Move menu
   */
  public void advance()
  {
    int dy = 1;
    if( finished )
      return;
    // State equal to dir means entering; state -dir means leaving after confirmation. State 0
    // means at rest and scrolling text.
    switch( state )
    {
      case 1:
      case -1:
        y += velY;
        velY += accelY;
          // With dir -1, leaving ends when the menu falls below the screen plus range; otherwise
          // when it rises above -range.
          if(dir==-1)
          {
            if( state == dir )
            {
              if( y < targetY )
              {
                y = targetY;
                state = 0;
                Game.inputLocked = false;
                done = false;
              }
            }
            else
            if( y > Game.screenHeight+range )
            {
              y = Game.screenHeight+range;
              finished = true;
              // The action code is handed to the game only once the menu has left the screen.
              Game.state = nextState;
              Game.inputLocked = false;
              done = false;
            }
          }
          else
          if( state == dir )
          {
            if( y > targetY )
            {
              y = targetY;
              state = 0;
              Game.inputLocked = false;
              done = false;
            }
          }
          else
          if( y < -range )
          {
            y = -range;
            finished = true;
            Game.state = nextState;
            Game.inputLocked = false;
            done = false;
          }
        break;
      case 2:
      case -2:
        x += velX;
        velX += accelX;
          if(dir==-2)
          {
            if( state == dir )
            {
              // Horizontal arrivals leave Game.inputLocked as it is; leaving clears it, as vertically.
              if( x < targetX )
              {
                x = targetX;
                state = 0;
              }
            }
            else
            if( x > Game.screenWidth )
            {
              x = Game.screenWidth;
              finished = true;
              Game.state = nextState;
              Game.inputLocked = false;
            }
          }
          else
          if( state == dir )
          {
            if( x > targetX )
            {
              x = targetX;
              state = 0;
            }
          }
          else
          if( x < -Game.screenWidth )
          {
            x = -Game.screenWidth;
            finished = true;
            Game.state = nextState;
            Game.inputLocked = false;
          }
        break;
      case 0:
        timer++;
        if( lines==null )
        {
          done = true;
          return;
        }
        // dy is 1, so text scrolls every tick, but only for the current menu.
        if( timer %dy == 0 && current==this )
        {
          int dx = 2;
          scrollOffset -= dx;
          if( -scrollOffset > visibleHeight )
          {
            // Text shorter than the visible area stops at two lines' height, undoing the last
            // step.
            if( lines.length*lineHeight < visibleHeight )
            {
              if( type == TYPE_IMAGE )
                done = true;
              else
              //Text lines have scrolled offscreen
              offscreen = true;
              scrollOffset += dx;
              return;
            }
            // Longer text stops once every line has scrolled past, clamped to its total height.
            if( -scrollOffset > lines.length*lineHeight )
            {
              scrollOffset = -lines.length*lineHeight;
              if( type == TYPE_IMAGE )
                done = true;
              else
              //Text lines have scrolled offscreen
              offscreen = true;
            }
          }
        }
        break;
    }
  }
  
  /**
   * Handle key input of this menu
   * @param kc Key code
   */
  public void handleInput( int kc )
  {
    // Input is ignored while any menu is moving out and locked.
    if( finished || Game.inputLocked )
      return;

      if( done )
      {
          switch( Game.toGameKey(kc) )
          {
            case -5:
              // Reverse the movement so the menu leaves the screen
              done = false;
              // Action 8 leaves the lock off, so input stays live while this menu leaves.
              if( Game.state != 8 )
                Game.inputLocked = true;
              // Reversing state with zero velocity and flipped acceleration sends the menu back
              // the way it came.
              state = (byte)-dir;
              velY = 0;
              velX = 0;
              accelY = -accelY;
              accelX = -accelX;
              break;
          }
          if( kind==1 )
          {
            switch( Game.toGameKey(kc) )
            {
              case -4:
                index++;
                // The selection wraps over four items, 0 to 3.
                if( index>3 )
                  index = 0;
                break;
              case -3:
                index --;
                if( index<0 )
                  index = 3;
                break;
            }
          }
      }
  }
  
  /**
   * Make this menu active
   *
   */
  public void activate()
  {
    current = this;
  }
  /**
   * Draw this menu
   * @param g Graphics object
   */
  public void paint( Graphics g )
  {
    if( finished )
      return;
    g.setClip(0,0,Game.screenWidth,Game.screenHeight);
    switch( kind )
    {
      case 0: //Text type
        iApp.game.drawOpeningFrame(g,78,20,88,30);
        
        g.setColor( 0xccff00 );
        
        // Text is clipped to two lines, so scrolling shows at most two at a time.
        g.setClip( 5,y+10,170,visibleHeight );
        
        if( iApp.game.borderDone )
          for( int i=0; i<lines.length; i++ )
              g.drawString( lines[i], 25, y+43+scrollOffset+i*lineHeight, Graphics.TOP|Graphics.LEFT );
        break;
      case 1: //Image menu type
        g.setClip(x,y,images[0].getWidth(),images[0].getHeight());
        g.drawImage( images[0], x, y, Graphics.TOP|Graphics.LEFT );
        // Five slots are checked, but index only reaches 0 to 3, so slot 4 never shows the cursor.
        for( int i=0; i<5; i++ )
        {
          int k = y+8;
          if( i==2 )
          {
            k = y+8;
          }
          else
          if( i==3 && index == i )
          {
            k += (timer/2)%2;
          }
          if( index == i )
          {
            // The cursor sits 60 pixels per item and bobs one pixel every two ticks.
            g.drawImage( Game.tabCursorImage, x+60*i+20-16+(timer/2)%2, k+5, Graphics.TOP|Graphics.LEFT );
          }
        }
        break;
      case 2:
        iApp.game.drawPanel(g, images, x, y, Game.screenWidth, Game.screenHeight);
        break;
    }
  }

}
