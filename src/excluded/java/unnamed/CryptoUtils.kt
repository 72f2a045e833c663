/*
 * Collects stateless companion helpers for four unrelated jobs. encodeDnValue escapes an ASN.1
 * attribute value into distinguished-name text, canonicalizeValue turns that text into a
 * normalized form, and namesEqual and appendAttribute use them to compare and print names.
 * resolveThemeWrapper and the elevation methods adjust views for a theme overlay and for the
 * elevation of their ancestors, and createRevealAnimator pairs a property animator with a
 * framework circular reveal. mergeTreeNodes hashes two equal-height nodes into one, buildTreeRoot
 * applies it level by level, and createPrivateKeyInfo turns a key or parameter object into a
 * PrivateKeyInfoData; most failures are logged and return null.
 */
package unnamed

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.ActivityManager
import android.content.Context
import android.content.ContextWrapper
import android.media.MediaCodecList
import android.media.MediaFormat
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.view.ViewAnimationUtils
import android.view.ViewGroup
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.view.ViewCompat
import androidx.preference.PreferenceManager
import com.github.sysaza.androidipcamera.R
import com.github.sysaza.androidipcamera.StreamingService
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.Hashtable

abstract class CryptoUtils {

    companion object {
        /**
         * Produces the form used for equality. The value is first escaped by encodeDnValue. A
         * '#'-prefixed hex form is decoded back to ASN.1 and, when that yields an Asn1Encodable,
         * replaced by its string value. StringCodec.canonicalize then runs, and the escaped spaces
         * at both ends and any doubled spaces inside are removed. A hex decoding or parsing
         * failure is logged and gives null.
         */
        fun canonicalizeValue(value: ASN1Object?): String? {
            var encoded = encodeDnValue(value)!!
            // A leading '#' marks the hex-of-encoding form that encodeDnValue writes for
            // non-string values. When the parsed object is not an Asn1Encodable, the hex text
            // stays as it is.
            if (encoded.isNotEmpty() && encoded[0] == '#') {
                val der = try {
                    DerCodec.encoder.decodeHex(encoded.length - 1, encoded)
                } catch (e: Exception) {
                    // The decode error is wrapped so that the log keeps the original exception as
                    // its cause.
                    val failure = DecodeException("exception decoding Hex string: ${e.message}", 1)
                    failure.underlying = e
                    ErrorLog.logWithCause(failure, "unknown encoding in name: ")
                    return null
                }
                val parsed = try {
                    Asn1Primitive.parse(der)
                } catch (e: IOException) {
                    ErrorLog.logWithCause(e, "unknown encoding in name: ")
                    return null
                }
                if (parsed is Asn1Encodable) {
                    encoded = parsed.stringValue()
                }
            }
            val canonical = StringCodec.canonicalize(encoded)
            val length = canonical.length
            // A string shorter than two characters cannot hold a backslash-space pair or a double
            // space, so it is returned unchanged.
            if (length < 2) return canonical

            val lastIndex = length - 1
            // Escaped spaces are stripped from both ends in whole backslash-space pairs. For
            // example, backslash-space, backslash-space, "a  b", backslash-space gives start 4 and
            // end 7, so trimmed is "a  b".
            var start = 0
            while (start < lastIndex && canonical[start] == '\\' && canonical[start + 1] == ' ') {
                start += 2
            }

            var end = lastIndex
            // The condition end > start + 1 keeps the trailing scan from running into the
            // characters the leading scan kept.
            while (end > start + 1 && canonical[end - 1] == '\\' && canonical[end] == ' ') {
                end -= 2
            }

            val trimmed = if (start > 0 || end < lastIndex) canonical.substring(start, end + 1) else canonical
            // With no double space there is nothing to collapse, so trimmed is returned directly.
            if (trimmed.indexOf("  ") < 0) return trimmed

            // Runs of spaces shrink to one, because a space is appended only when the previous
            // character was not a space. "a  b" becomes "a b".
            val out = StringBuffer()
            var previous = trimmed[0]
            out.append(previous)
            for (index in 1 until trimmed.length) {
                val current = trimmed[index]
                if (previous != ' ' || current != ' ') {
                    out.append(current)
                }
                previous = current
            }
            return out.toString()
        }

        /**
         * Two names match when they have the same number of RDNs and their attribute lists agree
         * position by position, with types equal by matches and values equal after
         * canonicalizeValue. Order matters, so the same attributes in a different order do not
         * match.
         */
        fun namesEqual(name1: X500Name, name2: X500Name): Boolean {
            val rdns1 = name1.rdnHolder.items
            val rdns2 = name2.rdnHolder.items
            if (rdns1.size != rdns2.size) return false

            val values1 = name1.attributes()
            val values2 = name2.attributes()
            if (values1.size != values2.size) return false

            for (i in values1.indices) {
                val attr1 = values1[i]
                val attr2 = values2[i]
                // The same object, including the case where both are null, counts as equal.
                // Exactly one null does not.
                if (attr1 === attr2) continue
                if (attr1 == null || attr2 == null) return false
                if (!attr1.type.matches(attr2.type) || canonicalizeValue(attr1.value) != canonicalizeValue(attr2.value)) return false
            }
            return true
        }

        /**
         * Holds a single attribute, so index 0 of the styled attributes read in
         * resolveThemeWrapper is the overlay theme.
         */
        val overlayAttrs = intArrayOf(R.attr.materialThemeOverlay)

        /**
         * Wraps context in the overlay theme named by materialThemeOverlay in the view's
         * attributes or default style. It returns context itself when no overlay is set. It also
         * returns it when context is already an appcompat ContextThemeWrapper with that same
         * theme, which stops nested views from wrapping again.
         */
        fun resolveThemeWrapper(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int): Context {
            var themeResId = 0
            context.obtainStyledAttributes(attrs, overlayAttrs, defStyleAttr, defStyleRes).run {
                themeResId = getResourceId(0, 0)
                recycle()
            }

            val hasOverlay = context is ContextThemeWrapper && context.themeResId == themeResId
            if (themeResId == 0 || hasOverlay) return context

            val wrappedContext = ContextThemeWrapper(context, themeResId)
            var originalTheme = 0
            // themeAttrs holds android:theme first and the app theme attribute second. The first
            // non-zero one is reapplied with force true on top of the overlay, so a theme set
            // directly on the view overrides values from the overlay.
            context.obtainStyledAttributes(attrs, themeAttrs).run {
                originalTheme = getResourceId(0, 0)
                val overlayTheme = getResourceId(1, 0)
                recycle()
                originalTheme = if (originalTheme == 0) overlayTheme else originalTheme
            }

            if (originalTheme != 0) {
                wrappedContext.theme.applyStyle(originalTheme, true)
            }
            return wrappedContext
        }

        /**
         * Does nothing unless the background is an ElevationDrawable.
         */
        fun updateBackgroundElevation(view: ViewGroup) {
            val elevationDrawable = view.background as? ElevationDrawable ?: return
            updateParentElevation(view, elevationDrawable)
        }

        /**
         * Sums the elevation of every ancestor View up to the first parent that is not a View and
         * stores the sum in the drawable state. For example, parents at 2f and 4f give 6f. Nothing
         * happens when the state has no config or the config is not enabled.
         */
        fun updateParentElevation(view: View, elevationDrawable: ElevationDrawable) {
            if (elevationDrawable.state.config?.enabled != true) return

            var elevation = 0f
            var parent: Any? = view.parent
            while (parent is View) {
                elevation += ViewCompat.getElevation(parent)
                parent = parent.parent
            }

            val state = elevationDrawable.state
            // The shadow is invalidated only when the sum changed, so calling this again on an
            // unchanged hierarchy causes no redraw.
            if (state.parentElevation != elevation) {
                state.parentElevation = elevation
                elevationDrawable.invalidateShadow()
            }
        }

        /**
         * Only an ElevationDrawable background is updated; any other background is left as it is.
         */
        fun setBackgroundElevation(view: ViewGroup, elevation: Float) {
            (view.background as? ElevationDrawable)?.setElevation(elevation)
        }

        /**
         * Combines two sibling nodes of the same height into their parent value. Three PRF outputs
         * are taken from the seed: a tweak key and two bitmasks. Each child value is XORed with
         * its bitmask, the two results are concatenated, and hashPair hashes the result with the
         * key. The returned node keeps left.height. Null children and unequal heights are reported
         * through the failure helpers, and null is returned if those calls return.
         */
        fun mergeTreeNodes(context: TreeContext, left: TreeNode?, right: TreeNode?, address: HashAddress): TreeNode? {
            if (left == null) {
                NullFailures.failNull("left == null")
                return null
            }
            if (right == null) {
                NullFailures.failNull("right == null")
                return null
            }
            if (left.height != right.height) {
                Failures.throwIllegalState("height of both nodes must be equal")
                return null
            }

            // The seed is copied once, and that copy is used for all three PRF calls.
            val seed = context.seed as ByteArray?
            val hash = context.hash as KeyedHash
            val seedCopy = cloneBytes(seed)
            // Each rebuild copies every field of the current address and changes only type, so the
            // caller's chain and index are kept. An address that is neither a KeyedAddress nor a
            // TreeAddress passes through unchanged, and all three PRF calls then use the same
            // bytes.
            var hashAddress = address

            // the key and both bitmasks are derived from the same address with type 0, 1 and 2
            if (hashAddress is KeyedAddress) {
                val builder = KeyedAddressBuilder(0)
                builder.layer = hashAddress.layer
                builder.treeAddress = hashAddress.treeAddress
                builder.keyPair = hashAddress.keyPair
                builder.chain = hashAddress.chain
                builder.index = hashAddress.index
                builder.type = 0
                hashAddress = KeyedAddress(builder)
            } else if (hashAddress is TreeAddress) {
                val builder = TreeAddressBuilder()
                builder.layer = hashAddress.layer
                builder.treeAddress = hashAddress.treeAddress
                builder.keyPair = hashAddress.keyPair
                builder.chain = hashAddress.chain
                builder.type = 0
                hashAddress = TreeAddress(builder)
            }
            val tweakKey = hash.prf(seedCopy, hashAddress.toBytes())

            if (hashAddress is KeyedAddress) {
                val builder = KeyedAddressBuilder(0)
                builder.layer = hashAddress.layer
                builder.treeAddress = hashAddress.treeAddress
                builder.keyPair = hashAddress.keyPair
                builder.chain = hashAddress.chain
                builder.index = hashAddress.index
                builder.type = 1
                hashAddress = KeyedAddress(builder)
            } else if (hashAddress is TreeAddress) {
                val builder = TreeAddressBuilder()
                builder.layer = hashAddress.layer
                builder.treeAddress = hashAddress.treeAddress
                builder.keyPair = hashAddress.keyPair
                builder.chain = hashAddress.chain
                builder.type = 1
                hashAddress = TreeAddress(builder)
            }
            val bitmap1 = hash.prf(seedCopy, hashAddress.toBytes())

            if (hashAddress is KeyedAddress) {
                val builder = KeyedAddressBuilder(0)
                builder.layer = hashAddress.layer
                builder.treeAddress = hashAddress.treeAddress
                builder.keyPair = hashAddress.keyPair
                builder.chain = hashAddress.chain
                builder.index = hashAddress.index
                builder.type = 2
                hashAddress = KeyedAddress(builder)
            } else if (hashAddress is TreeAddress) {
                val builder = TreeAddressBuilder()
                builder.layer = hashAddress.layer
                builder.treeAddress = hashAddress.treeAddress
                builder.keyPair = hashAddress.keyPair
                builder.chain = hashAddress.chain
                builder.type = 2
                hashAddress = TreeAddress(builder)
            }
            val bitmap2 = hash.prf(seedCopy, hashAddress.toBytes())

            // message holds 2 * keyLength bytes: left XOR bitmap1 fills the first half and right
            // XOR bitmap2 the second half. Both child values and both bitmasks must be at least
            // keyLength bytes long.
            val keyLength = (context.params as TreeParams).keyLength
            val message = ByteArray(keyLength shl 1)
            for (i in 0 until keyLength) {
                message[i] = (StreamUtils.cloneArray(left.value)[i].toInt() xor bitmap1[i].toInt()).toByte()
            }
            for (j in 0 until keyLength) {
                message[j + keyLength] = (StreamUtils.cloneArray(right.value)[j].toInt() xor bitmap2[j].toInt()).toByte()
            }

            // The lengths are checked only after the XOR. The key must equal the digest length and
            // the message must be twice that length, so a result needs keyLength equal to
            // hash.digestLength.
            if (tweakKey.size != hash.digestLength) {
                ErrorLog.logMessage("wrong key length")
                return null
            }
            if (message.size != hash.digestLength shl 1) {
                ErrorLog.logMessage("wrong in length")
                return null
            }
            return TreeNode(hash.hashPair(1, tweakKey, message), left.height)
        }

        /**
         * Sums the sizes first so the output is allocated once. The test length > Int.MAX_VALUE -
         * item.size detects overflow without computing the sum. With length 2,000,000,000 and an
         * item of 200,000,000 the limit is 1,947,483,647, so the call fails. No inputs give an
         * empty array.
         */
        fun concatBytes(vararg inputs: ByteArray): ByteArray? {
            var length = 0
            for (item in inputs) {
                if (length > Int.MAX_VALUE - item.size) {
                    Failures.throwSecurityFromString("exceeded size limit")
                    return null
                }
                length += item.size
            }
            val out = ByteArray(length)
            var offset = 0
            for (input in inputs) {
                System.arraycopy(input, 0, out, offset, input.size)
                offset += input.size
            }
            return out
        }

        /**
         * Version 1 selects AltKeyParams. Every other value, including 0 and negative values,
         * selects RoundedCornerShape.
         */
        fun createKeyParameters(version: Int): StreamUtils = when (version) {
            1 -> AltKeyParams()
            else -> RoundedCornerShape()
        }

        /**
         * Chooses the encoding from the runtime type of parameters; null or an unlisted type is
         * logged and gives null. publicKey is passed through in the XmssPublicKeyParams, both LMS
         * and both private XMSS branches, and is left out in the other three.
         */
        fun createPrivateKeyInfo(parameters: StreamUtils?, publicKey: AttributesHolder?): PrivateKeyInfoData? {
            return when (parameters) {
                is XmssPublicKeyParams -> {
                    PrivateKeyInfoData(
                        AlgorithmIds.algorithmFor(parameters.oid),
                        OctetKeyData(cloneBytes(parameters.publicKey)),
                        publicKey,
                        null,
                    )
                }
                is XmssMtPublicKeyParams -> {
                    PrivateKeyInfoData(
                        AlgorithmIdentifier(
                            PqcOids.xmssMt,
                            ParamsSequence(AlgorithmIds.treeAlgorithmFor(parameters.paramOid)),
                        ),
                        OctetKeyData(cloneBytes(parameters.publicKey)),
                        null,
                        null,
                    )
                }
                is ShortKeyParams -> {
                    // Each short is written little-endian into two bytes, so 0x1234 becomes 0x34,
                    // 0x12, and the key material is twice the array length.
                    val values = cloneShorts(parameters.values)!!
                    val keyMaterial = ByteArray(values.size shl 1)
                    for (index in values.indices) {
                        val value = values[index].toInt()
                        keyMaterial[index shl 1] = value.toByte()
                        keyMaterial[(index shl 1) + 1] = (value ushr 8).toByte()
                    }
                    PrivateKeyInfoData(AlgorithmIdentifier(PqcOids.sphincs), OctetKeyData(keyMaterial), null, null)
                }
                is LmsPrivateKey -> {
                    val privateStream = ByteArrayOutputStream()
                    // Both the private and the public encoding start with the fixed big-endian Int
                    // 1, written as the bytes 0, 0, 0, 1, before the key bytes.
                    privateStream.write(0); privateStream.write(0); privateStream.write(0); privateStream.write(1)
                    try {
                        privateStream.write(parameters.encoded)
                    } catch (e: Exception) {
                        ExceptionReporter.logError(e.message, e)
                        return null
                    }

                    val publicStream = ByteArrayOutputStream()
                    publicStream.write(0); publicStream.write(0); publicStream.write(0); publicStream.write(1)
                    val lmsPublicKey = parameters.toPublicKey()
                    try {
                        publicStream.write(lmsPublicKey.encoded)
                    } catch (e: Exception) {
                        ExceptionReporter.logError(e.message, e)
                        return null
                    }

                    PrivateKeyInfoData(
                        AlgorithmIdentifier(SignatureOids.lms),
                        OctetKeyData(privateStream.toByteArray()),
                        publicKey,
                        publicStream.toByteArray(),
                    )
                }
                is MultiLmsPrivateKey -> {
                    val privateStream = ByteArrayOutputStream()
                    // Here the four-byte prefix is the key's index in big-endian order. For
                    // example, index 258 is written as 0, 0, 1, 2.
                    val privateIndex = parameters.index
                    privateStream.write((privateIndex ushr 24).toByte().toInt()); privateStream.write((privateIndex ushr 16).toByte().toInt())
                    privateStream.write((privateIndex ushr 8).toByte().toInt()); privateStream.write(privateIndex.toByte().toInt())
                    try {
                        privateStream.write(parameters.encoded)
                    } catch (e: Exception) {
                        ExceptionReporter.logError(e.message, e)
                        return null
                    }

                    val publicStream = ByteArrayOutputStream()
                    val publicIndex = parameters.index
                    publicStream.write((publicIndex ushr 24).toByte().toInt()); publicStream.write((publicIndex ushr 16).toByte().toInt())
                    publicStream.write((publicIndex ushr 8).toByte().toInt()); publicStream.write(publicIndex.toByte().toInt())
                    // The public part comes from the first entry of keys, read while holding the
                    // lock on parameters.
                    val firstLmsKey = synchronized(parameters) { (parameters.keys[0] as LmsPrivateKey).toPublicKey() }
                    try {
                        publicStream.write(firstLmsKey.encoded)
                    } catch (e: Exception) {
                        ExceptionReporter.logError(e.message, e)
                        return null
                    }

                    PrivateKeyInfoData(
                        AlgorithmIdentifier(SignatureOids.lms),
                        OctetKeyData(privateStream.toByteArray()),
                        publicKey,
                        publicStream.toByteArray(),
                    )
                }
                is XmssPrivateKey -> {
                    val algorithmIdentifier = AlgorithmIdentifier(
                        PqcOids.xmss,
                        XmssTreeParams(
                            parameters.params.height,
                            AlgorithmIds.digestAlgorithmFor(parameters.oid),
                        ),
                    )
                    // encoded starts with a 4-byte index read by readBigEndianValue. Then come
                    // root, secretKeySeed, secretKeyPrf and publicSeed, each digestSize bytes, and
                    // then the serialized BDS state runs to the end. With a 32-byte digest these
                    // start at 4, 36, 68 and 100, and the state starts at 132.
                    val encoded = parameters.encoded
                    val inr = parameters.params.digestSize
                    val inh = parameters.params.height
                    val index = StreamUtils.readBigEndianValue(encoded, 4).toInt()
                    // An index that isIndexValid rejects for this height is logged and gives null
                    // before any slicing is done.
                    if (!StreamUtils.isIndexValid(inh, index.toLong())) {
                        ErrorLog.logMessage("index out of bounds")
                        return null
                    }

                    val root = StreamUtils.copyRange(4, inr, encoded)
                    val secretKeySeed = StreamUtils.copyRange(4 + inr, inr, encoded)
                    val secretKeyPrf = StreamUtils.copyRange(4 + 2 * inr, inr, encoded)
                    val publicSeed = StreamUtils.copyRange(4 + 3 * inr, inr, encoded)
                    val bdsState = StreamUtils.copyRange(4 + 4 * inr, encoded.size - (4 + 4 * inr), encoded)
                    val state = try {
                        StreamUtils.deserialize(bdsState, BdsState::class.java) as BdsState
                    } catch (e: ClassNotFoundException) {
                        ErrorLog.logWithPrefix(e.message, "cannot parse BDS: ")
                        return null
                    }

                    // When the state's leafIndex equals 2^height - 1 (1023 for height 10), the
                    // shorter constructor is used. Any other value is passed on as the extra
                    // argument.
                    val privateParams = if (state.leafIndex == (1 shl inh) - 1) {
                        XmssPrivateParams(index, root, secretKeySeed, secretKeyPrf, publicSeed, bdsState)
                    } else {
                        XmssPrivateParams(index, root, secretKeySeed, secretKeyPrf, publicSeed, bdsState, state.leafIndex)
                    }
                    PrivateKeyInfoData(algorithmIdentifier, privateParams, publicKey, null)
                }
                is XmssMtPrivateKey -> {
                    val algorithmIdentifier = AlgorithmIdentifier(
                        PqcOids.xmssMtPrivate,
                        XmssMtTreeParams(
                            parameters.params.height,
                            parameters.params.layers,
                            AlgorithmIds.digestAlgorithmFor(parameters.paramOid),
                        ),
                    )
                    val encoded = parameters.encoded
                    val inr = parameters.params.paramsInner.digestSize
                    val inh = parameters.params.height
                    // The index takes (height + 7) / 8 bytes, for example 3 bytes for height 20,
                    // so every later offset starts there instead of at 4.
                    val index = (inh + 7) / 8
                    val leafIndex = StreamUtils.readBigEndianValue(encoded, index).toInt().toLong()
                    if (!StreamUtils.isIndexValid(inh, leafIndex)) {
                        ErrorLog.logMessage("index out of bounds")
                        return null
                    }

                    val root = StreamUtils.copyRange(index, inr, encoded)
                    val secretKeySeed = StreamUtils.copyRange(index + inr, inr, encoded)
                    val secretKeyPrf = StreamUtils.copyRange(index + 2 * inr, inr, encoded)
                    val publicSeed = StreamUtils.copyRange(index + 3 * inr, inr, encoded)
                    val bdsState = StreamUtils.copyRange(index + 4 * inr, encoded.size - (index + 4 * inr), encoded)
                    val map = try {
                        StreamUtils.deserialize(bdsState, BdsStateMap::class.java) as BdsStateMap
                    } catch (e: ClassNotFoundException) {
                        ErrorLog.logWithPrefix(e.message, "cannot parse BDSStateMap: ")
                        return null
                    }

                    // Makes the same choice as the single-tree branch, but with a Long shift, so
                    // the comparison holds for heights up to 62.
                    val privateParams = if (map.stateIndex == (1L shl inh) - 1L) {
                        XmssMtPrivateParams(leafIndex, root, secretKeySeed, secretKeyPrf, publicSeed, bdsState)
                    } else {
                        XmssMtPrivateParams(leafIndex, root, secretKeySeed, secretKeyPrf, publicSeed, bdsState, map.stateIndex)
                    }
                    PrivateKeyInfoData(algorithmIdentifier, privateParams, publicKey, null)
                }
                is SphincsPrivateKey -> {
                    // Only parameters are encoded here; no key bytes and no public key are
                    // included.
                    PrivateKeyInfoData(
                        AlgorithmIdentifier(PqcOids.sphincsParams),
                        SphincsKeyParams(
                            parameters.height,
                            parameters.layers,
                            parameters.wotsParams,
                            parameters.polynomial,
                            parameters.layerParams,
                            AlgorithmIds.sphincsAlgorithmFor(parameters.oid),
                        ),
                        null,
                        null,
                    )
                }
                else -> {
                    ErrorLog.logFailure("key parameters not recognized")
                    null
                }
            }
        }

        /**
         * Values that are not Asn1Encodable, and DerOctetString values, become '#' followed by the
         * hex text of their encoding. All other values use their string value, with a backslash
         * placed before a leading '#' so it is not read as that hex form. The result is then
         * escaped for distinguished-name text. An encoding failure is logged and gives null.
         */
        fun encodeDnValue(other: ASN1Object?): String? {
            val result = StringBuffer()
            val encodable = other is Asn1Encodable
            if (!encodable || other is DerOctetString) {
                try {
                    result.append('#')
                    val encoded = other!!.toAsn1Primitive().getEncodedBytes()
                    result.append(StringCodec.encode(DerCodec.encode(encoded, encoded.size)))
                } catch (e: IOException) {
                    ErrorLog.logMessage("Other value has no encoded form")
                    return null
                }
            } else {
                // also runs before append, so the backslash is written ahead of the value.
                result.append((other as Asn1Encodable).stringValue().also { value ->
                    if (value.isNotEmpty() && value[0] == '#') {
                        result.append('\\')
                    }
                })
            }

            var limit = result.length
            // A leading backslash-# written above is skipped so that its backslash is not escaped
            // a second time.
            var escapeStart = if (result.length >= 2 && result[0] == '\\' && result[1] == '#') 2 else 0
            // Each of the eight special characters gets a backslash in front. escapeStart jumps
            // past both characters and limit grows by one. For example, a,b=c becomes a\,b\=c.
            while (escapeStart != limit) {
                when (result[escapeStart]) {
                    '"', '\\', '+', ',', ';', '<', '=', '>' -> {
                        result.insert(escapeStart, "\\")
                        escapeStart += 2
                        limit++
                    }
                    else -> escapeStart++
                }
            }

            // Leading spaces are escaped one by one, stepping by two to skip the backslash just
            // inserted.
            if (result.isNotEmpty()) {
                var index = 0
                while (result.length > index && result[index] == ' ') {
                    result.insert(index, "\\")
                    index += 2
                }
            }

            // Trailing spaces are escaped from the end backwards. Inserting at index moves the
            // space one place right, so index-- lands on the character before it. "a" followed by
            // two spaces becomes a, backslash, space, backslash, space.
            var index = result.length - 1
            while (index >= 0 && result[index] == ' ') {
                result.insert(index, '\\')
                index--
            }
            return result.toString()
        }

        /**
         * Writes type=value, using the name from symbols when the table has an entry for the type
         * and the type's own name otherwise.
         */
        fun appendAttribute(buffer: StringBuffer, attribute: AttributeEntry, symbols: Hashtable<*, *>) {
            val name = symbols[attribute.type] as String?
            buffer.append(name ?: attribute.type.name)
            buffer.append('=')
            buffer.append(encodeDnValue(attribute.value))
        }

        /**
         * Builds the root by merging pairs level by level, in place in nodes. levelSize starts at
         * params.height, and leaves must hold at least that many entries. Each pass merges nodes
         * 2i and 2i+1 into slot i, and an odd last node moves up unchanged. For levelSize 5, slots
         * 0 and 1 are merged and node 4 moves to slot 2. levelSize then becomes 3, then 2, then 1,
         * and nodes[0] is the root. Every leaf node starts at height 0.
         */
        fun buildTreeRoot(context: TreeContext, tree: Asn1OutputStream, address: KeyedAddress): TreeNode? {
            var levelSize = (context.params as TreeParams).height
            val leaves = StreamUtils.copyByteArrays(tree.leaves as Array<ByteArray>)
            val nodes = arrayOfNulls<TreeNode>(leaves.size)
            for (index in leaves.indices) {
                nodes[index] = TreeNode(leaves[index], 0)
            }

            // The start address copies the caller's fields except chain, which is reset to 0 and
            // then goes up by one for each level.
            val startBuilder = KeyedAddressBuilder(0)
            startBuilder.layer = address.layer
            startBuilder.treeAddress = address.treeAddress
            startBuilder.keyPair = address.keyPair
            startBuilder.chain = 0
            startBuilder.index = address.index
            startBuilder.type = address.type
            var nodeAddress = KeyedAddress(startBuilder)

            while (levelSize > 1) {
                val layer = nodeAddress.layer
                val treeAddress = nodeAddress.treeAddress
                val keyPair = nodeAddress.keyPair
                val type = nodeAddress.type
                // The next level's chain is taken here, before the inner loop overwrites
                // nodeAddress.
                val chain = nodeAddress.chain + 1

                for (nodeIndex in 0 until levelSize / 2) {
                    val builder = KeyedAddressBuilder(0)
                    builder.layer = layer
                    builder.treeAddress = treeAddress
                    builder.keyPair = keyPair
                    // Within one level, every merge uses the same chain and takes its pair number
                    // as index.
                    builder.chain = nodeAddress.chain
                    builder.index = nodeIndex
                    builder.type = type
                    nodeAddress = KeyedAddress(builder)
                    nodes[nodeIndex] = mergeTreeNodes(context, nodes[nodeIndex * 2], nodes[nodeIndex * 2 + 1], nodeAddress)
                }

                if (levelSize % 2 == 1) {
                    nodes[levelSize / 2] = nodes[levelSize - 1]
                }
                levelSize = (levelSize + 1) / 2

                val nextBuilder = KeyedAddressBuilder(0)
                nextBuilder.layer = layer
                nextBuilder.treeAddress = treeAddress
                nextBuilder.keyPair = keyPair
                nextBuilder.chain = chain
                // The next level keeps the index of the last merge. Because levelSize is at least
                // 2 there, the first merge of that level always replaces it.
                nextBuilder.index = nodeAddress.index
                nextBuilder.type = type
                nodeAddress = KeyedAddress(nextBuilder)
            }

            return nodes[0]
        }

        /**
         * Plays two animations together. An ObjectAnimator moves the target's revealProperty to
         * the new centre and radius. A framework circular reveal on the same view grows from the
         * current radius to endRadius, with the centre truncated to whole pixels. target must be a
         * View and must already have revealInfo; without it the failure is reported.
         */
        fun createRevealAnimator(target: CircularRevealDelegate, startX: Float, startY: Float, endRadius: Float): AnimatorSet? {
            val revealAnimator = ObjectAnimator.ofObject(
                target,
                RevealProperties.revealProperty,
                VectorEvaluator.instance,
                RevealInfo(startX, startY, endRadius),
            )
            val circularRadius = target.revealInfo?.radius
            return if (circularRadius != null) {
                val circularAnimator = ViewAnimationUtils.createCircularReveal(target as View, startX.toInt(), startY.toInt(), circularRadius, endRadius)
                AnimatorSet().apply {
                    playTogether(revealAnimator, circularAnimator)
                }
            } else {
                Failures.throwIllegalState("Caller must set a non-null RevealInfo before calling this.")
                null
            }
        }
    }
}
