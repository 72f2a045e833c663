package unnamed

import android.app.ActivityManager
import android.content.ContentUris
import android.content.Context
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraExtensionCharacteristics
import android.hardware.camera2.CameraManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.os.storage.StorageManager
import android.os.storage.StorageVolume
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.widget.ImageView
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.ViewCompat
import androidx.documentfile.provider.DocumentFile
import androidx.preference.PreferenceManager
import com.github.sysaza.androidipcamera.R
import com.github.sysaza.androidipcamera.StreamingService
import com.google.android.material.internal.CheckableImageButton
import com.google.android.material.textfield.TextInputLayout
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.ObjectInputStream
import java.net.URI
import java.nio.ByteBuffer
import java.security.InvalidKeyException
import java.util.Locale
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.experimental.xor
import kotlin.math.hypot
import kotlin.math.roundToLong
import kotlin.math.sin

abstract class CameraRecordingUtils {

    abstract fun decodeBlock(
        size: Int,
        strength: Int,
        h: String,
        encoding: ByteArray,
    ): Int

    abstract fun encodeBlock(size: Int, strength: Int, value: ByteArray?): String

    /** Whether the syndrome of the given word is zero. */
    fun isSyndromeZero(size: Int, strength: Int, H: ByteArray?): Boolean {
        return computeSyndrome(size, strength, H) == 0
    }

    /** Returns the syndrome for the given word. */
    abstract fun computeSyndrome(size: Int, strength: Int, H: ByteArray?): Int

    fun drawArc(l: Painter, segment: Float, distance: Float) {
        l.arcTo(0.0f, distance * segment, 180f, 90f)
        l.lineTo(
            (1.0 * distance.toDouble() * segment.toDouble()).toFloat(),
            (sin(Math.toRadians(0.0)) * distance.toDouble() * segment.toDouble()).toFloat()
        )
    }

    companion object {
        @JvmField
        val materialOverlayAttrs = intArrayOf(
            R.attr.materialThemeOverlay
        )

        @JvmField
        val themeAttrs = intArrayOf(android.R.attr.theme, R.attr.theme)

        @JvmStatic
        fun wrapThemeContext(base: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int): Context {
            val a = base.obtainStyledAttributes(attrs, materialOverlayAttrs, defStyleAttr, defStyleRes)
            val materialOverlayResId = a.getResourceId(0, 0)
            a.recycle()

            val alreadyOverridden = base is ContextThemeWrapper && base.themeResId == materialOverlayResId
            if (materialOverlayResId == 0 || alreadyOverridden) return base

            val overridden = ContextThemeWrapper(base, materialOverlayResId)

            val ta = base.obtainStyledAttributes(attrs, themeAttrs)
            val themeResId = ta.getResourceId(0, 0)
            val appThemeResId = ta.getResourceId(1, 0)
            ta.recycle()

            val finalTheme = if (themeResId != 0) themeResId else appThemeResId
            if (finalTheme != 0) {
                overridden.theme.applyStyle(finalTheme, true)
            }

            return overridden
        }

        @JvmStatic
        fun createGfMatrix(field: GfField, polynomial: GfPolynomial): GfMatrix {
            val fieldDegree = field.degree
            val fieldPolynomial = field.modulus
            val size = 1 shl fieldDegree
            val poly = polynomial.coefficients

            // a zero leading coefficient leaves no usable degree
            var deg = poly.size - 1
            if (poly[deg] == 0) {
                deg = -1
            }

            val codeword = Array(deg) { IntArray(size) }
            val codewordPower = Array(deg) { IntArray(size) }
            for (i in 0 until size) {
                codewordPower[0][i] = poly[polynomial.degree]
                for (j in polynomial.degree - 1 downTo 0) {
                    codewordPower[0][i] = gfMultiply(
                        codewordPower[0][i], i,
                        polynomial.field.modulus
                    ) xor poly[j]
                }
                codewordPower[0][i] = field.evaluate(codewordPower[0][i])
            }

            for (i in 1 until deg) {
                for (j in 0 until size) {
                    // codewordPower[i][j] = codewordPower[i - 1][j] * j mod f(x)
                    codewordPower[i][j] =
                        gfMultiply(codewordPower[i - 1][j], j, fieldPolynomial)
                }
            }
            for (i in 0 until deg) {
                for (j in 0 until size) {
                    for (l in 0..i) {
                        codeword[i][j] = (codeword[i][j]
                                xor gfMultiply(
                            codewordPower[l][j],
                            polynomial.coefficientAt(l + deg - i),
                            fieldPolynomial
                        ))
                    }
                }
            }
            val result = codeword

            // One bit per entry, packed column-wise into 32-bit words
            val words = (size + 31) ushr 5
            val binaryResult = Array(deg * fieldDegree) { IntArray(words) }
            for (j in 0 until size) {
                val newCol = j ushr 5
                val colMask = 1 shl (j and 31)
                for (i in 0 until deg) {
                    val jh = result[i][j]
                    for (k in 0 until fieldDegree) {
                        if ((jh ushr k) and 1 != 0) {
                            binaryResult[(i + 1) * fieldDegree - k - 1][newCol] =
                                binaryResult[(i + 1) * fieldDegree - k - 1][newCol] xor colMask
                        }
                    }
                }
            }

            val matrix = GfMatrix()
            val firstRow = binaryResult[0]
            if (firstRow.size != (size + 31) shr 5) {
                throw ArithmeticException("Int array does not match given number of columns.")
            }
            matrix.numColumns = size
            matrix.numRows = binaryResult.size
            matrix.length = firstRow.size
            val rest = size and 0x1f
            val lastWordMask = if (rest == 0) -1 else (1 shl rest) - 1
            for (row in 0 until matrix.numRows) {
                binaryResult[row][matrix.length - 1] = binaryResult[row][matrix.length - 1] and lastWordMask
            }
            matrix.matrix = binaryResult
            return matrix
        }

        @JvmStatic
        @Throws(IOException::class)
        fun encodePublicKeyInfo(key: KeyParams): KeyInfo? {
            if (key is ParamSetPublicKey) {
                val algorithm = KeyAlgorithms.fromParamSet(key.paramSet)
                return KeyInfo(algorithm, cloneBytes(key.keyData))
            }
            if (key is DigestPublicKey) {
                val algorithm = AlgorithmId(KeyTypeIds.digestBased, DigestKeyParams(KeyAlgorithms.toDigestId(key.digest)))
                return KeyInfo(algorithm, cloneBytes(key.keyData))
            }
            if (key is RawPublicKey) {
                val algorithm = AlgorithmId(KeyTypeIds.rawKey)
                return KeyInfo(algorithm, cloneBytes(key.keyData))
            }
            if (key is TreePublicKey) {
                val stream = ByteArrayOutputStream()
                stream.write(0)
                stream.write(0)
                stream.write(0)
                stream.write(1)
                try {
                    stream.write(key.getEncoded())
                } catch (e: Exception) {
                    KeyEncodingErrors.fail(e.message, e)
                    return null
                }
                val bytes = stream.toByteArray()
                val algorithm = AlgorithmId(TreeSignatureIds.treeSignature)
                return KeyInfo(algorithm, OctetData(bytes))
            }
            if (key is MultiTreePublicKey) {
                val stream = ByteArrayOutputStream()
                val levels = key.levels
                stream.write((levels ushr 24).toByte().toInt())
                stream.write((levels ushr 16).toByte().toInt())
                stream.write((levels ushr 8).toByte().toInt())
                stream.write(levels.toByte().toInt())
                val topKey = key.topKey
                try {
                    stream.write(topKey.getEncoded())
                } catch (e: Exception) {
                    KeyEncodingErrors.fail(e.message, e)
                    return null
                }
                val bytes = stream.toByteArray()
                val algorithm = AlgorithmId(TreeSignatureIds.treeSignature)
                return KeyInfo(algorithm, OctetData(bytes))
            }
            if (key is SeededRootPublicKey) {
                val root = copyBytes(key.root)!!
                val seed = copyBytes(key.publicSeed)!!
                val encoded = key.getEncoded()
                if (encoded.size > root.size + seed.size) {
                    val algorithm = AlgorithmId(CompactKeyIds.seededRoot)
                    return KeyInfo(algorithm, OctetData(encoded))
                }
                val algorithm = AlgorithmId(
                    KeyTypeIds.seededRoot,
                    SeededRootKeyParams(key.params.oid, KeyAlgorithms.toTreeDigest(key.digest))
                )
                return KeyInfo(algorithm, SeededRootKeyData(root, seed))
            }
            if (key is LayeredRootPublicKey) {
                val seed = key.publicSeed
                val root = key.root
                val rootCopy = copyBytes(root)!!
                val seedCopy = copyBytes(seed)!!
                val encoded = key.encodedKey()
                if (encoded.size > rootCopy.size + seedCopy.size) {
                    val algorithm = AlgorithmId(CompactKeyIds.layeredRoot)
                    return KeyInfo(algorithm, OctetData(encoded))
                }
                val params = key.params
                val algorithm = AlgorithmId(
                    KeyTypeIds.layeredRoot,
                    LayeredRootKeyParams(params.height, params.layers, KeyAlgorithms.toTreeDigest(key.digest))
                )
                return KeyInfo(algorithm, LayeredRootKeyData(copyBytes(root), copyBytes(seed)))
            }
            if (key is CodeBasedPublicKey) {
                val keyData = CodeBasedKeyData(key.n, key.t, key.matrix, KeyAlgorithms.fromDigest(key.digest))
                val algorithm = AlgorithmId(KeyTypeIds.codeBased)
                return KeyInfo(algorithm, keyData)
            }
            ErrorReporter.warn("key parameters not recognized")
            return null
        }

        @JvmStatic
        fun copyByteMatrix(matrix: Array<ByteArray?>): Array<ByteArray?>? {
            for (i in matrix.indices) {
                if (matrix[i] == null) {
                    NullChecker.check("in has null pointers")
                    return null
                }
            }
            val result = arrayOfNulls<ByteArray>(matrix.size)
            for (i in matrix.indices) {
                result[i] = matrix[i]!!.copyOf()
            }
            return result
        }

        @JvmStatic
        fun copyBytes(array: ByteArray?): ByteArray? {
            if (array == null) {
                NullChecker.check("in == null")
                return null
            }
            val copy = ByteArray(array.size)
            System.arraycopy(array, 0, copy, 0, array.size)
            return copy
        }

        @JvmStatic
        @Throws(IOException::class, ClassNotFoundException::class)
        fun deserializeChecked(bytes: ByteArray, c: Class<*>): Any? {
            val bais = ByteArrayInputStream(bytes)
            val ois: ObjectInputStream = ClassRestrictedObjectInputStream(c, bais)
            val obj = ois.readObject()
            val errorMessage: String
            if (ois.available() == 0) {
                if (c.isInstance(obj)) {
                    return obj
                }
                errorMessage = "unexpected class found in ObjectInputStream"
            } else {
                errorMessage = "unexpected data found at end of ObjectInputStream"
            }
            ErrorReporter.warn(errorMessage)
            return null
        }

        @JvmStatic
        fun copyRange(offset: Int, length: Int, src: ByteArray?): ByteArray? {
            if (src == null) {
                NullChecker.check("src == null")
                return null
            }
            if (offset < 0) {
                ErrorReporter.error("offset hast to be >= 0")
                return null
            }
            if (length < 0) {
                ErrorReporter.error("length hast to be >= 0")
                return null
            }
            if (offset + length > src.size) {
                ErrorReporter.error("offset + length must not be greater then size of source array")
                return null
            }

            val dst = ByteArray(length)
            for (i in 0 until length) {
                dst[i] = src[offset + i]
            }
            return dst
        }

        @JvmStatic
        fun isValidIndex(height: Int, index: Long): Boolean {
            if (index >= 0L) {
                return index < (1L shl height)
            }
            IndexErrors.error("index must not be negative")
            return false
        }

        @JvmStatic
        fun readUnsignedBytes(b: ByteArray?, count: Int): Long {
            if (b == null) {
                NullChecker.check("in == null")
                return 0
            }
            var r: Long = 0
            for (i in 0 until count) {
                r = r shl 8
                r = r or (b[i].toLong() and 0xffL)
            }
            return r
        }

        @JvmStatic
        @Throws(InvalidKeyException::class)
        fun hkdfExpand(
            algorithm: String,
            ikm: ByteArray,
            salt: ByteArray,
            info: ByteArray,
            keyLen: Int,
        ): ByteArray? {
            val mac = CryptoEngines.MAC.provider.getInstance(algorithm) as Mac

            if (keyLen > 255 * mac.macLength) {
                ErrorReporter.fail("size too large")
                return null
            }

            if (salt.isEmpty()) {
                mac.init(SecretKeySpec(ByteArray(mac.macLength), algorithm))
            } else {
                mac.init(SecretKeySpec(salt, algorithm))
            }
            val prk = mac.doFinal(ikm)
            val okm = ByteArray(keyLen)
            mac.init(SecretKeySpec(prk, algorithm))
            var previousHash = ByteArray(0)
            var counter = 1
            var hashIndex = 0
            while (true) {
                mac.update(previousHash)
                mac.update(info)
                mac.update(counter.toByte())
                previousHash = mac.doFinal()
                if (previousHash.size + hashIndex >= keyLen) {
                    break
                }
                System.arraycopy(previousHash, 0, okm, hashIndex, previousHash.size)
                hashIndex += previousHash.size
                counter++
            }
            System.arraycopy(previousHash, 0, okm, hashIndex, keyLen - hashIndex)
            return okm
        }

        @JvmStatic
        fun copyInto(offset: Int, dst: ByteArray, src: ByteArray?) {
            if (src == null) {
                NullChecker.check("src == null")
                return
            }
            if (offset < 0) {
                ErrorReporter.error("offset hast to be >= 0")
                return
            }
            if (offset + src.size > dst.size) {
                ErrorReporter.error("src length + offset must not be greater than size of destination")
                return
            }

            for (i in src.indices) {
                dst[offset + i] = src[i]
            }
        }
    }
}
