// Stand-in for the host IDE platform: SSH credentials.
package com.intellij.remote

data class RemoteCredentials(val host: String, val port: Int, val userName: String, val privateKeyFile: String?)
