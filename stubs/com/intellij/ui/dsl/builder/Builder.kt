// Stand-in for the host IDE platform: the Kotlin UI DSL (panel, rows, cells), built from plain Swing.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.observable.properties.AtomicBooleanProperty
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.components.JBTextField
import com.intellij.ui.dsl.gridLayout.UnscaledGaps
import java.awt.*
import java.awt.GridBagConstraints.*
import java.awt.event.ActionEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.*
import javax.swing.event.HyperlinkEvent

enum class Align { FILL, CENTER }
enum class RightGap { SMALL }
enum class BottomGap { NONE, SMALL }
enum class TopGap { SMALL }

private const val SMALL_GAP = 6

fun panel(init: Panel.() -> Unit): DialogPanel = DialogPanel().also { Panel(it).init() }

// GridBag keeps its own copy of the constraints, so every change is handed over again.
private fun relayout(c: Component, constraints: GridBagConstraints) {
  val parent = c.parent ?: return
  (parent.layout as GridBagLayout).setConstraints(c, constraints)
  parent.revalidate()
}

class Panel internal constructor(private val myComponent: JPanel) {
  private var myRows = 0

  // A nearly weightless glue (here and in rows) takes the spare space only when nothing else asks for it.
  init {
    myComponent.layout = GridBagLayout()
    myComponent.add(Box.createGlue(), GridBagConstraints().apply { gridy = 10000; weighty = 1e-3 })
  }

  fun row(label: String? = null, init: Row.() -> Unit): Row = add(Row()).apply { label?.let { label(it) }; init() }

  fun collapsibleGroup(title: String, init: Panel.() -> Unit): CollapsibleRow = add(CollapsibleRow(title)).apply { Panel(myContent).init() }

  private fun <R : Row> add(row: R): R = row.also {
    it.myConstraints.gridy = myRows++
    myComponent.add(it.myComponent, it.myConstraints)
  }
}

open class Row internal constructor() {
  internal val myComponent = JPanel(GridBagLayout()).apply {
    isOpaque = false
    add(Box.createGlue(), GridBagConstraints().apply { gridx = 10000; weightx = 1e-3 })
  }
  internal val myConstraints = GridBagConstraints().apply { weightx = 1.0; fill = BOTH }
  private var myCells = 0

  private fun update() = apply { relayout(myComponent, myConstraints) }

  fun resizableRow(): Row = apply { myConstraints.weighty = 1.0 }.update()
  fun bottomGap(gap: BottomGap): Row = apply { myConstraints.insets.bottom = if (gap == BottomGap.SMALL) SMALL_GAP else 0 }.update()
  fun topGap(gap: TopGap): Row = apply { myConstraints.insets.top = SMALL_GAP }.update()

  fun visibleIf(property: AtomicBooleanProperty): Row = apply {
    myComponent.isVisible = property.get()
    property.afterChange { v ->
      if (SwingUtilities.isEventDispatchThread()) myComponent.isVisible = v else SwingUtilities.invokeLater { myComponent.isVisible = property.get() }
    }
  }

  fun <T : JComponent> cell(component: T): Cell<T> = cell(component, component)
  fun <T : JComponent> scrollCell(component: T): Cell<T> = cell(component, JScrollPane(component))

  private fun <T : JComponent> cell(component: T, view: JComponent): Cell<T> {
    val constraints = GridBagConstraints().apply { gridx = myCells++; anchor = WEST; insets.right = 2 * SMALL_GAP }
    myComponent.add(view, constraints)
    return Cell(component, view, constraints)
  }

  fun label(text: String): Cell<JLabel> = cell(JLabel(text))
  fun text(text: String): Cell<JLabel> = cell(JLabel(html(text)))
  fun icon(icon: Icon): Cell<JLabel> = cell(JLabel(icon))
  fun textField(): Cell<JBTextField> = cell(JBTextField().apply { columns = 30 })
  fun <T> comboBox(model: ComboBoxModel<T>): Cell<JComboBox<T>> = cell(JComboBox(model))
  fun button(text: String, action: (ActionEvent) -> Unit): Cell<JButton> = cell(JButton(text).apply { addActionListener(action) })

  fun comment(text: String, action: ((HyperlinkEvent) -> Unit)? = null): Cell<JLabel> = cell(JLabel(html(text)).apply {
    foreground = Color.GRAY
    if (action != null) {
      cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
      addMouseListener(object : MouseAdapter() {
        // Any click on the label fires the action with a null URL, whereas the platform's comment
        // fires it only for a clicked link and passes that link's target.
        override fun mouseClicked(e: MouseEvent) = action(HyperlinkEvent(this@apply, HyperlinkEvent.EventType.ACTIVATED, null))
      })
    }
  })

  fun actionButton(action: AnAction): Cell<JButton> = cell(JButton(action.templatePresentation.text, action.templatePresentation.icon).apply {
    // A plain button shows the template text and icon, and clicking calls actionPerformed with an
    // empty data context and no update, unlike the platform's action button, which updates its
    // presentation first.
    addActionListener { action.actionPerformed(AnActionEvent(object : DataContext {})) }
  })

  private fun html(text: String) = "<html>$text</html>"
}

class CollapsibleRow internal constructor(title: String) : Row() {
  internal val myContent = JPanel().apply { isOpaque = false }
  private val myTitle = JLabel().apply {
    cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
    addMouseListener(object : MouseAdapter() {
      override fun mouseClicked(e: MouseEvent) { expanded = !expanded }
    })
  }
  private val myListeners = mutableListOf<(Boolean) -> Unit>()

  var title: String = title
    set(value) { field = value; refresh() }
  var titleFont: Font
    get() = myTitle.font
    set(value) { myTitle.font = value }
  var expanded = false
    set(value) {
      if (field == value) return
      field = value
      refresh()
      myListeners.forEach { it(value) }
    }

  init {
    refresh()
    cell(JPanel(BorderLayout()).apply { isOpaque = false; add(myTitle, BorderLayout.NORTH); add(myContent) }).align(Align.FILL)
  }

  fun addExpandedListener(listener: (Boolean) -> Unit) {
    myListeners += listener
  }

  private fun refresh() {
    myTitle.text = (if (expanded) "\u25BE " else "\u25B8 ") + title
    myContent.isVisible = expanded
  }
}

class Cell<out T : JComponent> internal constructor(val component: T, private val myView: JComponent, private val myConstraints: GridBagConstraints) {
  private fun update(change: GridBagConstraints.() -> Unit): Cell<T> = apply { myConstraints.change(); relayout(myView, myConstraints) }

  fun align(align: Align): Cell<T> = update {
    weightx = 1.0
    if (align == Align.FILL) { weighty = 1.0; fill = BOTH } else anchor = CENTER
  }
  fun gap(gap: RightGap): Cell<T> = update { insets.right = SMALL_GAP }
  fun resizableColumn(): Cell<T> = update { weightx = 1.0 }
  fun customize(gaps: UnscaledGaps): Cell<T> = update { insets = Insets(0, gaps.left, 0, gaps.right) }
  fun applyToComponent(task: T.() -> Unit): Cell<T> = apply { component.task() }
}
