/*
 * Tests the split-mode extensions registered in plugin.xml. It checks the enabled state of the
 * model and registry proxies and the managers they hand out. It also checks the highlight error
 * filter, which hides Dockerfile parse errors only in the thin client. Each extension is built by
 * reflection from its tag's implementation attribute. System properties select each case through
 * withProperties, which restores them afterwards.
 */
package com.intellij.clouds.docker.frontend.split

import com.intellij.clouds.docker.gateway.json.PROJECT
import com.intellij.clouds.docker.gateway.json.withProperties
import com.intellij.codeInsight.highlighting.HighlightErrorFilter
import com.intellij.docker.dockerFile.DockerLanguage
import com.intellij.docker.splitApi.DockerModelProxyRegistry
import com.intellij.docker.splitApi.FrontendDockerServerRuntimesManager
import com.intellij.docker.splitApi.registry.DockerRegistryManagerProxy
import com.intellij.docker.splitApi.registry.FrontendDockerRegistryManager
import com.intellij.json.psi.JsonFile
import com.intellij.openapi.application.pluginXmlTags
import com.intellij.platform.project.ProjectId
import com.intellij.psi.PsiErrorElement
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

/**
 * Instantiates the single extension registered under tag with its no-argument constructor, made
 * accessible so a private constructor works too. The cast to T is unchecked, so a wrong type only
 * fails where the value is used.
 */
@Suppress("UNCHECKED_CAST")
private fun <T> extension(tag: String) =
  Class.forName(pluginXmlTags(tag).single().getAttribute("implementation")).getDeclaredConstructor().apply { isAccessible = true }.newInstance() as T

class SplitJobsTest {
  @Test
  fun `proxies are enabled in the frontend or with their split view on, and hand out the frontend managers`() {
    val models = extension<DockerModelProxyRegistry>("modelProxyRegistry")
    val registries = extension<DockerRegistryManagerProxy>("registryManagerProxy")
    // product mode, split service view, split registry view -> enabled: models, registries
    for ((mode, expected) in mapOf(
      listOf(null, null, null) to listOf(false, false),
      listOf("frontend", null, null) to listOf(true, true),
      listOf("monolith", "true", null) to listOf(true, false),
      listOf(null, "false", "true") to listOf(false, true),
    )) {
      // Pairs each property name with the case's value; a null value clears that property for the
      // block.
      val props = listOf("product.mode", "docker.split.service.view", "docker.split.registry.service.view").zip(mode).toTypedArray()
      // The case's list of values is the assertion message, so a failure names the settings that
      // caused it.
      assertEquals(expected, withProperties(*props) { listOf(models.isEnabled, registries.isEnabled()) }, "$mode")
    }
    // assertSame shows the proxy returns the project's own service instance; a ProjectId without a
    // project gives null.
    assertSame(FrontendDockerServerRuntimesManager.getInstance(PROJECT), models.getRuntimesManager(ProjectId(PROJECT)))
    assertNull(models.getRuntimesManager(ProjectId(null)))
    assertSame(FrontendDockerRegistryManager.getInstance(), registries.getManager())
  }

  @Test
  fun `Dockerfile parse errors are hidden in the thin client only, JSON ones never`() {
    val filter = extension<HighlightErrorFilter>("highlightErrorFilter")
    val dockerError = PsiErrorElement("Unexpected token", DockerLanguage.INSTANCE)
    val jsonError = JsonFile(PROJECT, null, "{").children[0].children.filterIsInstance<PsiErrorElement>().single()
    // A platform.prefix of JetBrainsClient marks the thin client; null clears the property.
    for (client in listOf(true, false)) withProperties("platform.prefix" to if (client) "JetBrainsClient" else null) {
      assertEquals(!client, filter.shouldHighlightErrorElement(dockerError))
      assertTrue(filter.shouldHighlightErrorElement(jsonError))
    }
  }
}
