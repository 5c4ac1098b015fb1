/*
 * Offers code completion inside a devcontainer JSON file by walking a fixed number of PSI parents
 * up from the caret token and checking whether that ancestor is a property keyed "features". Four
 * levels up with the caret on a key means a feature entry, so feature references found for the
 * file's directory are proposed. Six levels up means a feature's options object, where option
 * names or option values come from the feature's config in CommunityFeatureCollections. Insert
 * handlers add quotes only when the caret token is not already a quoted string, and no state is
 * kept between calls.
 */
package com.intellij.clouds.docker.gateway.json

import com.intellij.codeInsight.completion.CompletionContributor
import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.docker.agent.devcontainers.feautures.CommunityFeatureCollections
import com.intellij.docker.agent.devcontainers.feautures.DevcontainerFeature
import com.intellij.docker.agent.devcontainers.feautures.getFeatureReferences
import com.intellij.icons.AllIcons
import com.intellij.json.JsonElementTypes
import com.intellij.json.psi.JsonObject
import com.intellij.json.psi.JsonProperty
import com.intellij.json.psi.JsonPsiUtil
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiWhiteSpace
import com.intellij.psi.tree.IElementType
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.util.elementType

class DevcontainerJsonCompletionContributor : CompletionContributor() {

  override fun fillCompletionVariants(parameters: CompletionParameters, result: CompletionResultSet) {
    val currElement = parameters.position
    // Inside "..." the caret token is a DOUBLE_QUOTED_STRING and the quotes already exist, so only
    // a bare token gets the quoting insert handlers.
    val addQuotes = currElement.elementType != JsonElementTypes.DOUBLE_QUOTED_STRING

    // Caret at a key directly inside the "features" object: complete feature references
    getFeaturesElementAtParent(currElement, order = 4)?.let { featuresElement ->
      if (JsonPsiUtil.isPropertyKey(currElement.parent)) {
        // fillFeatureReferences is suspend, so it runs blocking on the completion thread while
        // still honouring cancellation.
        runBlockingCancellable {
          fillFeatureReferences(featuresElement, parameters, addQuotes, result)
        }
      }
    }

    // Caret inside a feature's options object: complete option names or option values
    getFeaturesElementAtParent(currElement, order = 6)?.let { featuresElement ->
      if (JsonPsiUtil.isPropertyKey(currElement.parent)) {
        getFeatureId(currElement)?.let { featureId ->
          CommunityFeatureCollections.getInstance().getConfig(featureId)?.let { config ->
            fillOptions(config, collectedExistingOptions(currElement), addQuotes, result)
          }
        }
      }
      else {
        // Not a key, so the caret is a value and the option name comes from the key of its
        // enclosing property.
        getOptionName(currElement)?.let { optionName ->
          getFeatureId(currElement)?.let { featureId ->
            CommunityFeatureCollections.getInstance().getConfig(featureId)?.let { config ->
              fillOptionValues(optionName, addQuotes, config, result)
            }
          }
        }
      }
    }
  }

  private fun fillOptions(config: DevcontainerFeature.FeatureConfig, existingOptions: Set<String>, addQuotes: Boolean,
                          result: CompletionResultSet) {
    // Options already written in the object are dropped; a config with no options offers nothing,
    // and one with every option present yields an empty map and no elements.
    val optionsToShow = config.options?.filterKeys {
      it !in existingOptions
    } ?: return

    optionsToShow.forEach { (name, option) ->
      var lb = LookupElementBuilder.create(name)
        .withTypeText(option.type)

      if (addQuotes) {
        lb = lb.withInsertHandler(OptionInsertHandler)
      }

      result.addElement(lb)
    }
  }

  private fun fillOptionValues(optionName: String, addQuotes: Boolean, config: DevcontainerFeature.FeatureConfig,
                               result: CompletionResultSet) {
    config.options?.get(optionName)?.let { option ->
      when (option.type) {
        "boolean" -> {
          result.addAllElements(listOf(
            LookupElementBuilder.create("true"),
            LookupElementBuilder.create("false"),
          ))
          // Stopping here keeps other contributors from mixing their variants into the two boolean
          // literals.
          result.stopHere()
        }
        "string" -> {
          // A string option without a default proposes nothing and skips stopHere, so other
          // contributors may still add variants.
          option.default ?: return@let
          option.proposals?.forEach { proposal ->
            var lb = LookupElementBuilder.create(proposal)

            if (addQuotes) {
              lb = lb.withInsertHandler(OptionStringValueInsertHandler)
            }

            result.addElement(lb)
          }
          result.stopHere()
        }
        else -> {
          // Any other type offers only its default, and completion continues to other
          // contributors.
          option.default?.let { defVal ->
            result.addElement(LookupElementBuilder.create(defVal))
          }
        }
      }
    }
  }

  private suspend fun fillFeatureReferences(featuresElement: PsiElement,
                                            parameters: CompletionParameters,
                                            addQuotes: Boolean,
                                            result: CompletionResultSet) {
    val contextPath = parameters.originalFile.virtualFile.toNioPath().parent
    val existingRefs = collectExisting(featuresElement)
    val featureReferences = getFeatureReferences(contextPath!!)
    featureReferences.forEach { ref ->
      val exists = existingRefs.any { it.dependencyId == ref.dependencyId }
      if (!exists) {
        // A reference whose text ends in "/latest" is shown without that suffix; other references
        // are shown unchanged.
        val featureId = ref.toString().removeSuffix("/latest")
        var lb = LookupElementBuilder.create(featureId)
          .withIcon(AllIcons.Nodes.Property)
        if (addQuotes) {
          lb = lb.withInsertHandler(FeatureInsertHandler)
        }
        result.addElement(lb)
      }
    }
    // Feature keys get only these proposals; other contributors are cut off.
    result.stopHere()
  }

  private fun getFeatureId(element: PsiElement): String? {
    // From the caret token the parents are literal (1), option property (2), options object (3),
    // feature property (4); the feature property's first child is its key.
    val ancestor = element.parentOfOrder(4) ?: return null
    if (ancestor.elementType != JsonElementTypes.PROPERTY) return null
    val property = ancestor.children[0]
    if (property.elementType != JsonElementTypes.STRING_LITERAL) return null
    // The quotes are stripped only when both are present, so "\"a/b:1\"" becomes a/b:1.
    return property.text.removeSurrounding("\"")
  }

  private fun getOptionName(element: PsiElement): String? {
    val expr = element.parent
    if (!JsonPsiUtil.isPropertyValue(expr)) return null
    return (expr.parent as? JsonProperty)?.name
  }

  private fun collectedExistingOptions(currElement: PsiElement): Set<String> {
    // Three levels up is the options object holding the caret's property; a missing or non-object
    // ancestor means no options are excluded.
    val ancestor = currElement.parentOfOrder(3) ?: return emptySet()
    if (ancestor.elementType != JsonElementTypes.OBJECT) return emptySet()
    return ancestor.children.asSequence()
      .filter { it is JsonProperty }
      .map { (it as JsonProperty).name }
      .toSet()
  }

  private fun PsiElement.getPrevOfType(elementType: IElementType): PsiElement? {
    // Skips a single whitespace sibling before testing the type.
    val previous = if (prevSibling is PsiWhiteSpace) {
      prevSibling.prevSibling
    }
    else {
      prevSibling
    }
    return previous?.takeIf { it.elementType == elementType }
  }

  private fun isAtPropertyStart(element: PsiElement?): Boolean {
    val ancestor = element?.parent ?: return false

    // True when the element's parent is a reference expression with no previous sibling.
    return ancestor.elementType == JsonElementTypes.REFERENCE_EXPRESSION && ancestor.prevSibling == null
  }

  private fun getFeaturesElementAtParent(element: PsiElement,
                                         order: Int): PsiElement? {
    val ancestor = element.parentOfOrder(order) ?: return null
    return ancestor.takeIf { isFeaturesElement(it) }
  }

  private fun isFeaturesElement(candidate: PsiElement?): Boolean {
    // The key is compared with its quotes trimmed, so "features" as written in JSON matches.
    return candidate?.children?.get(0)?.text?.trim('"') == "features"
  }

  /**
   * Returns the receiver for order 0 and null when the tree ends before order steps; order 4 from
   * a key token reaches the "features" property.
   */
  private fun PsiElement.parentOfOrder(order: Int): PsiElement? {
    var cPos = 0
    var currElement: PsiElement? = this
    while (currElement != null && cPos < order) {
      currElement = currElement.parent
      cPos += 1
    }
    return currElement
  }

  private fun collectExisting(featuresElement: PsiElement): List<DevcontainerFeature.FeatureRef> {
    // The first JsonObject child is the value of "features"; any other value means no existing
    // references.
    val featuresObject = PsiTreeUtil.getChildrenOfTypeAsList(featuresElement, JsonObject::class.java).firstOrNull() ?: return emptyList()
    return featuresObject.propertyList?.mapNotNull { prop ->
      try {
        // Keys that fail to parse with IllegalStateException are skipped, so one malformed entry
        // does not stop completion.
        DevcontainerFeature.FeatureRef(prop.name)
      }
      catch (e: IllegalStateException) {
        null
      }
    }?.toList() ?: emptyList()
  }
}
