package objects;

/**
 * A placed object in the level world: position, turn (degrees, z up) and size.
 */
public class GameObject {

  public float x, y, z;
  public float rotation;
  public float scale = 1f;

  public GameObject(float x, float y, float z) {
    this.x = x;
    this.y = y;
    this.z = z;
  }

  public GameObject(float x, float y, float z, float rotation) {
    this(x, y, z);
    this.rotation = rotation;
  }
}
