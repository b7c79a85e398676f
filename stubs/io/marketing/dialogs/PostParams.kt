// Stand-in for PostParams of the marketing-dialogs library (io.marketing.dialogs), which no registry
// serves: the form parameters of a POST request to the app's server.
package io.marketing.dialogs

import okhttp3.FormBody
import okhttp3.RequestBody

class PostParams {
    private val params = ArrayList<Pair<String, String>>()

    fun add(key: String, value: String) {
        params.add(key to value)
    }

    fun build(): RequestBody = FormBody.Builder().apply { params.forEach { add(it.first, it.second) } }.build()
}
