/*
 * Pairs a theme package with its path as two read-only strings.
 */
package app.landaria.player

class ThemeInfo(val themePackage: String, val themePath: String)
