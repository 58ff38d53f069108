/*
 * Checks user-typed strings; most checks compile a pattern on each call and use matches(), so the
 * whole string must fit it.
 */
package co.uk.obvitia.softphone.utilities

import android.text.TextUtils

import java.util.regex.Pattern

/**
 * Helper class to validate user input data
 */
object InputValidator {

    fun isValidEmail(string: String): Boolean {
        val emailRegex = "^[^@]+@[^@]+\\.[^@]+$"
        val pattern = Pattern.compile(emailRegex)
        pattern.matcher(string).also {
            return it.matches()
        }
    }

    fun isValidUrl(url: String?): Boolean {
        url ?: return false

        val urlRegex =
            "(https?:\\/\\/(?:www\\.|(?!www))[a-zA-Z0-9][a-zA-Z0-9-]+[a-zA-Z0-9]\\.[^\\s]{2,}|www\\.[a-zA-Z0-9][a-zA-Z0-9-]+[a-zA-Z0-9]\\.[^\\s]{2,}|https?:\\/\\/(?:www\\.|(?!www))[a-zA-Z0-9]\\.[^\\s]{2,}|www\\.[a-zA-Z0-9]\\.[^\\s]{2,})"
        val pattern = Pattern.compile(urlRegex)
        pattern.matcher(url).also {
            return it.matches()
        }
    }

    fun isValidPassword(string: String, minLength: Int, maxLength: Int): Boolean {
        // Any non-whitespace characters, between minLength and maxLength long; minLength above
        // maxLength makes Pattern.compile throw.
        val passWordRegex = "^\\S{$minLength,$maxLength}$"
        val pattern = Pattern.compile(passWordRegex)
        pattern.matcher(string).also {
            return it.matches()
        }
    }

    fun isNullOrEmpty(string: String?): Boolean {
        return TextUtils.isEmpty(string)
    }

    fun isNumeric(string: String?): Boolean {
        return TextUtils.isDigitsOnly(string)
    }

    /**
     * Bounds are first forced into a usable range. With special characters the first and last
     * characters are fixed, so two come off each bound: min 2, max 10 becomes 3 and 10, giving 3
     * to 10 characters overall. Without them a max not above min is raised, so min 3, max 3 allows
     * 3 or 4 letters.
     */
    fun isValidName(string: String, min: Int, max: Int, allowSpecialCharacters: Boolean): Boolean {
        var pat = ""
        var minimum = min
        var maximum = max
        if (minimum <= 0) minimum = 1
        if (maximum <= 1) maximum = minimum + 1

        if (allowSpecialCharacters) {
            if (minimum < 3) minimum = 3
            if (maximum <= minimum) maximum = minimum + 1
            minimum -= 2
            maximum -= 2
            pat = "^[A-Za-z0-9][A-Za-z0-9\\s.-]{$minimum,$maximum}[A-Za-z0-9.]$"
        } else {
            if (maximum <= minimum) maximum = minimum + 1
            pat = "^[A-Za-z]{$minimum,$maximum}$"
        }

        val pattern = Pattern.compile(pat)
        pattern.matcher(string).also {
            return it.matches()
        }
    }

    fun isValidUsername(string: String): Boolean {
        // At least two characters: starts with a lowercase letter, hyphens only inside, ends with
        // a letter or digit.
        val usernameRegex = "^[a-z][a-z0-9-]*[a-z0-9]$"
        val pattern = Pattern.compile(usernameRegex)
        pattern.matcher(string).also {
            return it.matches()
        }
    }

    fun isValidLoginUsername(string: String): Boolean {
        val usernameRegex = "^[a-zA-Z][a-zA-Z0-9-]*[a-zA-Z0-9]$"
        val pattern = Pattern.compile(usernameRegex)
        pattern.matcher(string).also {
            return it.matches()
        }
    }

    fun isValidMobileNumber(string: String): Boolean {
        // An empty string passes the digit check but fails the regex, which needs exactly ten
        // digits starting with 6 to 9.
        if (!isNumeric(string)) return false
        val mobileNumberRegex = "^[6-9]\\d{9}$"
        val pattern = Pattern.compile(mobileNumberRegex)
        pattern.matcher(string).also {
            return it.matches()
        }
    }
}
