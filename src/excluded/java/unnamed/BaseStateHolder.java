/*
 * An empty abstract subclass of AssociationStore that gives holder classes a shared base type.
 */
package unnamed;

public abstract class BaseStateHolder extends AssociationStore {
}
