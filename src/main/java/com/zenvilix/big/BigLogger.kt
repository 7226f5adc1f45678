package com.zenvilix.big

import android.content.Context
import kotlin.concurrent.thread
import org.json.JSONObject

/** The call history: a BigLog line per call start and end, sent to the server while call uploads are on. */
object BigLogger {
    fun logCallStart(c: Context, id: String, direction: String, number: String, name: String?) {
        BigLog.log(c, "call", "start $id $direction ${name ?: number}")
        send(c, JSONObject().put("event", "start").put("call_id", id).put("direction", direction)
            .put("number", number).put("name", name ?: JSONObject.NULL))
    }

    fun logCallEnd(c: Context, id: String, durationSec: Int, answered: Boolean, result: String) {
        BigLog.log(c, "call", "end $id $result ${durationSec}s")
        send(c, JSONObject().put("event", "end").put("call_id", id).put("duration", durationSec)
            .put("answered", answered).put("result", result))
    }

    private fun send(c: Context, body: JSONObject) {
        val app = c.applicationContext
        if (!BigConfig.uploadCalls(app)) return
        body.put("phone", BigConfig.rawPhone(app)).put("at", System.currentTimeMillis())
        BigConfig.authorize(app, body)
        thread { BigApi.post("/big/call_log", body) }
    }
}
