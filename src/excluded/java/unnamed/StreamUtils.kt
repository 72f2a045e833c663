/*
 * Gathers static helpers that other code calls through the companion: matching two keysets entry
 * by entry, turning an HTTP Range header into one byte range, building ASN.1 values and digest
 * objects from names and OIDs, escaping bytes for display, looking up key templates and HMAC
 * names, and decoding private keys by their algorithm OID. The helpers do not call one another and
 * share no state, apart from the KeyTemplates lock taken by getKeyTemplate. Depending on the
 * helper, a failure comes back as a null after a report to DebugLog or ErrorReporter, as an
 * Invalid or Full HttpRange result, or as a thrown exception.
 */
package unnamed

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Matrix
import android.media.Image
import android.media.MediaCodecList
import android.net.ConnectivityManager
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.util.Log

import androidx.preference.PreferenceManager

import com.github.sysaza.androidipcamera.opentunnel.OpenTunnelNative

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.OutputStream
import java.io.PrintWriter
import java.nio.charset.StandardCharsets
import java.security.GeneralSecurityException
import java.security.KeyStore
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.ArrayList
import java.util.Collections
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

import javax.net.ssl.KeyManagerFactory

import kotlin.math.max
import kotlin.math.min

/**
 * Abstract base for the keys that parsePrivateKey returns: SecurityCategoryKey, SymmetricKeySpec,
 * XmssKey and the other key types it builds must be StreamUtils subtypes for those returns to
 * compile.
 */
abstract class StreamUtils : Codec {

    companion object {
        @JvmField
        val ESC_BYTE = SelectorFunction(27.toByte())

        /**
         * Returns true only when both keysets have the same number of entries and each entry of
         * ks1 pairs with a different entry of ks2 under HttpRange.matchKey. Both arrays are cloned
         * first, so setting matched slots to null touches only the copies. Pairing is greedy. With
         * ks1 [A, A] and ks2 [A, B], the first A takes ks2's A, the second finds only B, and the
         * result is false. [A, B] against [B, A] pairs both entries and returns true.
         */
        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        fun keysetsMatch(
            ks1: QuicrqAuth,
            ks2: QuicrqAuth,
        ): Boolean {
            val entries1 = ks1.entries.clone()
            val entries2: Array<Entry?> = ks2.entries.clone() as Array<Entry?>
            if (entries1.size != entries2.size) {
                return false
            }
            // Search from the end when the first attribute types of the leading entries differ.
            var primariesOnly = false
            // The key ids are compared only when both leading entries have a primary key; if
            // either is null, the forward search is used.
            val p = entries1[0].primaryKey()
            val p2 = entries2[0]?.primaryKey()
            if (p != null && p2 != null) {
                primariesOnly = !p.keyId.matches(p2.keyId)
            }
            for (entry1 in entries1) {
                var matchFound = false
                if (primariesOnly) {
                    for (k2 in entries2.indices.reversed()) {
                        val entry2 = entries2[k2]
                        if (entry2 != null && HttpRange.matchKey(entry1, entry2)) {
                            entries2[k2] = null // can't match twice
                            matchFound = true
                            break
                        }
                    }
                } else {
                    for (k2 in entries2.indices) {
                        val entry2 = entries2[k2]
                        if (entry2 != null && HttpRange.matchKey(entry1, entry2)) {
                            entries2[k2] = null // can't match twice
                            matchFound = true
                            break
                        }
                    }
                }
                if (!matchFound) return false
            }
            return true
        }

        /**
         * Accepts only a single range, written bytes=first-last, bytes=first- or bytes=-suffix,
         * with the prefix checked case-sensitively; anything malformed, including a comma list, is
         * Invalid. With length 1000, bytes=0-499 gives 0..499, bytes=500- gives 500..999,
         * bytes=-200 gives 800..999, and bytes=900-2000 is clamped to 900..999.
         */
        @JvmStatic
        fun parseHttpRange(
            rawHeader: String?,
            length: Long,
        ): HttpRange {
            // A null header becomes empty and so fails the prefix test as Invalid.
            val header = rawHeader?.trim().orEmpty()
            if (!header.startsWith("bytes=")) return Invalid

            // Index 6 is the length of "bytes=".
            val spec = header.substring(6).trim()
            if (spec.isEmpty() || ',' in spec) return Invalid

            val dash = spec.indexOf('-')
            if (dash < 0) return Invalid

            val firstRaw = spec.substring(0, dash).trim()
            val secondRaw = spec.substring(dash + 1).trim()

            if (firstRaw.isEmpty()) {
                val suffixLength = secondRaw.toLongOrNull() ?: return Invalid
                // A suffix of zero or less, or an empty resource, yields Full instead of a range.
                // A suffix longer than the resource starts at 0, so length 100 with bytes=-500
                // gives 0..99.
                if (suffixLength <= 0L || length <= 0L) return Full

                val start = max(0L, length - suffixLength)
                return Satisfiable(ByteRange(start, length - 1L))
            }

            val start = firstRaw.toLongOrNull() ?: return Invalid
            if (start < 0L) return Invalid
            // A start at or past the end is not rejected: with length 1000, bytes=1000- returns
            // Full.
            if (start >= length) return Full

            val end = if (secondRaw.isEmpty()) {
                length - 1L
            } else {
                secondRaw.toLongOrNull() ?: return Invalid
            }
            // A last position below the first, as in bytes=5-3, is Invalid; this test runs before
            // the end is clamped to length - 1.
            if (end < start) return Invalid

            return Satisfiable(
                ByteRange(start, min(end, length - 1L)),
            )
        }

        /**
         * Builds the ASN.1 value of one attribute of the given oid from its string form. A leading
         * # marks hex-encoded DER, which is parsed directly. Otherwise the string, with one
         * leading backslash removed, is wrapped by OID in a BMP, string-value or IA5 type, or is
         * UTF-8 encoded into octets for any other OID.
         */
        @JvmStatic
        fun createAsn1Value(
            oid: ObjectIdentifier,
            value: String,
        ): AsnObject? {
            var value = value
            if (!value.isEmpty() && value[0] == '#') {
                try {
                    // Pairs of hex digits after the # become bytes, and an odd trailing digit is
                    // dropped, so #0403 and #04035 both yield the two bytes 04 03.
                    val v = (value.length - 1) / 2
                    val bytes = ByteArray(v)
                    for (i in 0 until v) {
                        bytes[i] = ((HttpRange.hexDigit(value[1 + 2 * i]) shl 4) or HttpRange.hexDigit(value[2 + 2 * i])).toByte()
                    }

                    // convert to object.
                    return AsnObject.fromByteArray(bytes)
                } catch (e: IOException) {
                    // A parse failure reaches the caller as an AsnException naming the OID, not as
                    // the IOException.
                    throw AsnException("can't recode value for oid " + oid.id, 0.toByte())
                }
            } else {
                // escaped value?
                if (!value.isEmpty() && value[0] == '\\') {
                    // Removing the backslash lets a value that starts with # be kept as text: \#ab
                    // becomes the literal #ab.
                    value = value.substring(1)
                }
            }

            if (oid.matches(KeyAlgorithmOids.bmpPrimaryOid) || oid.matches(KeyAlgorithmOids.bmpSecondaryOid)) {
                return AsnBmpString(value)
            } else if (oid.matches(KeyAlgorithmOids.stringValueOid)) {
                return AsnStringValue(value)
            } else if (oid.matches(KeyAlgorithmOids.ia5PrimaryOid) || oid.matches(KeyAlgorithmOids.ia5SecondaryOid) || oid.matches(KeyAlgorithmOids.ia5TertiaryOid) || oid.matches(KeyAlgorithmOids.ia5QuaternaryOid)) {
                return AsnIa5String(value)
            } else {
                val chars = value.toCharArray()
                val outBytes = ByteArrayOutputStream()
                try {
                    ByteStringUtils.writeUtf8(chars, outBytes)
                } catch (e: IOException) {
                    DebugLog.error("cannot encode string to byte array!")
                    // The method returns null only here, when the UTF-8 encoder throws.
                    return null
                }
                val bytes = outBytes.toByteArray()
                return AsnOctetBytes(bytes)
            }
        }

        /**
         * Maps the five listed hashes to Mac algorithm names; any other value throws
         * NoSuchAlgorithmException.
         */
        @JvmStatic
        @Throws(NoSuchAlgorithmException::class)
        fun getHmacAlgorithm(hash: HashAlgorithm): String =
            when (hash) {
                HashAlgorithm.SHA_1 -> "HmacSha1"
                HashAlgorithm.SHA_224 -> "HmacSha224"
                HashAlgorithm.SHA_256 -> "HmacSha256"
                HashAlgorithm.SHA_384 -> "HmacSha384"
                HashAlgorithm.SHA_512 -> "HmacSha512"
                else -> throw NoSuchAlgorithmException("hash unsupported for HMAC: $hash")
            }

        /**
         * Writes value as four bytes, most significant first: 0x01020304 gives 01 02 03 04, and -1
         * gives FF FF FF FF. toByte keeps only the low eight bits of each shifted value.
         */
        @JvmStatic
        fun putIntBigEndian(
            value: Int,
            bos: ByteSink,
        ) {
            bos.write((value ushr 24).toByte())
            bos.write((value ushr 16).toByte())
            bos.write((value ushr 8).toByte())
            bos.write(value.toByte())
        }

        /**
         * Flattens every prefix group of the keyset into KeyEntry records and checks that the
         * primary key's id appears among them. The method returns nothing; it reports problems by
         * logging or by throwing.
         */
        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        fun validateKeyset(keyset: KeyEntrySet) {
            val keyEntries: MutableList<KeyEntry> = ArrayList()

            for (entries in (keyset.entriesByPrefix as ConcurrentHashMap<*, *>).values) {
                for (entryMeta in entries as List<KeyEntryMeta>) {
                    val status =
                        when (entryMeta.status.ordinal) {
                            1 -> KeyStatusType.ENABLED
                            2 -> KeyStatusType.DISABLED
                            3 -> KeyStatusType.DESTROYED
                            else -> {
                                DebugLog.error("Unknown key status")
                                return
                            }
                        }
                    val keyId = entryMeta.keyId
                    var typeUrl = entryMeta.typeUrl
                    typeUrl =
                        if (typeUrl.startsWith("type.googleapis.com/google.crypto.")) {
                            typeUrl.substring(34)
                        } else {
                            typeUrl
                        }
                    val outputPrefixType = entryMeta.outputPrefixType.name
                    keyEntries.add(KeyEntry(status, keyId, typeUrl, outputPrefixType))
                }
            }
            val primaryKeyId: Int? = (keyset.primary as KeyEntryMeta?)?.keyId
            try {
                // The check is skipped when the keyset has no primary. A primary id that matches
                // no entry raises GeneralSecurityException, which is rethrown wrapped in
                // IllegalStateException.
                if (primaryKeyId != null && keyEntries.none { it.keyId == primaryKeyId }) {
                    throw GeneralSecurityException("primary key ID is not present in entries")
                }
                Collections.unmodifiableList(keyEntries)
            } catch (e: GeneralSecurityException) {
                throw IllegalStateException(e)
            }
        }

        @JvmStatic
        fun escapeBytes(value: ByteString): String {
            val builder = StringBuilder(value.size())
            for (i in 0 until value.size()) {
                val b = value.byteAt(i)
                when (b.toInt()) {
                    0x07 -> builder.append("\\a")
                    '\b'.code -> builder.append("\\b")
                    '\t'.code -> builder.append("\\t")
                    '\n'.code -> builder.append("\\n")
                    '\u000b'.code -> builder.append("\\v")
                    '\u000c'.code -> builder.append("\\f")
                    '\r'.code -> builder.append("\\r")
                    '\"'.code -> builder.append("\\\"")
                    '\''.code -> builder.append("\\'")
                    '\\'.code -> builder.append("\\\\")
                    else -> if (b < 0x20 || b >= 0x7f) {
                        // Bytes are signed, so 0x80 to 0xFF are negative and pass the b < 0x20
                        // test. For 0xFF, b.toInt() is -1 and the three digits are 3, 7 and 7,
                        // giving \377; 0x1b gives \033.
                        builder.append('\\')
                        builder.append(((b.toInt() ushr 6 and 0x3) + '0'.code).toChar())
                        builder.append(((b.toInt() ushr 3 and 0x7) + '0'.code).toChar())
                        builder.append(((b.toInt() and 0x7) + '0'.code).toChar())
                    } else {
                        builder.append(b.toInt().toChar())
                    }
                }
            }
            return builder.toString()
        }

        /**
         * Wraps KeyTemplates.templates while holding the KeyTemplates class lock, then looks up
         * the name after leaving the block. An unknown name throws GeneralSecurityException
         * instead of returning null.
         */
        @JvmStatic
        @Throws(GeneralSecurityException::class)
        fun getKeyTemplate(templateName: String): KeyTemplate {
            val m = synchronized(KeyTemplates::class.java) {
                Collections.unmodifiableMap(KeyTemplates.templates)
            }
            return m[templateName] ?: throw GeneralSecurityException("cannot find key template: $templateName")
        }

        /**
         * Returns an AlgorithmIdentifier for the digest identifier supplied as a String in text form.
         *
         * @param digestName the name for the digest.
         * @return the AlgorithmIdentifier for the digest id.
         */
        @JvmStatic
        fun getDigestParams(digestName: String): AlgorithmIdentifier? {
            // Names must match exactly, so SHA-256 works but sha256 does not. Only SHA-1 carries
            // explicit parameters, Sha1Params.INSTANCE; the SHA-2 identifiers hold just the OID.
            if (digestName == "SHA-1") return AlgorithmIdentifier(
                OiwOids.sha1,
                Sha1Params.INSTANCE
            ) else if (digestName == "SHA-224") return AlgorithmIdentifier(
                Sha2Oids.sha224
            ) else if (digestName == "SHA-256") return AlgorithmIdentifier(
                Sha2Oids.sha256
            ) else if (digestName == "SHA-384") return AlgorithmIdentifier(
                Sha2Oids.sha384
            ) else if (digestName == "SHA-512") return AlgorithmIdentifier(
                Sha2Oids.sha512
            )
            // Any other name is reported and answered with null rather than an exception.
            ErrorReporter.report("unrecognised digest algorithm: $digestName")
            return null
        }

        /**
         * Returns a new digest object for the five supported OIDs; for any other OID it reports
         * the OID and returns null.
         */
        @JvmStatic
        fun createDigest(digestAlgorithm: AlgorithmIdentifier): ByteSink? {
            val oid = digestAlgorithm.oid
            if (oid.matches(OiwOids.sha1)) {
                // SHA-1 and SHA-224 get a new words array, of 80 and 64 entries, and a reset()
                // before they are returned. The SHA-256, SHA-384 and SHA-512 cases return the
                // constructed object as it is.
                val digest = Sha1Digest()
                digest.words = IntArray(80)
                digest.reset()
                return digest
            }
            else if (oid.matches(Sha2Oids.sha224)) {
                // Sha256Digest serves both SHA-224 and SHA-256, and Sha512Digest serves both
                // SHA-384 and SHA-512; within each pair, only the byte argument, 0 or 1, differs.
                val digest = Sha256Digest(0.toByte())
                digest.words = IntArray(64)
                digest.reset()
                return digest
            }
            else if (oid.matches(Sha2Oids.sha256)) {
                return Sha256Digest(1.toByte())
            }
            else if (oid.matches(Sha2Oids.sha384)) {
                return Sha512Digest(0.toByte())
            }
            else if (oid.matches(Sha2Oids.sha512)) {
                return Sha512Digest(1.toByte())
            }
            else {
                DebugLog.reportOid(
                    oid,
                    "unrecognised OID in digest algorithm identifier: "
                )
                return null
            }
        }

        /**
         * Decodes a private key by testing the algorithm OID against seven families in order and
         * building the matching key object from the encoded value. An unrecognised OID, an unknown
         * security category, a wrong key size or a missing BDS class gives null after a report.
         */
        @JvmStatic
        @Throws(IOException::class)
        fun parsePrivateKey(pki: XmssMtPrivateKeyInfo): StreamUtils? {
            val algorithm = pki.algorithm
            val algOid: ObjectIdentifier = algorithm.oid
            val algId = algOid.id
            val baseId = PqcOids.securityCategoryBase.id
            // The algorithm OID lies below the security-category arc.
            if (algId.length > baseId.length && algId[baseId.length] == '.' && algId.startsWith(baseId)) {
                val encoded: AsnOctetString = AsnOctetString.fromObject(pki.encodedValue())
                val secCat = KeyUtils.securityCategories[algorithm.oid] as Int
                val keyB: ByteArray = encoded.bytes
                val keySK = SecurityCategoryKey()
                // Only categories 5 and 6 are known, each with one exact key length in bytes; any
                // other category is reported and yields null.
                val expectedSize = when (secCat) {
                    5 -> 5224
                    6 -> 12392
                    else -> {
                        ErrorReporter.report("unknown security category: $secCat")
                        return null
                    }
                }
                if (keyB.size == expectedSize) {
                    keySK.category = secCat
                    keySK.key = CameraRecordingUtils.cloneBytes(keyB)
                    return keySK
                }
                ErrorReporter.report("invalid key size for security category")
                return null
            } else if (algOid.matches(PqcOids.symmetricKeyOid)) {
                val encoded: AsnOctetString = AsnOctetString.fromObject(pki.encodedValue())
                val key: ByteArray = encoded.bytes
                val keyName: String = KeyUtils.keyNameOf(
                    KeySpecHolder.fromParams(
                        algorithm.parameters
                    )
                )
                val spec = SymmetricKeySpec(keyName, key)
                return spec
            } else if (algOid.matches(PqcOids.shortKeyOid)) {
                val encoded: AsnOctetString = AsnOctetString.fromObject(pki.encodedValue())
                val key: ByteArray = encoded.bytes
                // Bytes are read in little-endian pairs, so 34 12 becomes 0x1234. The number of
                // shorts is size / 2, so an odd final byte is ignored.
                val shortVal = ShortArray(key.size / 2)
                for (shortsIndex in shortVal.indices) {
                    val byteIndex = shortsIndex * 2
                    val lowByte = key[byteIndex].toInt() and 0xFF
                    val highByte = key[byteIndex + 1].toInt() and 0xFF
                    shortVal[shortsIndex] = (lowByte or (highByte shl 8)).toShort()
                }
                return ShortKeyData(shortVal)
            } else if (algOid.matches(KeyOids.xmssKeyOid)) {
                val encoded: AsnOctetString = AsnOctetString.fromObject(pki.encodedValue())
                val keyBytes: ByteArray = encoded.bytes
                val publicKey: PublicKeyHolder? = pki.publicKey
                // The key's first four bytes hold an index, read at offset 0. The value 1 selects
                // XmssKey and any other value selects XmssNoPubKey; in every branch the key
                // material starts after those four bytes.
                val index: Int = CameraRecordingUtils.readIntBigEndian(keyBytes, 0)
                if (index == 1) {
                    if (publicKey != null) {
                        val pubBytes: ByteArray = publicKey.payloadBytes()
                        val privRaw: ByteArray = CameraRecordingUtils.copyOfRange(keyBytes, 4, keyBytes.size)
                        // The public key payload also loses its first four bytes before
                        // KeyWithIdHolder.parse reads it.
                        val curRaw: ByteArray = CameraRecordingUtils.copyOfRange(pubBytes, 4, pubBytes.size)
                        val privateKey: XmssKey = XmssKey.fromBytes(privRaw)
                        privateKey.publicKeyHolder = KeyWithIdHolder.parse(curRaw)
                        return privateKey
                    } else {
                        return XmssKey.fromBytes(CameraRecordingUtils.copyOfRange(keyBytes, 4, keyBytes.size))
                    }
                } else {
                    if (publicKey != null) {
                        val pubBytes: ByteArray = publicKey.payloadBytes()
                        val privateKey: XmssNoPubKey =
                            XmssNoPubKey.parse(CameraRecordingUtils.copyOfRange(keyBytes, 4, keyBytes.size))
                        PublicKeyData.parse(pubBytes)
                        return privateKey
                    } else {
                        return XmssNoPubKey.parse(
                            CameraRecordingUtils.copyOfRange(
                                keyBytes,
                                4,
                                keyBytes.size
                            )
                        )
                    }
                }
            } else if (algOid.matches(PqcOids.xmssMtOid)) {
                // The tree height and digest OID come from the algorithm parameters. The index,
                // seeds, root, optional maxIndex and BDS state come from the encoded value, which
                // must be present: otherwise keyParams!! throws NullPointerException, and the
                // catch below handles only ClassNotFoundException.
                val keyParam: KeyParamsA = KeyParamsA.fromObject(algorithm.parameters)
                val digestOid: ObjectIdentifier = keyParam.treeDigest.oid
                try {
                    val encoded: AsnObject? = pki.encodedValue()
                    var keyParams: XmssMtParamsReader? = null
                    if (encoded != null) {
                        keyParams = XmssMtParamsReader(AsnSequence.fromObject(encoded))
                    }
                    val bldr =
                        XmssMtKeyBuilderHelper(keyParam.height, KeyUtils.digestNameOf(digestOid))
                    val bldr_ =
                        XmssMtKeyBuilder(bldr)
                    val keyParams_ = keyParams!!
                    val bdsState: ByteArray = keyParams_.bdsState
                    bldr_.index = keyParams_.index
                    bldr_.secretKeySeed = CameraRecordingUtils.copyBytes(CameraRecordingUtils.cloneBytes(keyParams_.secretKeySeed))
                    bldr_.secretKeyPrf = CameraRecordingUtils.copyBytes(CameraRecordingUtils.cloneBytes(keyParams_.secretKeyPrf))
                    bldr_.publicSeed = CameraRecordingUtils.copyBytes(CameraRecordingUtils.cloneBytes(keyParams_.publicSeed))
                    bldr_.root = CameraRecordingUtils.copyBytes(CameraRecordingUtils.cloneBytes(keyParams_.root))
                    // maxIndex is copied only when the version is nonzero; with version 0 the
                    // builder is left without it.
                    if (keyParams_.version != 0) {
                        bldr_.maxIndex = keyParams_.maxIndex
                    }
                    // The BDS state is deserialized as BdsStateMt only when cloneBytes returns
                    // non-null, and is then rebuilt with the tree digest OID.
                    if (CameraRecordingUtils.cloneBytes(bdsState) != null) {
                        val xmssBds: BdsStateMt = CameraRecordingUtils.deserializeChecked(CameraRecordingUtils.cloneBytes(bdsState), BdsStateMt::class.java)
                        bldr_.bdsState = BdsStateMt(xmssBds, digestOid)
                    }
                    return XmssMtKeyStateWrapper(bldr_)
                } catch (e: ClassNotFoundException) {
                    ErrorReporter.reportWithDetail(e.message, "ClassNotFoundException processing BDS state: ")
                    return null
                }
            } else if (algOid.matches(SignatureOids.xmssOid)) {
                // Follows the same steps as the xmssMtOid branch, except that the helper also
                // takes keyParam.layers, the state type is BdsState, and the result is an
                // XmssMtKeyState.
                val keyParam: KeyParamsC = KeyParamsC.fromObject(algorithm.parameters)
                val digestOid: ObjectIdentifier = keyParam.treeDigest.oid
                try {
                    val encoded: AsnObject? = pki.encodedValue()
                    var keyParams: XmssParamsReader? = null
                    if (encoded != null) {
                        keyParams = XmssParamsReader(AsnSequence.fromObject(encoded))
                    }
                    val bldr =
                        XmssKeyBuilderHelper(keyParam.height, keyParam.layers, KeyUtils.digestNameOf(digestOid))
                    val bldr_ =
                        XmssKeyBuilder(bldr)
                    val keyParams_ = keyParams!!
                    val bdsState: ByteArray = keyParams_.bdsState
                    bldr_.index = keyParams_.index
                    bldr_.secretKeySeed = CameraRecordingUtils.copyBytes(CameraRecordingUtils.cloneBytes(keyParams_.secretKeySeed))
                    bldr_.secretKeyPrf = CameraRecordingUtils.copyBytes(CameraRecordingUtils.cloneBytes(keyParams_.secretKeyPrf))
                    bldr_.publicSeed = CameraRecordingUtils.copyBytes(CameraRecordingUtils.cloneBytes(keyParams_.publicSeed))
                    bldr_.root = CameraRecordingUtils.copyBytes(CameraRecordingUtils.cloneBytes(keyParams_.root))
                    if (keyParams_.version != 0) {
                        bldr_.maxIndex = keyParams_.maxIndex
                    }
                    if (CameraRecordingUtils.cloneBytes(bdsState) != null) {
                        var xmssBds: BdsState = CameraRecordingUtils.deserializeChecked(CameraRecordingUtils.cloneBytes(bdsState), BdsState::class.java)
                        xmssBds = xmssBds.withDigest(digestOid)
                        // A stored maxIndex of 0 is replaced by 2^height - 1, so height 10 gives
                        // 1023; any other value is kept.
                        if (xmssBds.maxIndex == 0L) bldr_.bdsState = BdsState(
                            xmssBds,
                            (1L shl keyParam.height) - 1L
                        )
                        else bldr_.bdsState = xmssBds
                    }
                    return XmssMtKeyState(bldr_)
                } catch (e: ClassNotFoundException) {
                    ErrorReporter.reportWithDetail(e.message, "ClassNotFoundException processing BDS state: ")
                    return null
                }
            } else if (algOid.matches(SignatureOids.gfCurveOid)) {
                // The key's field polynomial builds two separate GfField objects: one is passed on
                // as a, and the other underlies the Goppa polynomial gf. The name passed on comes
                // from the key's digest OID through curveNameOf.
                val ec: GfCurveKey = GfCurveKey.fromObject(pki.encodedValue())
                val codeLength = ec.codeLength
                val fieldPoly = ec.fieldPoly
                val errorCount = ec.errorCount
                val a = GfField(fieldPoly)
                val b = GfField(fieldPoly)
                val gf = GF2Polynomial(b, ec.goppaPoly)
                val permutation = PolynomialBytes(ec.permutation)
                val name: String = KeyUtils.curveNameOf(ec.digest.oid)
                return GfPrivateKey(codeLength, errorCount, a, gf, permutation, name)
            } else {
                // Any OID outside the seven families is reported and answered with null.
                ErrorReporter.reportIssue("algorithm identifier in private key not recognised")
                return null
            }
        }
    }
}
