package unnamed;

/** A key paired with its key id. */
public final class KeyAndId {
  public final KeyEntry key;
  /**
   * Both fields are final, so the pairing is fixed at construction.
   */
  public final int keyId;

  public KeyAndId(KeyEntry key, int keyId) {
    this.key = key;
    this.keyId = keyId;
  }
}
