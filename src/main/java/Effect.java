import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Special effect
 */
public class Effect
{
  public static boolean enabled = false;
  
  /**
   * Particle list 
   */
  public Particle[] particles;
  /**
   * Drawing and hit mode: -1 animates a frame strip, 0 to 9 can hit
   * enemies, 10 and above can hit the hero
   */
  public int frame;
  /**
   * Image width
   */
  public int width;
  /**
   * Image height
   */
  public int height;
  /**
   * Image to be drawn as effect. If this is null, then particles will
   * be drawn as ellipses
   */
  public Image image = null;
  /**
   * Effect kind; only kind 1 can hit actors
   */
  public byte kind;
  /**
   * Damage it does to the enemy to attack it with the effect (e.g. a bullet)
   */
  public int damage;
  /**
   * Number of frames (if image is not null)
   */
  public int frameCount;
  /**
   * Current frame (if image is not null)
   */
  public byte offset;
  /**
   * Indicates whether effect has ended
   */
  public boolean finished = false;
  
  /**
   * Animation mode (if image is not null)
   */
  public byte mode;
  /**
   * Direction index (1 to 4) that picks the rotation and the hit size
   */
  public int direction;
  /**
   * Constructor
   * @param radius Particles' radius is set to a random value less
   * than this
   * @param x Horizontal position of effect
   * @param y Vertical position of effect
   * @param dx Horizontal velocity of particles is set to a random
   * value less than this
   * @param dy Vertical velocity of particles is set to a random
   * value less than this
   * @param count Number of particles
   * @param lifetime Particles' lifetime in ticks is set to a random
   * value less than this
   */
  public Effect( int radius, int x, int y, int dx, int dy, int count, int lifetime )
  {
    kind = 0;
    particles = new Particle[count];
    for( int i=0; i<particles.length; i++ )
    {
      particles[i] = new Particle();
      int r0 = Game.random.nextInt();
      int r1 = Game.random.nextInt();
      // The unsigned shift keeps r2 non-negative, so the lifetime is 0 to lifetime-1; dx and dy
      // use signed values, so particles spread both ways, e.g. dx 20 gives -19 to 19.
      int r2 = Game.random.nextInt()>>>1;
      particles[i].x = x;
      particles[i].y = y;
      // The modulo throws ArithmeticException when dx, dy or lifetime is zero; radius must be
      // nonzero too while image is null.
      particles[i].dx = r0%dx;
      particles[i].dy = r1%dy;
      particles[i].lifetime = r2%lifetime;
      // The image field is always null here, so every particle gets a random radius.
      if( image==null )
      {
        r1 = Game.random.nextInt();
        particles[i].radius = (r1>>>1)%radius;
      }
    }
  }
  
  /**
   * Constructor
   * @param frame Drawing and hit mode
   * @param image Image to be drawn as effect
   * @param frameCount Number of frames
   * @param x Horizontal position of effect
   * @param y Vertical position of effect
   * @param dx Horizontal velocity of the particle
   * @param dy Vertical velocity of the particle
   * @param lifetime Particle's lifetime in ticks
   * @param damage Damage it does to the enemy to attack it with this effect
   * @param mode Animation mode 
   * @param type Effect kind
   */
  public Effect( int frame, Image image, int frameCount, int x, int y, int dx, int dy, int lifetime, int damage, byte mode, byte type ) 
  {
    this.frame = frame;
    this.kind = type;
    this.frameCount = frameCount;
    this.damage = damage;
    this.image = image;
    particles = new Particle[1];
    particles[0] = new Particle( x, y, dx, dy, lifetime );
    // The image must not be null, or this throws NullPointerException.
    width = this.image.getWidth();
    height = this.image.getHeight();
    this.mode = mode;
  }
  
  /**
   * Constructor
   * @param frame Drawing and hit mode
   * @param image Image to be drawn as effect
   * @param frameCount Number of frames
   * @param x Horizontal position of effect
   * @param y Vertical position of effect
   * @param dx Horizontal velocity of the particle
   * @param dy Vertical velocity of the particle
   * @param lifetime Particle's lifetime in ticks
   * @param damage Damage it does to the enemy to attack it with this effect
   * @param mode Animation mode 
   * @param type Effect kind
   * @param direction Direction index of the effect
   */
  public Effect( int frame, Image image, int frameCount, int x, int y, int dx, int dy, int lifetime, int damage, byte mode, byte type, int direction ) 
  {
    this.frame = frame;
    this.kind = type;
    this.frameCount = frameCount;
    this.damage = damage;
    this.image = image;
    particles = new Particle[1];
    particles[0] = new Particle( x, y, dx, dy, lifetime );
    width = this.image.getWidth();
    height = this.image.getHeight();
    this.mode = mode;
    this.direction = direction;
  }
  
  /**
   * Draws the effect's particles
   * @param g Graphics object
   * @param vx View horizontal position
   * @param vy View vertical position
   */
  public void draw( Graphics g, int vx, int vy )
  {
    // Rows are picked by frame (0 to 5, or frame-10) and columns by direction-1, so frame must
    // stay within 0 to 5 or 10 to 15 and direction within 1 to 4. Where an entry swaps width and
    // height, the clip matches the image turned a quarter turn by the transform in flips.
    int width2[][] = {{height, height, width, width},{height, height, width, width}, {width, width, height, height},{height, height, width, width}, {height, height, width, width},{height, height, width, width}};
    int height2[][] = {{width, width, height, height},{width, width, height, height}, {height, height, width, width},{width, width, height, height}, {width, width, height, height},{width, width, height, height}};
    int flips[][] = {{Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT270, Sprite.TRANS_MIRROR, Sprite.TRANS_NONE}, {Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT270, Sprite.TRANS_MIRROR, Sprite.TRANS_NONE},
                    {Sprite.TRANS_NONE, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270, Sprite.TRANS_MIRROR_ROT90},{Sprite.TRANS_ROT270, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_MIRROR_ROT180}, {Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT270, Sprite.TRANS_MIRROR, Sprite.TRANS_NONE},
                    {Sprite.TRANS_ROT270, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_MIRROR_ROT180}, };
    for( int i=0; i<particles.length; i ++ )
    { 
      if( !particles[i].dead )
      {
        if( image==null )
          g.fillArc( particles[i].x+vx, particles[i].y+vy, particles[i].radius, particles[i].radius, 0, 360 );
        else
        {
          // A direction outside 1 to 4 matches no case and draws nothing.
          if( frame>=0 && frame<10 )
          {
            switch( direction )
            {
              case 1: g.setClip(particles[i].x+vx, particles[i].y+vy, width2[frame][direction-1], height2[frame][direction-1]); g.drawRegion(image, 0, 0, width, height, flips[frame][direction-1], particles[i].x+vx, particles[i].y+vy, 0); break;
              case 2: g.setClip(particles[i].x+vx, particles[i].y+vy, width2[frame][direction-1], height2[frame][direction-1]); g.drawRegion(image, 0, 0, width, height, flips[frame][direction-1], particles[i].x+vx, particles[i].y+vy, 0); break;
              case 3: g.setClip(particles[i].x+vx, particles[i].y+vy, width2[frame][direction-1], height2[frame][direction-1]); g.drawRegion(image, 0, 0, width, height, flips[frame][direction-1], particles[i].x+vx, particles[i].y+vy, 0); break;
              case 4: g.setClip(particles[i].x+vx, particles[i].y+vy, width2[frame][direction-1], height2[frame][direction-1]); g.drawRegion(image, 0, 0, width, height, flips[frame][direction-1], particles[i].x+vx, particles[i].y+vy, 0); break; 
            }
          }
          if(frame>=10)
          {
            switch ( direction )
            {
              case 1: g.setClip(particles[i].x+vx, particles[i].y+vy, width2[frame-10][direction-1], height2[frame-10][direction-1]); g.drawRegion(image, 0, 0, width, height,  flips[frame-10][direction-1], particles[i].x+vx, particles[i].y+vy, 0); break;
              case 2: g.setClip(particles[i].x+vx, particles[i].y+vy, width2[frame-10][direction-1], height2[frame-10][direction-1]); g.drawRegion(image, 0, 0, width, height,  flips[frame-10][direction-1], particles[i].x+vx, particles[i].y+vy, 0); break;
              case 3: g.setClip(particles[i].x+vx, particles[i].y+vy, width2[frame-10][direction-1], height2[frame-10][direction-1]); g.drawRegion(image, 0, 0, width, height,  flips[frame-10][direction-1], particles[i].x+vx, particles[i].y+vy, 0); break;
              case 4: g.setClip(particles[i].x+vx, particles[i].y+vy, width2[frame-10][direction-1], height2[frame-10][direction-1]); g.drawRegion(image, 0, 0, width, height,  flips[frame-10][direction-1], particles[i].x+vx, particles[i].y+vy, 0); break;
            }
          }
          if( frame==-1 )
          {
            // For frame -1 the image is a horizontal strip of frameCount frames; the clip shows
            // one frame and the image is shifted left by offset frames. With width 64 and
            // frameCount 2, offset 1 draws at x-32.
            g.setClip(particles[i].x+vx, particles[i].y+vy, width/frameCount, height); 
            g.drawImage(image, particles[i].x+vx-(offset*(width/frameCount)), particles[i].y+vy, Graphics.TOP|Graphics.LEFT);
          }
        }
      }
    }
  }
  
  /**
   * Updates the particles' physics state at each tick
   */
  public void update()
  {
    int alive = 0;
    // Moving first and then testing age means a particle lives for lifetime+1 updates and is still
    // counted in the update that kills it, so finished is set one update later.
    for( int i=0; i<particles.length; i++ )
    {
      if (!particles[i].dead)
      {
        particles[i].x += particles[i].dx;
        particles[i].y += particles[i].dy;
        particles[i].age ++;
        if( particles[i].age > particles[i].lifetime )
          particles[i].dead = true;
        alive ++;
        switch( mode )
        {
          // Mode 1 takes the frame from the global frame counter, so every effect in mode 1 shows
          // the same frame; frameCount must be nonzero.
          case 1: offset = (byte)(Game.totalFrames%(frameCount)); break;
        }
      }
    }
      
    if( alive==0 )
      finished = true;
  }
  
  /**
   * Test whether specified actor is hit by this effect
   * @param a Actor to be tested
   */
  public void hitEnemy( Actor a )
  {
    // Only frames 0 to 9 hit enemies; the frame<10 test in the overlap check below is always true
    // here.
    if( frame>=10 || finished )
      return;
    if( kind==1 )
    {
      int dmg = 0;
      for( int i=0; i<particles.length; i++ )
      {
        int x = particles[i].x;
        int y = particles[i].y;
        int width2[][] = {{height, height, width, width},{height, height, width, width}, {width, width, height, height},{height, height, width, width}, {height, height, width, width},{height, height, width, width}};
        int height2[][] = {{width, width, height, height},{width, width, height, height}, {height, height, width, width},{width, width, height, height}, {width, width, height, height},{width, width, height, height}};
        if( a.overlaps(x,y,width2[frame][direction-1],height2[frame][direction-1]) && frame<10 )
        {
          // Type ids 1 to 10 and above 20 can be hurt; the others are skipped, but the return
          // below still ends the test at the first overlapping particle.
          if( (a.typeId > 0 && a.typeId < 11) || a.typeId > 20 )
          {
            // Frame 0 is used up by its first hit; other frames keep hitting on later ticks.
            if( frame==0 )
              finished = true;
            
            // Damage less the target's defense, at least 1: damage 10 against defense 12
            // gives 1.
            dmg = damage-a.defense;
            if( dmg <= 0 )
              dmg = 1;
            a.hp -= dmg;
            Game.useImageDigits = true;
            // Knockback is tried only when the actor is fully inside the map less a 16-pixel
            // margin, and is undone if the new place is not free.
            if( a.posX>0 && a.posX+a.frameW<iApp.game.mapCols*16-16 && a.posY > 0 && a.posY+a.frameH<iApp.game.mapRows*16-16 )
            {
              a.posX += particles[i].dx;
              a.posY += particles[i].dy;
              if( !iApp.game.canMove(a) )
              {
                a.posX -= particles[i].dx;
                a.posY -= particles[i].dy;
              }
            }
            // An actor left at exactly 0 hp is not killed here.
            if( a.hp < 0 )
            {
              a.hp = 0;
              a.dead = true;
              if( iApp.game.gameMode == 5 )
                iApp.game.lives --;
              iApp.game.rollReward(a);
              if( a.typeId == 21 )
              {
                iApp.game.levelCleared = true;
              }
              if( a.typeId == 22 )
              {
                iApp.game.levelCleared = true;
              }
              if( a.typeId == 23 )
              {
                iApp.game.showResultMessage(-1);
              }
            }
            else
            {
              a.damageShown = dmg;
              a.damageAnim = 0;
            }
            // A two-frame hit animation lasting three updates is centred on the actor; type 23 in
            // state 1 is moved 43 pixels left.
            Effect e = new Effect( -1, Actor.rfFrames[0], 2, a.posX+a.frameW/2-Actor.rfFrames[0].getWidth()/4-(a.typeId==23 && a.state==1?43:0), a.posY+a.frameH/2-(Actor.rfFrames[0].getHeight()/4), 0, 0, 2, 0, (byte)1, (byte)0 );
            iApp.game.addEffect( e );
          }
          return;
        }
      }
    }
  }
  
  /**
   * Test whether specified actor is hit by this effect
   * @param a Actor to be tested
   */
  public void hitEnemyWeak( Actor a )
  {
    if( frame>=10 || finished )
      return;
    if( kind==1 )
    {
      int dmg = 0;
      for( int i=0; i<particles.length; i++ )
      {
        int x = particles[i].x;
        int y = particles[i].y;
        int width2[][] = {{height, height, width, width},{height, height, width, width}, {width, width, height, height},{height, height, width, width}, {height, height, width, width},{height, height, width, width}};
        int height2[][] = {{width, width, height, height},{width, width, height, height}, {height, height, width, width},{width, width, height, height}, {width, width, height, height},{width, width, height, height}};
        if( a.overlaps(x,y,width2[frame][direction-1],height2[frame][direction-1]) && frame<10 )
        {
          if( (a.typeId > 0 && a.typeId < 11) || a.typeId > 20 )
          {
            if( frame==0 )
              finished = true;
            
            dmg = damage-a.defense;
            if( dmg <= 0 )
              dmg = 1;
            
              // A fifth of the damage, rounded down, so a hit of under 5 takes no hp though
              // damageShown is set the same way.
              a.hp -= dmg/5;
             // Unlike hitEnemy, this clears the hurt flag.
             Game.useImageDigits = false;
          
            if( a.posX>0 && a.posX+a.frameW<iApp.game.mapCols*16-16 && a.posY > 0 && a.posY+a.frameH<iApp.game.mapRows*16-16 )
            {
              a.posX += particles[i].dx;
              a.posY += particles[i].dy;
              if( !iApp.game.canMove(a) )
              {
                a.posX -= particles[i].dx;
                a.posY -= particles[i].dy;
              }
            }
            if( a.hp < 0 )
            {
              a.hp = 0;
              a.dead = true;
              if( iApp.game.gameMode == 5 )
                iApp.game.lives --;
              iApp.game.rollReward(a);
              if( a.typeId == 21 )
              {
                iApp.game.levelCleared = true;
              }
              if( a.typeId == 22 )
              {
                iApp.game.levelCleared = true;
              }
              if( a.typeId == 23 )
              {
                iApp.game.showResultMessage(-1);
              }
            }
            else
            {
              a.damageShown = dmg/5;
              a.damageAnim = 0;
            }
            Effect e = new Effect( -1, Actor.rfFrames[1], 2, a.posX+a.frameW/2-Actor.rfFrames[1].getWidth()/4-(a.typeId==23 && a.state==1?43:0), a.posY+a.frameH/2-(Actor.rfFrames[1].getHeight()/4), 0, 0, 2, 0, (byte)1, (byte)0 );
            iApp.game.addEffect( e );
          }
          return;
        }
      }
    }
  }
  
  /**
   * Test whether specified actor is hit by this effect
   * @param a Actor to be tested
   */
  public void hitHero( Actor a )
  {
    // Only frames 10 and up hit the hero, whose type id is 0.
    if( frame<10 || finished )
      return;
    if( kind==1 )
    {
      int dmg = 0;
      for( int i=0; i<particles.length; i++ )
      { 
        int x = particles[i].x;
        int y = particles[i].y;
        int width2[][] = {{height, height, width, width},{height, height, width, width}, {width, width, height, height},{height, height, width, width}, {height, height, width, width},{height, height, width, width}};
        int height2[][] = {{width, width, height, height},{width, width, height, height}, {height, height, width, width},{width, width, height, height}, {width, width, height, height},{width, width, height, height}};
        if( a.overlaps(x,y,width2[frame-10][direction-1],height2[frame-10][direction-1]) )
        {
          if( a.typeId==0 )
          {
            dmg = damage-a.defense;
            // dmg is computed but the hero always loses 5 hp.
            if( dmg < 0 )
              dmg = 0;
            a.hp -= 5;
            Game.heroHit = true;
            if( a.posX>0 && a.posX+a.frameW<iApp.game.mapCols*16-16 && a.posY > 0 && a.posY+a.frameH<iApp.game.mapRows*16-16 )
            {
              
              // Position and scroll are saved because movePlayer may move both; they are restored
              // together if the hero ends up blocked.
              int prevPosX = a.posX;
              int prevPosY = a.posY;
              int prevScrollX = iApp.game.cameraX;
              int prevScrollY = iApp.game.cameraY;
              // Turn the hero according to the effect's direction
              switch ( direction )
              {
                // The hero is turned toward the effect's direction, directions 1 and 2 and 3
                // and 4 swapping.
                case 1: a.direction = 2; iApp.game.movePlayer(2); break;
                case 2: a.direction = 1; iApp.game.movePlayer(1); break;
                case 3: a.direction = 4; iApp.game.movePlayer(4); break;
                case 4: a.direction = 3; iApp.game.movePlayer(3); break;
              }
              if( !iApp.game.canMove(a) )
              {
                iApp.game.cameraX = prevScrollX;
                iApp.game.cameraY = prevScrollY;
                a.posX = prevPosX;
                a.posY = prevPosY;
              }
            }
            if( a.hp < 0 )
            {
              a.hp = 0;
              a.dead = true;
              iApp.game.showResultMessage( 0 );
            }
            else
            {
              a.damageShown = damage;
              a.damageAnim = 0;
            }
            // A burst of 25 particles with speeds under 20 and lifetimes under 4, drawn as discs.
            Effect e = new Effect( 5, a.posX+a.frameW/2, a.posY+a.frameH/2, 20, 20, 25, 4 );
            iApp.game.addEffect( e );
          }
          return;
        }
      }
    }
  }
}
