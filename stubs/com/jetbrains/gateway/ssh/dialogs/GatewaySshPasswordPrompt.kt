// Stand-in for the host IDE platform: the gateway's SSH password prompt (OpenSSH asks by itself).
package com.jetbrains.gateway.ssh.dialogs

class GatewaySshPasswordPrompt
