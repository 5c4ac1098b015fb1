// Stand-in for the host IDE platform: saving settings (nothing is stored).
package com.intellij.configurationStore

import com.intellij.openapi.application.Application

suspend fun saveSettings(componentManager: Application, forceSavingAllSettings: Boolean) {}
