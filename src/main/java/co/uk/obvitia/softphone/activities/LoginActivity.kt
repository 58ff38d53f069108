package co.uk.obvitia.softphone.activities

/**
 * Duration value for the card view animation.
 */
private const val CARD_VIEW_ANIMATION_TIME = 400

/**
 * Key names for the login id and password; changing them breaks lookups under the old names.
 */
private const val LOGIN_ID = "LOGIN_ID"
private const val PASSWORD = "PASSWORD"
