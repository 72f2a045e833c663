/*
 * Holds ObjectId constants. Two of them are built by static helpers while the interface is
 * initialized, and the preset ones alias values from ObjectIds.
 */
package unnamed;

public interface Settings {
    public static final ObjectId root = new ObjectId("");
    /**
     * Interface fields initialize in textual order, so root must stay declared above this line
     * because buildRootGroup uses it as a parent.
     */
    public static final ObjectId rootGroup = buildRootGroup();
    public static final ObjectId emptyRoot = new ObjectId("");
    public static final ObjectId emptyGroup = buildEmptyGroup();
    public static final ObjectId presetY = ObjectIds.presetY;
    public static final ObjectId presetD = ObjectIds.presetD;
    public static final ObjectId presetM = ObjectIds.presetM;
    public static final ObjectId presetW = ObjectIds.presetW;
    public static final ObjectId presetX = ObjectIds.presetX;

    // Creates the numbered branches under both roots; only the last identifier is kept.
    public static ObjectId buildRootGroup() {
        // These identifiers are built only for their construction and aren't stored anywhere here.
        new ObjectId(root, "1");
        new ObjectId(root, "2");
        new ObjectId(root, "3");
        new ObjectId(root, "4");
        new ObjectId(root, "5");
        ObjectId group = new ObjectId("");
        new ObjectId(group, "1");
        new ObjectId(group, "2");
        new ObjectId(group, "3");
        new ObjectId(group, "4");
        new ObjectId(group, "5");
        return new ObjectId("");
    }

    /**
     * Returns ObjectIds.groupBase after constructing three identifiers that aren't kept.
     */
    public static ObjectId buildEmptyGroup() {
        new ObjectId("");
        new ObjectId("");
        new ObjectId("");
        return ObjectIds.groupBase;
    }
}
