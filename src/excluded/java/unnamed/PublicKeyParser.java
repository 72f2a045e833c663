/*
 * Maps algorithm OIDs to KeyHandler entries in a static table that is filled once at class load,
 * and createPublicKey switches on the handler's type byte to pick a decoder. Types 0 to 5 each
 * have their own case, while type 6 and any other value take the default multi-tree case. An OID
 * missing from the table is reported through ErrorLog.failWith and yields null. Tree and
 * multi-tree keys accept two encodings: one carries parameters in the algorithm identifier with
 * the seed and root in the key sequence, the other is a key whose first four bytes select a
 * registry entry.
 */
package unnamed;

import java.io.IOException;
import java.util.HashMap;

/**
 * Creates public key objects from encoded public key info, choosing the decoder by the key's algorithm identifier.
 */
public abstract class PublicKeyParser
{
    /**
     * Keys are OID objects taken from an algorithm identifier; values carry the type byte that
     * createPublicKey switches on.
     */
    public static final HashMap algorithmHandlers;

    public static StreamUtils createPublicKey(PublicKeyInfo publicKeyInfo) throws IOException {
        StreamUtils parameters;

        AlgorithmRef algorithm = publicKeyInfo.algorithm;
        KeyHandler handler = (KeyHandler) algorithmHandlers.get(algorithm.oid);
        // These stay null unless the matching branch below assigns them.
        CategoryPublicKey categoryKey = null;
        MatrixKeyStructure matrixKey = null;
        TreeKeyStructure treeKey = null;
        // If failWith returns instead of throwing, the caller receives null.
        if (handler == null) {
            ErrorLog.failWith(algorithm.oid, "algorithm identifier in public key not recognised: ");
            return null;
        }

        Asn1Primitive keyObject;
        switch (handler.type) {
            case 0: {
                keyObject = publicKeyInfo.parsePublicKey();
                byte[] keyBytes = AsnOctetString.fromObject(keyObject).octets;
                // A leading big-endian value of 1 selects the stacked form, which is parsed from
                // the bytes after that 4-byte prefix.
                if (StreamUtils.readIntBigEndian(keyBytes, 0) == 1) {
                    parameters = StackedPublicKey.parse(CryptoUtils.copyOfRange(keyBytes, 4, keyBytes.length));
                } else {
                    // Any other prefix is parsed whole, except that an input of exactly 64 bytes
                    // is first cut to its last 60 bytes.
                    if (keyBytes.length == 64) {
                        keyBytes = CryptoUtils.copyOfRange(keyBytes, 4, keyBytes.length);
                    }

                    parameters = SinglePublicKey.parse(keyBytes);
                }
                break;
            }
            case 1: {
                keyObject = publicKeyInfo.parsePublicKey();
                if (keyObject != null) {
                    AsnSequence seq = AsnSequence.fromObject(keyObject);
                    matrixKey = new MatrixKeyStructure(seq);
                }
                // The digest name is resolved from the digest OID held in the parsed key
                // structure.
                parameters = new MatrixPublicKey(matrixKey.codeLength, matrixKey.errorCount, matrixKey.matrix,
                        AlgorithmNames.digestName(matrixKey.digest.oid));
                break;
            }
            case 2: {
                byte[] keyBytes = publicKeyInfo.keyData.getOctets();
                parameters = new RawPublicKey(keyBytes);
                break;
            }
            case 3: {
                AlgorithmRef keyAlgorithm = publicKeyInfo.algorithm;
                // The unboxing cast requires the OID to have an entry in securityCategories; a
                // missing entry throws NullPointerException.
                int category = (Integer) AlgorithmNames.securityCategories.get(keyAlgorithm.oid);
                byte[] keyBytes = publicKeyInfo.keyData.getBytes();
                CategoryPublicKey key = new CategoryPublicKey();
                int length = keyBytes.length;
                // expected encoded key length for each known security category
                int expectedLength = 0;
                // Only categories 5 and 6 are known, and each demands an exact length: a category
                // 5 key of 14880 bytes is accepted, while one of 14879 bytes is logged as an
                // invalid size.
                if (category == 5) {
                    expectedLength = 14880;
                } else if (category == 6) {
                    expectedLength = 38432;
                } else {
                    ErrorLog.fail(MiscUtils.concatInt(category, "unknown security category: "));
                }
                if (expectedLength != 0) {
                    if (length == expectedLength) {
                        key.securityCategory = category;
                        key.keyBytes = CryptoUtils.cloneBytes(keyBytes);
                        categoryKey = key;
                    } else {
                        ErrorLog.fail("invalid key size for security category");
                    }
                }
                // When the category or the length is rejected and the log call returns,
                // categoryKey is still null, and so is the result.
                parameters = categoryKey;
                break;
            }
            case 4: {
                byte[] keyBytes = publicKeyInfo.keyData.getOctets();
                // The digest name comes from the algorithm parameters, and the key's octets are
                // passed to the constructor directly.
                String digestName = AlgorithmNames.digestNameOf(DigestParams.fromObject(publicKeyInfo.algorithm.parameters));
                parameters = new HashTreePublicKey(digestName, keyBytes);
                break;
            }
            case 5: {
                TreeKeyParams keyParams = TreeKeyParams.fromObject(publicKeyInfo.algorithm.parameters);
                // When parameters are present, the height and digest come from them, and the seed
                // and root come from the key sequence.
                if (keyParams != null) {
                    AsnOid digestOid = keyParams.digest.oid;
                    keyObject = publicKeyInfo.parsePublicKey();
                    if (keyObject != null) {
                        AsnSequence seq = AsnSequence.fromObject(keyObject);
                        treeKey = new TreeKeyStructure(seq);
                    }
                    TreeParameters treeParameters = new TreeParameters(keyParams.height, AlgorithmNames.createDigest(digestOid));
                    PublicKeyBuilder builder = new PublicKeyBuilder(treeParameters);
                    builder.seed = StreamUtils.copyBytes(CryptoUtils.cloneBytes(treeKey.seed));
                    builder.root = StreamUtils.copyBytes(CryptoUtils.cloneBytes(treeKey.root));
                    parameters = new TreePublicKey(builder);
                } else {
                    keyObject = publicKeyInfo.parsePublicKey();
                    byte[] keyBytes = AsnOctetString.fromObject(keyObject).octets;
                    // Without parameters, the first 4 key bytes, read big-endian, select an entry
                    // from TreeParameters.registry. The whole octet string, prefix included,
                    // becomes the encoded key.
                    int id = StreamUtils.readIntBigEndian(keyBytes, 0);
                    TreeParameters treeParameters = (TreeParameters) TreeParameters.registry.get(id);
                    PublicKeyBuilder builder = new PublicKeyBuilder(treeParameters);
                    builder.encoded = StreamUtils.copyBytes(keyBytes);
                    parameters = new TreePublicKey(builder);
                }
                break;
            }
            // Reached by type 6 and by any type byte that no case above handles; it mirrors the
            // tree case but also reads the layer count.
            default: {
                MultiTreeKeyParams keyParams = MultiTreeKeyParams.fromObject(publicKeyInfo.algorithm.parameters);
                if (keyParams != null) {
                    AsnOid digestOid = keyParams.digest.oid;
                    keyObject = publicKeyInfo.parsePublicKey();
                    if (keyObject != null) {
                        AsnSequence seq = AsnSequence.fromObject(keyObject);
                        treeKey = new TreeKeyStructure(seq);
                    }
                    MultiTreeParameters treeParameters = new MultiTreeParameters(keyParams.height, keyParams.layers, AlgorithmNames.createDigest(digestOid));
                    PublicKeyBuilder builder = new PublicKeyBuilder(treeParameters);
                    builder.seed = StreamUtils.copyBytes(CryptoUtils.cloneBytes(treeKey.seed));
                    builder.root = StreamUtils.copyBytes(CryptoUtils.cloneBytes(treeKey.root));
                    parameters = new MultiTreePublicKey(builder);
                } else {
                    keyObject = publicKeyInfo.parsePublicKey();
                    byte[] keyBytes = AsnOctetString.fromObject(keyObject).octets;
                    int id = StreamUtils.readIntBigEndian(keyBytes, 0);
                    MultiTreeParameters treeParameters = (MultiTreeParameters) MultiTreeParameters.registry.get(id);
                    PublicKeyBuilder builder = new PublicKeyBuilder(treeParameters);
                    builder.encoded = StreamUtils.copyBytes(keyBytes);
                    parameters = new MultiTreePublicKey(builder);
                }
            }
        }
        return parameters;
    }

    static {
        algorithmHandlers = new HashMap();
        // Several OIDs share a type: two map to 3, and the tree and multi-tree keys each have an
        // OID in both Settings and TreeOids.
        algorithmHandlers.put(Settings.categoryKey, new KeyHandler((byte) 3));
        algorithmHandlers.put(Settings.categoryKeyVariant, new KeyHandler((byte) 3));
        algorithmHandlers.put(Settings.hashTreeKey, new KeyHandler((byte) 4));
        algorithmHandlers.put(Settings.rawKey, new KeyHandler((byte) 2));
        algorithmHandlers.put(Settings.treeKey, new KeyHandler((byte) 5));
        algorithmHandlers.put(Settings.multiTreeKey, new KeyHandler((byte) 6));
        algorithmHandlers.put(TreeOids.treeKey, new KeyHandler((byte) 5));
        algorithmHandlers.put(TreeOids.multiTreeKey, new KeyHandler((byte) 6));
        algorithmHandlers.put(SignatureOids.stackedKey, new KeyHandler((byte) 0));
        algorithmHandlers.put(Settings.matrixKey, new KeyHandler((byte) 1));
    }
}
