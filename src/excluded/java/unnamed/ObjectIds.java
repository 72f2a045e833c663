/*
 * Interface constants holding object identifiers. Initializing them also creates and interns a
 * wider set of attribute and PKIX identifiers as a side effect. Constant initializers run in the
 * order written, so internAttributeTypes runs first, then the two fromString lookups, then
 * registerIdentifiers. Apart from telephoneNumber, name and organizationIdentifier, no built
 * identifier is kept in a field.
 */
package unnamed;

public interface ObjectIds {
    /** 2.5.4.20 */
    ObjectIdentifier telephoneNumber = internAttributeTypes();

    // Interns the common attribute type identifiers and yields the one for 2.5.4.20.
    static ObjectIdentifier internAttributeTypes() {
        new ObjectIdentifier("2.5.4.3").intern();
        new ObjectIdentifier("2.5.4.6").intern();
        new ObjectIdentifier("2.5.4.7").intern();
        new ObjectIdentifier("2.5.4.8").intern();
        new ObjectIdentifier("2.5.4.10").intern();
        new ObjectIdentifier("2.5.4.11").intern();
        return new ObjectIdentifier("2.5.4.20").intern();
    }

    /** 2.5.4.41 */
    ObjectIdentifier name = MiscUtils.fromString("2.5.4.41");
    /** 2.5.4.97 */
    ObjectIdentifier organizationIdentifier = MiscUtils.fromString("2.5.4.97");

    /**
     * Holding the result of registerIdentifiers makes those registrations part of the interface's
     * initialization.
     */
    boolean initialized = registerIdentifiers();

    // Creates and interns further identifiers; always yields true.
    static boolean registerIdentifiers() {
        new ObjectIdentifier("1.3.14.3.2.26").intern();
        new ObjectIdentifier("1.3.36.3.2.1").intern();
        new ObjectIdentifier("1.3.36.3.3.1.2").intern();
        new ObjectIdentifier("2.5.8.1.1").intern();
        // pkix is never interned itself; it only serves as the base for the branch identifiers
        // below.
        ObjectIdentifier pkix = new ObjectIdentifier("1.3.6.1.5.5.7");
        // These branches and 2.5.29 are constructed but not interned, unlike the access descriptor
        // children.
        new ObjectIdentifier(pkix, "6.30");
        new ObjectIdentifier(pkix, "6.31");
        new ObjectIdentifier(pkix, "6.32");
        new ObjectIdentifier(pkix, "6.33");
        new ObjectIdentifier(pkix, "1");
        new ObjectIdentifier("2.5.29");
        ObjectIdentifier accessDescriptors = new ObjectIdentifier(pkix, "48");
        new ObjectIdentifier(accessDescriptors, "2").intern();
        new ObjectIdentifier(accessDescriptors, "1").intern();
        return true;
    }
}
