/*
 * Inserts the IDE's current settings into a devcontainer JSON file under
 * customizations.jetbrains.settings, creating any of those three nested objects that are missing.
 * Lookups run in read actions and descend from the root object. The settings text is built after
 * saving application settings, and it skips keys the existing settings object already has. The
 * text is wrapped once per missing level, inserted after the opening brace of the deepest existing
 * object (or the root), then committed and reformatted inside one command.
 */
package com.intellij.clouds.docker.gateway.ideSettings

import com.intellij.clouds.docker.gateway.DockerGatewayBundle
import com.intellij.configurationStore.saveSettings
import com.intellij.json.psi.JsonFile
import com.intellij.json.psi.JsonObject
import com.intellij.json.psi.JsonProperty
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.readAction
import com.intellij.openapi.application.writeAction
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.editor.Editor
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.codeStyle.CodeStyleManager
import com.intellij.psi.util.startOffset

/**
 * Blocks the caller behind a modal progress dialog while the suspending insertion runs.
 */
fun addSettingsFromIDE(file: JsonFile, editor: Editor) {
  val project = file.getProject()
  runWithModalProgressBlocking(project, DockerGatewayBundle.message("devcontainer.add.settings.intention.progress.title")) {
    insertSettings(file, editor)
  }
}

private suspend fun insertSettings(file: JsonFile, editor: Editor) {
  val project = file.getProject()
  val customizations = readAction {
    (file.children.firstOrNull { it is JsonObject } as? JsonObject)?.findProperty(customizationsProperty)
  }
  val jetbrains = readAction {
    (customizations?.value as? JsonObject)?.findProperty(jetbrainsProperty)
  }
  val settings = readAction {
    (jetbrains?.value as? JsonObject)?.findProperty(settingsProperty)
  }
  // Any one property of the existing settings object is enough, since createSettingsBlock climbs
  // two parents from it to the settings property itself.
  val currElement = readAction { (settings?.value as? JsonObject)?.propertyList?.firstOrNull() }
  val settingsList = createSettingsBlock(currElement)

  // Wrapping runs innermost first. For example, if only customizations exists, the text becomes
  // "jetbrains":{"settings":{...},}, and goes right after customizations' opening brace.
  var config = encloseIn(settingsList, settings, settingsProperty)
  config = encloseIn(config, jetbrains, jetbrainsProperty)
  config = encloseIn(config, customizations, customizationsProperty)
  // Text goes into the deepest property that already exists. With none of them, it goes after the
  // root object's opening brace, ahead of its other properties.
  val insertionOffset = when {
    settings != null -> findInsertOffsetInProperty(settings)
    jetbrains != null -> findInsertOffsetInProperty(jetbrains)
    customizations != null -> findInsertOffsetInProperty(customizations)
    else -> readAction { file.children.firstOrNull { it is JsonObject }?.firstChild?.startOffset?.plus(1) } ?: -1
  }

  // Nothing is changed when the root child is not an object or the matched property's value is not
  // an object.
  if (insertionOffset < 0) return

  // Computed before the insert, so the reformatted range covers exactly the inserted text.
  val endOffset = insertionOffset + config.length
  writeAction {
    CommandProcessor.getInstance().executeCommand(
      project,
      {
        editor.document.insertString(insertionOffset, config)
        // The commit brings the PSI in line with the new document text before reformatText works
        // on the file.
        PsiDocumentManager.getInstance(project).commitDocument(editor.document)
        CodeStyleManager.getInstance(project).reformatText(file, insertionOffset, endOffset)
      },
      DockerGatewayBundle.message("devcontainer.add.settings.command.name"), null)
  }
}

// Wraps the text into a new "elementName" object when that property does not exist yet; the trailing
// comma separates it from the properties after the insertion point
private fun encloseIn(original: String, existingProperty: JsonProperty?, elementName: String): String {
  return if (existingProperty == null) """"$elementName":{$original},""" else original
}

private suspend fun createSettingsBlock(currElement: PsiElement?): String {
  val result = StringBuilder()
  val currProperties = readAction {
    (currElement?.parent?.parent as? JsonProperty)?.let { collectExisting(it) } ?: emptySet()
  }
  // Saves first so the collector reads the settings as currently stored; this is skipped in
  // unit-test mode.
  forceSettingsUpdate()
  val map = DevcontainerSettingsCollector.getInstance().getStringMap()
  map.forEach { (key, value) ->
    if (key !in currProperties) {
      // The value is appended verbatim, without quoting or escaping, and each entry ends with a
      // comma.
      result.append(""""$key":$value,""" + "\n")
    }
  }
  return result.toString()
}

private fun collectExisting(settingsProperty: JsonProperty): Set<String> =
  (settingsProperty.value as? JsonObject)?.propertyList?.map { it.name }?.toSet() ?: emptySet()

private suspend fun forceSettingsUpdate() {
  if (!ApplicationManager.getApplication().isUnitTestMode) saveSettings(ApplicationManager.getApplication(), true)
}

/**
 * Yields -1 when the property's value is not an object, which insertSettings treats as nothing to
 * do.
 */
private suspend fun findInsertOffsetInProperty(property: JsonProperty) = readAction { (property.value as? JsonObject)?.firstChild?.startOffset?.plus(1) } ?: -1

private const val settingsProperty = "settings"

private const val jetbrainsProperty = "jetbrains"

private const val customizationsProperty = "customizations"
