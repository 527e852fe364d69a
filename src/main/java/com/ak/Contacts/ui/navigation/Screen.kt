/*
 * Defines a closed set of navigation destinations, each a singleton object carrying its fixed
 * route string.
 */
package com.ak.contacts.ui.navigation

sealed class Screen(val route: String) {
    object Contacts : Screen("contacts")
    object Backups : Screen("backups")
    object Restore : Screen("restore")
    object Profile : Screen("profile")
    object Login : Screen("login")
    object Register : Screen("register")
}
