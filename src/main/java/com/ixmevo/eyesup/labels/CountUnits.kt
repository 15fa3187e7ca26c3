/*
 * Holds fixed count-suffix labels and a helper that cuts a number to its leading digits.
 */
package com.ixmevo.eyesup.labels

object CountUnits {

    /** некоторые сокращения, которые используются при отображении количества*/

    var thousandUnit: String = "K"
        private set
    var millionUnit: String = "M"
        private set
    var billionUnit: String = "B"
        private set

    init {
        billionUnit = "B"
        millionUnit = "M"
        thousandUnit = "K"
    }

    /**
     * Takes the first padding characters of the decimal text, so 12345 with 2 gives "12".
     */
    fun leadingDigits(number: Int, padding: Int): String {
        return number.toString().substring(0, padding)
    }
}
