/*
 * Narrows a list of items as keypad digits are typed, keeping those whose searchable text contains
 * characters matching the digits in order. addDigit filters the previous result, popDigit
 * refilters the full list, and getOriginal clears both the digit list and that result. Calls must
 * therefore follow the key presses.
 */
package co.uk.obvitia.softphone.utilities

class T9Search<E>(allItems: ArrayList<E>) where E : T9Search.T9Searchable {

    interface T9Searchable {
        fun t9SearchableString(): String
    }

    companion object {
        const val TAG = "utilities.T9Search"
        // Phone keypad digit to the characters it can stand for
        private val digitsToLettersMap = hashMapOf(
            1 to "1",
            2 to "abc2",
            3 to "def3",
            4 to "ghi4",
            5 to "jkl5",
            6 to "mno6",
            7 to "pqrs7",
            8 to "tuv8",
            9 to "wxyz9",
            0 to "0"
        )
    }

    private val allItems: ArrayList<E> = arrayListOf()
    private var lastFiltered: ArrayList<E>
    private val digits = arrayListOf<Int>()

    init {
        for (searchable in allItems) {
            this.allItems.add(searchable)
        }
        lastFiltered = this.allItems
    }

    fun addDigit(digitString: String): ArrayList<E> {
        val digit: Int
        try {
            digit = digitString.toInt()
        } catch (e: Exception) {
            return lastFiltered
        }
        // Only the numbers 0 to 9 are keys; any other integer, such as 12, returns the full list
        // and leaves digits and lastFiltered unchanged.
        if (!digitsToLettersMap.containsKey(digit)) return allItems
        digits.add(digit)

        val pattern = createPattern()

        val filtered = ArrayList<E>()
        // Filtering the previous result is enough, because text that matches the longer pattern
        // also matches the shorter one.
        for (o in lastFiltered) {
            if (pattern.containsMatchIn(o.t9SearchableString()))
                filtered.add(o)
        }
        lastFiltered = filtered
        return lastFiltered
    }

    /**
     * Digits 2 then 6 give [abc2][mno6], which matches Bob through its letters bo, anywhere in the
     * text and ignoring case.
     */
    private fun createPattern(): Regex {
        var pattern = ""
        for (d in digits) {
            pattern += "[${digitsToLettersMap[d]}]"
        }
        return Regex(pattern, RegexOption.IGNORE_CASE)
    }

    fun popDigit(): ArrayList<E> {
        if (digits.isEmpty()) {
            return this.allItems
        }
        digits.removeAt(
            digits.lastIndex
        )
        val pattern = createPattern()

        // The full list is rescanned because removing a digit can bring back items; with no digits
        // left, the empty pattern matches every item.
        val filtered = ArrayList<E>()
        for (o in this.allItems) {
            if (pattern.containsMatchIn(o.t9SearchableString()))
                filtered.add(o)
        }
        lastFiltered = filtered
        return lastFiltered
    }

    fun getOriginal(): ArrayList<E> {
        lastFiltered = this.allItems
        digits.clear()
        return this.allItems
    }
}
