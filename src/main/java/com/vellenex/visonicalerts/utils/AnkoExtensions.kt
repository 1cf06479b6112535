/*
 * Anko DSL helpers that mount a prebuilt AnkoComponent into a parent, build AppCompat Toolbars
 * with an optional theme and init block, and give TextView a write-only drawableTop property.
 */
package com.vellenex.visonicalerts.utils

import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.AnkoException
import org.jetbrains.anko.custom.ankoView

/**
 * The when branches only add the view, so let discards their result and returns the created view;
 * any other parent type throws AnkoException.
 */
fun ViewManager.component(component: AnkoComponent<Any>, ctx: AnkoContext<out Any>): View {
    val view = component.createView(ctx)
    return when (this) {
        is ViewGroup -> addView(view)
        is AnkoContext<*> -> addView  (view, null)
        else -> throw AnkoException("$this is the wrong parent")
    }.let {
        view
    }
}

inline fun ViewManager.themedToolbarCompat(theme:Int = 0, init: Toolbar.() -> Unit): androidx.appcompat.widget.Toolbar {
    return ankoView({ ctx -> androidx.appcompat.widget.Toolbar(ctx) }, theme, init)
}

/**
 * Same as the overload above, with an empty init block.
 */
inline fun ViewManager.themedToolbarCompat(theme:Int = 0): androidx.appcompat.widget.Toolbar {
    return ankoView({ ctx -> androidx.appcompat.widget.Toolbar(ctx) }, theme, {})
}

 /**
  * Reading this property always throws; only assignment works.
  */
 var TextView.drawableTop:Int
 get() {
     throw UnsupportedOperationException("get method for drawableLeft is not supported")
 }
 set(resourceId) {
     TextViewUtils.setDrawableTop(this, resourceId)
 }
