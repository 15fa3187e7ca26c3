package com.ixmevo.eyesup.presenters

import com.ixmevo.eyesup.screens.views.IntEventView

/**
 * Base of a presenter that holds the view it drives.
 */
open class BasePresenter(protected val view: IntEventView)
