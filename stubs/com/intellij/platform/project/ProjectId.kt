// Stand-in for the host IDE platform: project ids.
package com.intellij.platform.project

import com.intellij.openapi.project.Project

class ProjectId(val project: Project?)

fun ProjectId.findProjectOrNull(): Project? = project
