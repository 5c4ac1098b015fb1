// Stand-in for the host IDE platform: a host's recent projects.
package com.jetbrains.gateway.ssh.util

class RecentProjectsData
