// Stand-in for Utils of the marketing-dialogs library (io.marketing.dialogs), which no registry
// serves: the choice of a text's language.
package io.marketing.dialogs

object Utils {
    /**
     * Of the languages a text has, the one for [lang]: the same language of another region, else
     * English, else the first.
     */
    fun findBestLanguage(lang: String, languages: List<String>): String {
        val base = lang.substringBefore('-').substringBefore('_')
        return languages.firstOrNull { it.substringBefore('-').substringBefore('_') == base }
                ?: languages.firstOrNull { it == "en" }
                ?: languages.first()
    }
}
