// Stand-in for the host IDE platform: a backend's status.
package com.intellij.remoteDev.hostStatus

class UnattendedHostStatus
