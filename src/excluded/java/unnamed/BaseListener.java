/*
 * Marker interface that adds no members to those inherited from BaseNotifier.
 */
package unnamed;

public interface BaseListener extends BaseNotifier {}
