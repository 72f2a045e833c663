package unnamed

import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.xml.sax.helpers.DefaultHandler
import java.io.ByteArrayInputStream
import javax.xml.parsers.DocumentBuilderFactory

/** A namespace-aware DOM over SOAP messages: parsing and finding children by local name. */
object XmlUtils {
    /**
     * Parses [xml] with namespaces; null when it is not well-formed. DOCTYPEs are refused where the
     * parser knows that feature (Android's parser reads no external entities anyway).
     */
    fun parseXml(xml: String): Document? = try {
        val factory = DocumentBuilderFactory.newInstance()
        factory.isNamespaceAware = true
        runCatching { factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
        // DefaultHandler throws on fatal errors without printing them.
        factory.newDocumentBuilder().apply { setErrorHandler(DefaultHandler()) }.parse(ByteArrayInputStream(xml.toByteArray(Charsets.UTF_8)))
    } catch (e: Exception) {
        null
    }

    /** The name of [node] without its prefix. */
    fun localName(node: Node): String = node.localName ?: node.nodeName.substringAfterLast(':')

    /** The element children of [element], in order. */
    fun childElements(element: Element): List<Element> {
        val children = element.childNodes
        return (0 until children.length).map { children.item(it) }.filterIsInstance<Element>()
    }

    /** The first element child of [element] whose local name is [name]. */
    fun findChild(name: String, element: Element?): Element? =
        element?.let { childElements(it).firstOrNull { child -> localName(child) == name } }

    /** The trimmed text of that child; null when it is missing. */
    fun childText(name: String, element: Element?): String? = findChild(name, element)?.textContent?.trim()
}
