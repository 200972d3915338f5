/**
 * A single particle of an effect
 */
public class Particle
{
  /**
   * Constructor
   */
  public Particle()
  {
  }
  
  /**
   * Constructor
   * @param x Horizontal position
   * @param y Vertical position
   * @param dx Change in horizontal position per tick
   * @param dy Change in vertical position per tick
   * @param lifetime Time in ticks that particle is alive
   */
  public Particle( int x, int y, int dx, int dy, int lifetime )
  {
    // The radius and age fields stay zero and dead stays false; only the particle constructor in
    // Effect sets radius.
    this.x = x;
    this.y = y;
    this.dx = dx;
    this.dy = dy;
    this.lifetime = lifetime;
  }
  
  /**
   * Position, change in position per tick and radius of the particle
   */
  public int x, y, dx, dy, radius;
  /**
   * Lifetime of particle in ticks
   */
  public int lifetime;
  /**
   * Current age of particle
   */
  public int age;
  /**
   * Has particle expired?
   */
  public boolean dead;
}
