// Stand-in for the host IDE platform: services (in-process singletons) and persistent state (never stored).
package com.intellij.openapi.components

import com.intellij.openapi.application.Application
import com.intellij.openapi.project.Project
import kotlin.properties.ReadOnlyProperty

annotation class Service(vararg val value: Level) {
  enum class Level { APP }
}

annotation class State(val name: String, val storages: Array<Storage>)

annotation class Storage(val value: String, val roamingType: RoamingType)

enum class RoamingType { DISABLED }

interface PersistentStateComponent<T : Any> {
  fun getState(): T?
  fun loadState(state: T)
}

open class BaseState {
  protected fun <E> list(): ReadOnlyProperty<Any?, MutableList<E>> = ArrayList<E>().let { l -> ReadOnlyProperty { _, _ -> l } }
  protected fun <K, V> map(): ReadOnlyProperty<Any?, MutableMap<K, V>> = LinkedHashMap<K, V>().let { m -> ReadOnlyProperty { _, _ -> m } }
}

/**
 * Services are built on first request and kept per project for good; no persistent state is ever
 * loaded or saved, unlike the platform.
 */
private val ourServices = HashMap<Pair<Project?, Class<*>>, Any>()

@PublishedApi
internal fun <T : Any> serviceOf(c: Class<T>, project: Project?): T = synchronized(ourServices) {
  c.cast(ourServices.getOrPut(project to c) { c.getDeclaredConstructor().run { isAccessible = true; newInstance() } })
}

inline fun <reified T : Any> service(): T = serviceOf(T::class.java, null)

inline fun <reified T : Any> Application.service(): T = serviceOf(T::class.java, null)

inline fun <reified T : Any> Project.service(): T = serviceOf(T::class.java, this)
