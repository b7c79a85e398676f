/*
 * Lists the licence states the player resolves to.
 */
package app.landaria.player.Datas.enums

/** The player's licence: Locked shows ads; Premium is bought. */
enum class ResolvedLicense {
    Locked, Premium
}
