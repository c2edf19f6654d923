package unnamed;

/**
 * Marks the classes that handle the map's actions.
 */
public interface ActionHandler {
}
