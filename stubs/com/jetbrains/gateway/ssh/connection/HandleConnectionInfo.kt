// Stand-in for the host IDE platform: a connection handle with what it was deployed from.
package com.jetbrains.gateway.ssh.connection

import com.jetbrains.gateway.api.GatewayConnectionHandle
import com.jetbrains.gateway.ssh.HostDeployContext
import com.jetbrains.gateway.ssh.HostDeployInputs

class HandleConnectionInfo(val handle: GatewayConnectionHandle, context: HostDeployContext<*>, hostInfo: HostDeployInputs.WithHostInfo)
