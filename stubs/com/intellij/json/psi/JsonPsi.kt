// Stand-in for the host IDE platform: JSON PSI over a small lenient parser.
package com.intellij.json.psi

import com.intellij.json.JsonElementTypes as T
import com.intellij.json.JsonLanguage
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementBase
import com.intellij.psi.PsiErrorElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiWhiteSpace
import com.intellij.psi.TokenType
import com.intellij.psi.tree.IElementType

/**
 * Unlike the platform, which reparses incrementally, each reparse discards all children and
 * rebuilds the whole tree from the new text, so elements obtained earlier no longer belong to the
 * file.
 */
class JsonFile(private val myProject: Project, private val myVirtualFile: VirtualFile?, text: String) : PsiElementBase(null), PsiFile {
  init {
    reparse(text)
  }

  fun reparse(text: String) {
    myKids.clear()
    myText = text
    JsonParser(text).parse(this)
  }

  override fun getProject() = myProject
  override fun getLanguage() = JsonLanguage.INSTANCE
  override fun getName() = myVirtualFile?.name.orEmpty()
  override fun getParent(): PsiDirectory? = myVirtualFile?.parent?.let(::PsiDirectory)
  override fun getVirtualFile() = myVirtualFile
}

open class JsonValue(type: IElementType) : PsiElementBase(type)

class JsonObject : JsonValue(T.OBJECT) {
  val propertyList: List<JsonProperty> get() = myKids.filterIsInstance<JsonProperty>()
  fun findProperty(name: String) = propertyList.firstOrNull { it.name == name }
}

class JsonArray : JsonValue(T.ARRAY)

open class JsonLiteral(type: IElementType) : JsonValue(type)

class JsonStringLiteral : JsonLiteral(T.STRING_LITERAL) {
  /**
   * Strips the leading quote and a matching trailing one (an unclosed "ab gives ab) but leaves
   * escape sequences as written, whereas the platform's string literal value unescapes them.
   */
  val value: String get() = text.take(1).let { text.removePrefix(it).removeSuffix(it) }
}

class JsonReferenceExpression : JsonValue(T.REFERENCE_EXPRESSION)

class JsonProperty : PsiElementBase(T.PROPERTY) {
  val nameElement: JsonValue get() = myKids.first { it is JsonValue } as JsonValue
  /**
   * A quoted key is stripped of its quotes and any other key is taken as its raw text; as with
   * string values, escapes are not decoded here, unlike the platform.
   */
  val name: String get() = nameElement.let { (it as? JsonStringLiteral)?.value ?: it.text }
  val value: JsonValue? get() = myKids.filterIsInstance<JsonValue>().getOrNull(1)
}

object JsonPsiUtil {
  fun isPropertyKey(element: PsiElement) = (element.parent as? JsonProperty)?.nameElement === element

  fun isPropertyValue(element: PsiElement) = (element.parent as? JsonProperty)?.value === element
}

private val SKIPPED = setOf(TokenType.WHITE_SPACE, T.LINE_COMMENT, T.BLOCK_COMMENT)
private val KEYS = setOf(T.DOUBLE_QUOTED_STRING, T.SINGLE_QUOTED_STRING, T.NUMBER, T.TRUE, T.FALSE, T.NULL, T.IDENTIFIER)
private val VALUES = KEYS + T.L_CURLY + T.L_BRACKET
private val PUNCTUATION = mapOf('{' to T.L_CURLY, '}' to T.R_CURLY, '[' to T.L_BRACKET, ']' to T.R_BRACKET, ':' to T.COLON, ',' to T.COMMA)
private val NUMBER_REGEX = Regex("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?")

private fun isIdentifierPart(c: Char) = c.isLetterOrDigit() || c in "_$~!()*-+./@^<>="

private class JsonParser(private val myText: String) {
  private val myTokens = ArrayList<PsiElementBase>()
  private var myPos = 0

  init {
    val s = myText
    var i = 0
    fun skipTo(end: Int) = if (end < 0) s.length else end
    while (i < s.length) {
      val start = i
      val c = s[i++]
      val type = when {
        c.isWhitespace() -> TokenType.WHITE_SPACE.also { while (i < s.length && s[i].isWhitespace()) i++ }
        s.startsWith("//", start) -> T.LINE_COMMENT.also { i = skipTo(s.indexOf('\n', i)) }
        s.startsWith("/*", start) -> T.BLOCK_COMMENT.also { i = skipTo(s.indexOf("*/", i + 1)).let { if (it < s.length) it + 2 else it } }
        c == '"' || c == '\'' -> {
          while (i < s.length && s[i] != c && s[i] != '\n' && s[i] != '\r') i += if (s[i] == '\\' && i + 1 < s.length && s[i + 1] != '\n') 2 else 1
          if (i < s.length && s[i] == c) i++
          if (c == '"') T.DOUBLE_QUOTED_STRING else T.SINGLE_QUOTED_STRING
        }
        c in PUNCTUATION -> PUNCTUATION.getValue(c)
        isIdentifierPart(c) -> {
          while (i < s.length && isIdentifierPart(s[i])) i++
          when (val word = s.substring(start, i)) {
            "true" -> T.TRUE
            "false" -> T.FALSE
            "null" -> T.NULL
            else -> if (NUMBER_REGEX.matches(word)) T.NUMBER else T.IDENTIFIER
          }
        }
        else -> TokenType.BAD_CHARACTER
      }
      myTokens += (if (type == TokenType.WHITE_SPACE) PsiWhiteSpace() else PsiElementBase(type, true)).also {
        it.myStart = start
        it.myText = s.substring(start, i)
      }
    }
  }

  fun parse(file: PsiElementBase) {
    skip(file)
    value(file)
    skip(file)
    if (at() != null) node(file, PsiErrorElement("End of file expected")) { while (at() != null) it.add(next()) }
  }

  private fun at() = myTokens.getOrNull(myPos)?.myType

  private fun next() = myTokens[myPos++]

  private fun peek(): IElementType? {
    var i = myPos
    while (i < myTokens.size && myTokens[i].myType in SKIPPED) i++
    return myTokens.getOrNull(i)?.myType
  }

  private fun skip(to: PsiElementBase) {
    while (at() in SKIPPED) to.add(next())
  }

  private fun <N : PsiElementBase> node(parent: PsiElementBase, node: N, build: (N) -> Unit) {
    node.myStart = myTokens.getOrNull(myPos)?.myStart ?: myText.length
    build(node)
    node.myText = myText.substring(node.myStart, node.myKids.lastOrNull()?.myEnd ?: node.myStart)
    parent.add(node)
  }

  private fun error(parent: PsiElementBase, message: String, consume: Boolean) =
    node(parent, PsiErrorElement(message)) { if (consume) it.add(next()) }

  private fun value(parent: PsiElementBase): Boolean {
    val node = when (at()) {
      T.L_CURLY -> JsonObject()
      T.L_BRACKET -> JsonArray()
      T.DOUBLE_QUOTED_STRING, T.SINGLE_QUOTED_STRING -> JsonStringLiteral()
      T.NUMBER -> JsonLiteral(T.NUMBER_LITERAL)
      T.TRUE, T.FALSE -> JsonLiteral(T.BOOLEAN_LITERAL)
      T.NULL -> JsonLiteral(T.NULL_LITERAL)
      T.IDENTIFIER -> JsonReferenceExpression()
      else -> return false
    }
    node(parent, node) {
      it.add(next())
      if (it is JsonObject) objectBody(it) else if (it is JsonArray) arrayBody(it)
    }
    return true
  }

  private fun objectBody(obj: JsonObject) {
    while (true) {
      skip(obj)
      when (at()) {
        null -> return error(obj, "'}' expected", false)
        T.R_CURLY -> return obj.add(next())
        T.COMMA -> obj.add(next())
        in KEYS -> node(obj, JsonProperty()) { property(it) }
        else -> error(obj, "Property expected", true)
      }
    }
  }

  private fun property(property: JsonProperty) {
    value(property)
    if (peek() != T.COLON) return error(property, "':' expected", false)
    skip(property)
    property.add(next())
    if (peek() !in VALUES) return error(property, "Value expected", false)
    skip(property)
    value(property)
  }

  private fun arrayBody(array: JsonArray) {
    while (true) {
      skip(array)
      when (at()) {
        null, T.R_CURLY -> return error(array, "']' expected", false)
        T.R_BRACKET -> return array.add(next())
        T.COMMA -> array.add(next())
        else -> if (!value(array)) error(array, "Value expected", true)
      }
    }
  }
}
