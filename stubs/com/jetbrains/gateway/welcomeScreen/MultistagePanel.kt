// Stand-in for the host IDE platform: the gateway's multi-stage wizard (Swing, steps run on the EDT).
package com.jetbrains.gateway.welcomeScreen

import java.awt.BorderLayout
import java.awt.FlowLayout
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JPanel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

interface MultistagePanel<T> {
  fun init(context: T, canGoBackAndForthConsumer: (Boolean, Boolean) -> Unit)
  fun getComponent(context: T): JComponent
  fun onEnter(context: T, isForward: Boolean)
  suspend fun onGoingToLeave(context: T, isForward: Boolean): Boolean
  fun shouldSkip(context: T, isForward: Boolean): Boolean
  fun forwardButtonText(): String = "Next"
  fun backButtonText(): String = "Back"
}

interface MultistagePanelDelegate<T> {
  fun onMultistagePanelDone(context: T)
  fun onMultistagePanelBack(context: T)
}

class MultistagePanelContainer<T>(private val myPanels: List<MultistagePanel<T>>,
                                  private val myContext: T,
                                  private val myDelegate: MultistagePanelDelegate<T>) : JPanel(BorderLayout()) {
  private val myScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
  private val myInitialized = HashSet<Int>()
  private val myBack = JButton()
  private val myNext = JButton()
  private var myContent: JComponent? = null
  private var myIndex = -1

  init {
    add(JPanel(FlowLayout(FlowLayout.RIGHT)).apply { add(myBack); add(myNext) }, BorderLayout.SOUTH)
    myBack.addActionListener { move(false) }
    myNext.addActionListener { move(true) }
    setButtons(false, false)
    myScope.launch { nextIndex(true)?.let { enter(it, true) } }
  }

  private fun setButtons(back: Boolean, forward: Boolean) {
    myBack.isEnabled = back
    myNext.isEnabled = forward
  }

  private fun nextIndex(forward: Boolean): Int? {
    var i = myIndex
    while (true) {
      i += if (forward) 1 else -1
      if (!(myPanels.getOrNull(i) ?: return null).shouldSkip(myContext, forward)) return i
    }
  }

  private fun move(forward: Boolean) {
    myScope.launch {
      val back = myBack.isEnabled
      val next = myNext.isEnabled
      setButtons(false, false)
      if (!try { myPanels[myIndex].onGoingToLeave(myContext, forward) } finally { setButtons(back, next) }) return@launch
      val target = nextIndex(forward)
      when {
        target != null -> enter(target, forward)
        forward -> myDelegate.onMultistagePanelDone(myContext)
        else -> myDelegate.onMultistagePanelBack(myContext)
      }
    }
  }

  private fun enter(index: Int, forward: Boolean) {
    val panel = myPanels[index]
    myIndex = index
    if (myInitialized.add(index)) panel.init(myContext) { back, next -> if (myIndex == index) setButtons(back, next) }
    myContent?.let(::remove)
    myContent = panel.getComponent(myContext).also { add(it, BorderLayout.CENTER) }
    myBack.text = panel.backButtonText()
    myNext.text = panel.forwardButtonText()
    setButtons(true, true)
    panel.onEnter(myContext, forward)
    revalidate()
    repaint()
  }
}
