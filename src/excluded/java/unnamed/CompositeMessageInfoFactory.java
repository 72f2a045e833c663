package unnamed;

/**
 * Combines several providers in priority order: message info for a type comes from the
 * first provider that supports it.
 */
public final class CompositeMessageInfoFactory implements MessageInfoProvider {
  /**
   * Order sets priority: the first provider supporting a type wins. The array must be set before
   * either method is called.
   */
  public MessageInfoProvider[] factories;

  @Override
  public boolean isSupported(Class clazz) {
    for (MessageInfoProvider factory : factories) {
      if (factory.isSupported(clazz)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public MessageInfo messageInfoFor(Class clazz) {
    for (MessageInfoProvider factory : factories) {
      if (factory.isSupported(clazz)) {
        return factory.messageInfoFor(clazz);
      }
    }
    CommonOps.unsupported(
            "No factory is available for message type: " + clazz.getName());
    // Reached only if CommonOps.unsupported returns normally.
    return null;
  }
}
