package unnamed;

/** Base associated with a name. */
public abstract class NamedBase extends BaseNode {
  public final String name;

  public NamedBase(String name) {
    // The name is stored as given; null is not rejected.
    this.name = name;
  }
}
