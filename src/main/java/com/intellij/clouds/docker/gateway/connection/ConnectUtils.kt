/*
 * Opens a Gateway connection to a Dev Container, starting either from raw parameters or from a
 * ready deploy context. Both public entry points lead into one private routine. That routine
 * builds a connection handle through the full deploy cycle. Outside Gateway it then only resets
 * the UI service. In Gateway it creates a connection frame and closes the welcome frame. It then
 * fires the connected signal and runs the caller's callback last.
 */
package com.intellij.clouds.docker.gateway.connection

import com.intellij.clouds.docker.gateway.DockerDevcontainerDeployContext
import com.intellij.clouds.docker.gateway.DockerGatewayBundle
import com.intellij.docker.agent.devcontainers.DevcontainerJsonModel
import com.intellij.openapi.rd.util.withUiAnyModalityContext
import com.intellij.util.PlatformUtils
import com.jetbrains.gateway.api.GatewayConnectionHandle
import com.jetbrains.gateway.connection.GatewayConnectionFrameManager
import com.jetbrains.gateway.impl.GatewayUIService
import com.jetbrains.gateway.ssh.DeployFlowUtil
import com.jetbrains.gateway.ssh.HostDeployInputs
import com.jetbrains.gateway.ssh.connection.HandleConnectionInfo
import com.jetbrains.gateway.ssh.deploy.DeployErrorProcessor
import com.jetbrains.rd.util.lifetime.Lifetime

suspend fun connectToDevContainer(parameters: Map<String, String>,
                                      onDone: suspend () -> Unit = {}) {
  connectToDevContainer(parameters, null, onDone)
}

suspend fun connectToDevContainer(context: DockerDevcontainerDeployContext,
                                      onDone: suspend () -> Unit = {}) {
  connectToDevContainer(null, context, onDone)
}

private suspend fun connectToDevContainer(parameters: Map<String, String>?,
                                              context: DockerDevcontainerDeployContext?,
                                              onDone: suspend () -> Unit) {
  // At least one of the two inputs must be non-null; the public overloads each pass exactly one.
  check(parameters != null || context != null)
  val service = GatewayUIService.getServiceInstance()
  // If the parameters path yields null, the elvis moves on to context, which is null on that path,
  // so the exception is thrown.
  val cxn = parameters?.let {
    createConnectionHandle(parameters)
  } ?: context?.run {
    createConnectionHandle(context)
  } ?: throw RuntimeException("Cannot connect to Dev Container")
  // Outside Gateway no frame is created for the handle, and the UI service is only reset.
  if (!PlatformUtils.isGateway()) {
    withUiAnyModalityContext {
      service.reset()
    }
  } else {
    with(GatewayConnectionFrameManager.instance) {
      withUiAnyModalityContext {
        create(cxn)
        closeWelcomeFrame()
      }
    }
  }

  // Fired only after the UI work, so listeners run once the frame or reset is done.
  service.connected.fire(Unit)
  onDone()
}

private suspend fun createConnectionHandle(parameters: Map<String, String>): GatewayConnectionHandle? {
  // A null result from context creation under the progress and error handler makes this function
  // return null as well.
  val context = DeployErrorProcessor.runDeployActionWithProgressAndErrorHandling {
    DockerDevcontainerDeployContext.fromParameters(it, parameters, isInvokedLocally = true)
  } ?: return null
  
  return createConnectionHandle(context)
}

private suspend fun createConnectionHandle(context: DockerDevcontainerDeployContext): GatewayConnectionHandle? {
  val deployInfo = context.deployData
  // Only fully specified inputs can run the deploy cycle; any other kind gives null, which the
  // caller turns into an exception.
  if (deployInfo !is HostDeployInputs.FullySpecified) return null

  val (clientHandle, hostInfo) = withUiAnyModalityContext {
    DeployFlowUtil.fullDeployCycle(Lifetime.Eternal, deployInfo)
  } ?: return null
  
  val container = context.container ?: error("Container should be present in the fully specified DockerDevcontainerDeployContext")
  
  // Stop the container once the client is closed, unless the shutdown action says otherwise
  clientHandle.clientClosed.advise(Lifetime.Eternal) {
    // A missing shutdown action counts as a stop, while any other value leaves the container
    // running.
    if (context.shutdownAction == DevcontainerJsonModel.ShutdownAction.stopCompose ||
        context.shutdownAction == DevcontainerJsonModel.ShutdownAction.stopContainer ||
        context.shutdownAction == null 
    ) {
      container.stopContainer()
    }
  }
  
  // The handle shares the client's lifetime, so it ends when the client session ends.
  return HandleConnectionInfo(object : GatewayConnectionHandle(clientHandle.lifetime) {
    override fun getTitle(): String = DockerGatewayBundle.message("DockerGatewayConnectionProvider.gateway.to.devcontainer")
    override fun hideToTrayOnStart(): Boolean = true
  }, context, hostInfo).handle
}
