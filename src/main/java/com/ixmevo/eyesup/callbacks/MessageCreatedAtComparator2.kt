/*
 * Sorts Message items by createdAt ascending, with nulls first; any other item type throws
 * ClassCastException.
 */
package com.ixmevo.eyesup.callbacks

import com.ixmevo.eyesup.models.data.Message

class MessageCreatedAtComparator2<T>: Comparator<T> {

	override fun compare(o1: T, o2: T): Int {

		return compareValues((o1 as Message).createdAt, (o2 as Message).createdAt)
	}

}
